/*
 * Offers a toolbar action that imports measures from an XML file the user chooses. The constructor
 * checks the registered extensions once for a measure retrieve provider of the AIM kind, and
 * isValid reports that cached result. On click, a file chooser opens in the last directory used.
 * The import then runs on a new thread, which reports any failure in an error dialog and in the
 * log.
 */
package lorratec.entity.tmr.actions.measures;

import com.lorratec.core.measure.exception.MeasureException;
import com.lorratec.core.measure.exception.MeasureRetrieveException;
import com.lorratec.core.measure.server.MeasureRetrieveProvider;
import com.lorratec.core.measure.server.aim.MeasureRetrieveAim;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;

import org.slf4j.Logger;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class ImportMeasuresAction extends BorneGUIAction {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

	private static final long serialVersionUID = 3127363026384987881L;

	public static final String ID = "ImportMeasures";

	/**
	 * Path of the last file the user approved; it is written on the event thread and read inside
	 * the import thread started just after.
	 */
	private String xmlFilePath = "";
	/**
	 * Set only in the constructor, so an extension registered after this action is built is never
	 * seen by isValid.
	 */
	private boolean isValid = false;
	/**
	 * Directory the chooser opens in; it stays null until the first click and is then kept across
	 * clicks, so the chooser reopens where the user last approved a file.
	 */
	private File destFile = null;

	public ImportMeasuresAction(BorneGUI browser) {
		super(browser, ID, Language.translate("Import measures from xml"), "msr_import.png");
		isValid = checkExtension();
	}

	@Override
	public String getToolbarButtonName() {
		return Language.translate("Import measures from xml");
	}

	/**
	 * Returns true when at least one extension listed under the provider key is both a
	 * MeasureRetrieveProvider and a MeasureRetrieveAim; the loop keeps going after a match, and
	 * only whether a match exists affects the result, so an empty list gives false.
	 */
	private boolean checkExtension() {
		List<Extension> ext = ExtensionManager.getExtension("com.lorratec.core.measure.server.MeasureRetrieveProvider");
		MeasureRetrieveAim measureRetriever = null;
		if (!ext.isEmpty()) {
			MeasureRetrieveProvider retriever = null;
			for (Extension anExt : ext) {
				if (anExt instanceof MeasureRetrieveProvider) {
					retriever = (MeasureRetrieveProvider) anExt;
					if (retriever instanceof MeasureRetrieveAim) {
						try {
							measureRetriever = (MeasureRetrieveAim)retriever;
						} catch (Throwable ex) {
							LOGGER.error(ex.getMessage(), ex);
						}
					}
				}
			}
		}

		return measureRetriever != null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// On first use the chooser starts from the process working directory.
		if (destFile == null) {
			destFile = new File(".");
		}

		JFileChooser fileChooser = new JFileChooser(destFile);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle(Language.translate("Select the file to be imported"));
		// Blocks until the dialog closes; if the user cancels or an error occurs, both fields stay
		// unchanged and nothing is imported.
		int returnVal = fileChooser.showOpenDialog(thisLorratecApplication.getReferenceFrame());

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			xmlFilePath = fileChooser.getSelectedFile().getPath();
			// Remembers the chooser's current directory so the next click reopens there.
			destFile = fileChooser.getCurrentDirectory();
			// The import runs off the event thread so the interface is not held while the file is
			// parsed; actionPerformed returns without waiting for it.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						MeasureManager.getInstance().importMeasuresFromXml(xmlFilePath);
						LOGGER.info("Measures imported from " + xmlFilePath);
					}
					catch (MeasureRetrieveException ex) {
						StringBuilder errorMessageSb = new StringBuilder();
						errorMessageSb.append(Language.translate("An error occured while importing measures from xml")).append(".");
						
						// Only an invalid-format failure appends the exception message on a new
						// line, giving the translated sentence, a period, a line break, then the
						// message; any other type shows just the sentence.
						if (ex.getType() == MeasureException.Type.INVALID_FORMAT) {
							errorMessageSb.append("\n").append(ex.getMessage());
						}
						
						LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(),
								Language.translate("Import error"), 
								errorMessageSb.toString());
						LOGGER.error(ex.getMessage(), ex);
					}
					catch (Exception e) {
						LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(),
								Language.translate("Import error"), 
								Language.translate("An error occured while exporting measures as xml"));
						LOGGER.error(e.getMessage(), e);
					}
				}
			});
			thread.start();
		}
	}

	@Override
	public String getTooltip() {
		// The tooltip names the AIM format, while the button text names XML.
		return Language.translate("Import measures from AIM format");
	}

	@Override
	public boolean isValid() {
		return isValid;
	}

	@Override
	public boolean isUsingNewGenerationIcon() {
		return true;
	}
}
