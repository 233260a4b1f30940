/*
 * Exports a document as thumbnails into a directory chosen by the user. choosePath stores the
 * selected directory, and exportDocument writes there, so choosePath must be called first.
 * exportDocument copies the document and wraps its first element as a bundle or DICOM medical
 * file. It then asks the filter list for matching filter managers and lets the first one with a
 * thumbnail context that wants thumbnails drive a ThumbManager. Afterwards it detaches every
 * manager found and drops any instantiated DICOM version.
 */
package lorratec.om.image;

import java.awt.Frame;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;

import lorratec.db.DocMM;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmaa.FilterInstanceManager;
import lorratec.entity.tmaa.FilterListManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.BundleStudy;
import lorratec.om.MailboxDisplayer;
import lorratec.om.MedicalFile;
import lorratec.om.dm;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

public class EPRExporter {

	private static EPRExporter instance = null;
	private String exportPath = null;

	public static EPRExporter getInstance() {
		if (instance == null) instance = new EPRExporter();

		return instance;
	}

	private EPRExporter() {
	}

	public String choosePath(Frame parent) {
		File destFile = null;
		// The configured default only sets the chooser's starting directory; if reading it throws,
		// the chooser opens in its own default location.
		try {
			destFile = new File(thisLorratecApplication.getProperties("exportPath"));
		}
		catch (Exception e) {
			System_Out_Display.addSaveError("BorneGUIActions.BundleExportAction: Unable to retrieve default exportPath");
		}
		JFileChooser fc = new JFileChooser();
		if (destFile != null)
			fc.setCurrentDirectory(destFile);

		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle(Language.translate("Select directory to export document to"));
		int returnVal = fc.showSaveDialog(parent);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File destinationFile = fc.getSelectedFile();
			exportPath = destinationFile.getAbsolutePath();
			return exportPath;
		}
		// Cancelling returns null and leaves any previously chosen path in place for later
		// exports.
		return null;
	}

	public boolean exportDocument(DocMM myDocument) {
		dm dm = new dm();
		dm.copyFrom(myDocument);
		basicElHeader firstElement = dm.getFirstElement();
		MedicalFile mf = null;
		if (firstElement instanceof ElBundle) {
			mf = new BundleStudy((ElBundle) firstElement);
		}
		else if (firstElement instanceof DicomOriginated) {
			DicomOriginated dor = (DicomOriginated) firstElement;
			// The DICOM element is replaced by its instantiated study. firstElement is reassigned
			// so the thumbnail copy, the slice loop and the final cleanup all use that instance.
			dor = DicomUtilities.getInstantiatedStudy(dor, (MailboxDisplayer) thisLorratecApplication.getReferenceFrame());
			mf = new dicomFile(dor);
			firstElement = (ElMM) dor;
		}
		else {
			System_Out_Display.addSaveError("EPRExporter.exportDocument: document is not a bundle or dicom");
			return false;
		}
		List<FilterInstanceManager> managers = FilterListManager.getUniqueInstance().findFilterInstanceManagers(
				mf);
		boolean result = true;
		try {
			boolean exported = false;
			for (FilterInstanceManager manager : managers) {
				PresentationThumbCtx thumbCtx = manager.getFilterInstance().getFilter().getThumbCtx();
				if (thumbCtx != null && manager.getFilterInstance().getFilter().mustExportThumbnails(mf)) {
					if (FilterListManager.isGenericFilterManager(manager)
							&& manager.getNumberOfAssociatedExamFiles() == 1) {
						// should never be the case. Check the filter configuration
						System_Out_Display
								.addSaveError("The dicomFile ["
										+ mf
										+ "] will be treated by the generic filter. "
										+ "This should never happen. Check the filter configuration");
					}
					// create the thumbnail
					PresentationDocumentCtx pdc = new PresentationDocumentCtx();
					pdc.setPresentationThumbCtx(thumbCtx);

					// work on a copy of the dm
					dm d = new dm();
					d.copyFrom(firstElement.getDmRef());
					ThumbManager tm = new ThumbManager(pdc, d);
					// Any failure while building erases the files written so far; the filter still
					// counts as exported and the result is set to false.
					try {
						tm.createTheEnvironment(exportPath);
						thumbCtx.cleanGenerationMemory();

						// Structure-only contexts skip thumbnail creation and go straight to
						// createTheStructure.
						if (!thumbCtx.isStructureOnly()) {
							if (firstElement instanceof dicomStudy) {
								dicomStudy myDicomStudy = (dicomStudy) firstElement;
								int numberOfSlices = myDicomStudy.getNbSlices();
								for (int i = 0; i < numberOfSlices; i++) {
									// is the current image of interest?
									if (pdc.mustExportThisSlice(i, numberOfSlices)) {
										// The && short-circuits, so after one slice fails no
										// further slice thumbnails are attempted, though
										// createTheStructure still runs.
										result = result
												&& tm.createThumbForDicomImage(
														myDicomStudy.data.get(i), myDicomStudy);
									}
								}
							}
							else {
								tm.createFixedThumbIfNeeded();
							}
						}
						tm.createTheStructure();
					}
					catch (Throwable e) {
						tm.eraseEveryFiles();
						result = false;
					}
					exported = true;
					// Only the first qualifying manager is used.
					break;
				}
			}
			if (!exported) {
				System_Out_Display.addSaveMailError("EPRExporter.exportDocument: no filter found for " + mf);
				result = false;
			}
			return result;
		}
		finally {
			// Runs whatever the export outcome, detaching each manager found for this file from
			// its filter.
			for (FilterInstanceManager manager : managers)
				manager.getFilterInstance().getFilter().removeFilterManager(manager);

			if (firstElement instanceof DicomOriginated) ((DicomOriginated) firstElement).clearInstantiateVersion();
		}
	}

}
