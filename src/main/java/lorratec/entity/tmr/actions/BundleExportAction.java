/*
 * Lets the user export the selected bundle documents to a folder. The action shows only on the HE
 * edition with the dicomPermission property set, and it is enabled only when every selected
 * browser element wraps an ElBundle. When triggered, it asks for a target directory and queues an
 * ExportBundleCommand on the browser's DMManager. That command does the export; this class only
 * gathers the selection and the destination.
 */
package lorratec.entity.tmr.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.ElBundle;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.commands.ExportBundleCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

/**
 * Exports the selected bundle documents to a directory chosen by the user.
 */
public class BundleExportAction extends BorneGUIAction {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	public BundleExportAction(BorneGUI bg) {
		super(bg, "BundleExport", Language.translate("Export document(s)")+" ...");
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		//Get the selected docmms
		List<DocMM> selected = getBrowser().getSelectedDocMMs();
		
		// Starting folder for the chooser. If reading the exportPath property or building the File
		// throws, the error is logged, this stays null and the chooser keeps its own default
		// folder.
		File destFile = null;
		try {
			destFile = new File(thisLorratecApplication.getProperties("exportPath"));
		} catch (Exception e) {
			LOGGER.error("Unable to retrieve default exportPath", e);
		}
		
		//Retrieve the export destination from user
		final JFileChooser fc = new JFileChooser();
		if (destFile != null)
			fc.setCurrentDirectory(destFile);
		// Only directories can be picked, because the command receives a folder to write into
		// rather than a file name.
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle(Language.translate("Select directory to export document to")); //$NON-NLS-1$
		int returnVal = fc.showSaveDialog(getBrowser());
		
		// Cancelling or closing the dialog queues nothing; the DocMMs selected before the dialog
		// opened are the ones exported.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File destinationFile = fc.getSelectedFile();	

			//Run the export as a DMManager command
			getBrowser().getDMManager().setCommand(
					new ExportBundleCommand(selected, getBrowser(), destinationFile, getBrowser().getControlerProgressModel(), getBrowser()), CommandPriority.PRIORITY_NORMAL);
		}
	}

	
	@Override
	public boolean isValid() {
		// Both conditions must hold; an absent dicomPermission property counts as false and hides
		// the action.
		return tmr.isTmrHE() && 
			   thisLorratecApplication.getBooleanProperty("dicomPermission", false);
	}

	@Override
	public boolean isActionEnabled() {
		// Enabled only for a non-empty selection made up entirely of bundles. Two bundles enable
		// it, while one bundle plus any other element disables it, and the isEmpty check rejects
		// an empty selection.
		List<BrowserElement> selectedBrowserElements = getBrowser().getSelectedBrowserElements();
		//Verify that the selection contains only bundles
		return (!selectedBrowserElements.isEmpty() && VectorUtilities.all(
		 selectedBrowserElements, 								  
		 new Condition<BrowserElement>()
		 {
		  public boolean test(BrowserElement elt) {
		   return (elt.getElement() instanceof ElBundle);
		  }
		 }
		));
	}
}
