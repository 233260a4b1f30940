package lorratec.util.scanner.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

import lorratec.awt.queryworklist.QueryWorklist;
import lorratec.entity.tmaa.FilterInstance;
import lorratec.entity.tmaac.FilterInstanceTmaacObject;
import lorratec.entity.tmaac.IFilterList;
import lorratec.entity.tmrhe.QrInfo;
import lorratec.entity.tmrhe.qrPresetManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.DateUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.scanner.IScanner;
import lorratec.util.scanner.ScannerManager;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectSerialize;
import lorratec.worklist.WorklistReader;

/**
 * Orders scans: the worklist entries the scan belongs to are chosen in the worklist of the
 * worklist server (property worklistServer) or read from a worklist file; the user is then asked
 * to put the document in the scanner (WorklistConfirmationUI), the scanner acquires it and the
 * scan is confirmed and imported (ScanConfirmationUI).
 */
public class OrderScanningUI implements IFilterList {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** Length of the countdown before the scan starts, when scanningFirstConfirmationTimeout is not set */
	private static final long DEFAULT_TIMEOUT_MS = 5000;

	/** The filter instances shown with the worklist (none: a scan has no images yet) */
	private List<FilterInstanceTmaacObject> filterInstances = new ArrayList<FilterInstanceTmaacObject>();

	private QueryWorklist queryWorklist = null;

	/**
	 * Shows (or hides) the worklist to choose the entries of the scan from.
	 */
	public void setVisible(boolean visible) {
		// Hiding before anything was shown does nothing.
		if (!visible) {
			if (queryWorklist != null) {
				queryWorklist.setVisible(false);
			}
			return;
		}
		String serverName = thisLorratecApplication.getProperties("worklistServer");
		// A missing or empty worklistServer, or a name with no preset, ends in the error dialog.
		QrInfo worklistServer = (serverName == null || serverName.isEmpty()) ? null
				: (QrInfo) qrPresetManager.getPresetManager().getPreset(serverName);
		if (worklistServer == null) {
			LOGGER.error("Scanning order: no worklist server preset [" + serverName + "]");
			LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Scan and import"),
					Language.translate("No worklist server is configured"));
			return;
		}
		// A new worklist window is made every time it is shown. Only the last one is kept, to be
		// hidden.
		queryWorklist = new QueryWorklist(this, thisLorratecApplication.getReferenceFrame(), worklistServer, filterInstances,
				thisLorratecApplication.getProperties("queryWorklistAETitle"), true);
		queryWorklist.setVisible(true);
	}

	/**
	 * Orders the scan of the worklist read from a file, without showing the worklist.
	 *
	 * @param pathToWorklistFile the worklist file
	 */
	public void setWorklist(String pathToWorklistFile) {
		WkObject worklist = WorklistReader.loadWorklist(pathToWorklistFile);
		if (worklist == null) {
			LOGGER.error("Scanning order: no worklist read from [" + pathToWorklistFile + "]");
			LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Scan and import"),
					Language.translate("The worklist cannot be read") + ": " + pathToWorklistFile);
			return;
		}
		// A worklist file gives a single entry.
		scan(Collections.singletonList(worklist));
	}

	/**
	 * Asks the user to put the document in the scanner, then hands the worklist to it.
	 */
	private void scan(final List<WkObject> worklist) {
		final IScanner scanner = ScannerManager.getInstance().getScanner();
		// The manager returns null when no scanner simulation extension is loaded and ready.
		if (scanner == null) {
			LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Error scanner source"),
					Language.translate("Error : No scanner selected or attached to the computer"));
			return;
		}
		long timeout;
		try {
			// Any failure reading the setting, such as a missing or badly written value, falls
			// back to 5000 ms and is logged.
			timeout = thisLorratecApplication.getDurationProperty("scanningFirstConfirmationTimeout");
		} catch (Exception e) {
			timeout = DEFAULT_TIMEOUT_MS;
			LOGGER.error("Error during reading configuration parameter for scanning (Setting default value : " + timeout + " ms)", e);
		}
		// A final copy is needed to use the value in the anonymous class below.
		final long confirmationTimeout = timeout;
		// The confirmation window is built on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				WorklistConfirmationUI ui = new WorklistConfirmationUI(scanner, worklist, confirmationTimeout);
				// Patient details are taken from the first entry alone, so the list must hold at
				// least one entry.
				WkObject first = worklist.get(0);
				StringBuilder examIds = new StringBuilder();
				// The accession numbers of all entries are joined, for example "A1 - A2".
				for (WkObject entry : worklist) {
					if (examIds.length() > 0) {
						examIds.append(" - ");
					}
					examIds.append(entry.getAccessionNumber());
				}
				ui.setName(first.getPatientName());
				ui.setExtraInfo(first.getPatientId() + " - "
						+ DateUtilities.calendarToStandardDateFormat(DateUtilities.dateStringToCalendar(first.getPatientBirthdate())));
				ui.setExamId(examIds.toString());
				ui.setSeriesDescription(first.getSeriesDescription());
				ui.initialize();
			}
		});
	}

	@Override
	public void updateFilterInstances(List<FilterInstanceTmaacObject> filterInstances) {
		// The given list replaces the current one and is kept as is.
		this.filterInstances = filterInstances;
	}

	@Override
	public void associateWkAndFilter(WkObject wkObject, List<FilterInstanceTmaacObject> selectedFilters, String room) {
		// The selected filters and the room are not used: every choice of entries just orders the
		// scan.
		scan(Collections.singletonList(wkObject));
	}

	@Override
	public void associateWkSerializeAndFilter(WkObjectSerialize wkObject, List<FilterInstanceTmaacObject> selectedFilters, String room) {
		// The explicit type argument makes a List<WkObject> that scan accepts, instead of a
		// List<WkObjectSerialize>.
		scan(Collections.<WkObject> singletonList(wkObject));
	}

	@Override
	public void associateWkAndFilter(List<WkObject> wkObjects, List<FilterInstanceTmaacObject> selectedFilters, String room) {
		scan(wkObjects);
	}

	/**
	 * @return a worklist entry for the patient of the first filter instance, null for none
	 */
	@Override
	public WkObject getWkFromFilter(FilterInstance[] filterInstance) {
		if (filterInstance == null || filterInstance.length == 0) {
			return null;
		}
		// Only the patient name and ID are filled. Every other field keeps the value new WkObject
		// gives it.
		WkObject wkObject = new WkObject();
		wkObject.setPatientName(filterInstance[0].getPatientName());
		wkObject.setPatientId(filterInstance[0].getPatientId());
		return wkObject;
	}
}
