package lorratec.awt;

import java.awt.Frame;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;

import lorratec.generic.thisLorratecApplication;
import lorratec.generic.ui.LogWindow;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Dicom send and receive window
 *
 */
public class DicomLogger extends LogWindow {

	private static final long serialVersionUID = 8534552212537306779L;
	public static final String DICOM_SEND_LOG = "dicomSend";

	private static final DicomLogger INSTANCE = new DicomLogger(Language.translate("DICOM logs"));
	
	public DicomLogger(String title) {
		super(title);
	}

	public static DicomLogger getInstance() {
		return INSTANCE;
	}

	@Override
	protected String getDefaultFileName() {
		return DICOM_SEND_LOG;
	}

	@Override
	protected String getTimestamp() {
		// The timestamp has a monthly granularity, so only this month's files match the pattern
		// "dicomSend.yyyy-MM.*.log".
		return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM"));
	}

	@Override
	protected String[] findAllLogFilesInDirectory() {
		File[] files = new File(thisLorratecApplication.getProperties("localSysInfoPath")).listFiles((java.io.FileFilter) new WildcardFileFilter(DICOM_SEND_LOG+"."+getTimestamp()+".*.log"));
		// listFiles returns null when the directory does not exist
		if (files == null) {
			return new String[0];
		}
		// The array is sized from the file count, which equals the stream length because every
		// file maps to exactly one name.
		return Arrays.stream(files).map(s->s.getName()).toArray(size -> new String[files.length]);
	}

	/**
	 * Show a "dicom error" message telling the user to look at the logs
	 * 
	 * @param parent
	 * @param destination
	 *            optional informations about the DICOM destination
	 */
	public void showErrorMessageWithDestination(Frame parent, String destination) {
		String text;
		if (StringUtils.isNotEmpty(destination)) {
			// The destination is part of the string passed to translate, so this key differs from
			// the plain message below.
			text = Language.translate("Problem when sending the dicom files.: " + destination);
		} else {
			text = Language.translate("Problem when sending the dicom files.");
		}
		text += "\n";
		text += Language.translate("See logs for more information");
		LorratecDialog.okDialog(Language.translate("DICOM Send error"), text, parent, LorratecDialog.ICON_ERROR);
	}

	/**
	 * Show a "dicom error" message telling the user to look at the logs
	 * 
	 * @param parent
	 */
	public void showErrorMessage(Frame parent) {
		showErrorMessageWithDestination(parent, null);
	}
}
