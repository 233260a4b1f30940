/*
 * Sends the displayed document to the default DICOM destination after the user confirms and names
 * the series. actionPerformed asks for a description, creates new DICOM numbers and UIDs under the
 * current study instance UID, looks up the destination from the preset manager using the container
 * of the first concerned network document, and then calls start() on a DicomStore built for that
 * destination and window. Cancelling the dialog or finding no destination ends the action early.
 */
package lorratec.om.image.action.window.impl;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.DicomStore;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecInputDialog;

/**
 * Send the current displayed image to the default DICOM destination.
 */
public class PublishAction extends ImageWindowAction {

	private static final Logger LOGGER = LoggerFactory.getInstance()
			.getDefaultLogger();

	/** Name of the action */
	public static final String ACTION_NAME = "Publish";

	public PublishAction(ImageWindow iw) {
		super(iw, ACTION_NAME, Language.translate("Publish"),
				"publish_32.png");
	}

	@Override
	public boolean isValid() {
		// Needs tmr.isTmrHE(), dicomPermission (false when absent) and a non-ortho window.
		return tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty(
				"dicomPermission", false) && !getImageWindow().isOrthoWindow();
	}

	/**
	 * Returns the description the user typed, prefilled with defaultName; the caller reads null as
	 * a cancel.
	 */
	public static String openPublishConfirmDialog(Frame frame,
			String defaultName) {
		return LorratecInputDialog.simpleDialog(Language
				.translate("Publish"), Language
				.translate("Do you want to publish this document ?")
				+ "\n\n"
				+ Language.translate("Description") + " : ", defaultName, frame);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String seriesDescription = openPublishConfirmDialog(getImageWindow(),
				getImageWindow().getImageWindowParam()
						.getOriginalDisplayLayoutName());
		// Null means the dialog was dismissed, so nothing is numbered or sent.
		if (seriesDescription == null) {
			return;
		}

		// Numbers and UIDs are created before the destination lookup, so they are made even when
		// the lookup then fails.
		getImageWindow().getDicomStudy().createDicomNumbersAndUids(
				getImageWindow().getDicomStudy().getStudyInstanceUID());
		List<DocMM> docs = getImageWindow().getConcernedNetworkDocuments();
		// Stays null when there are no concerned documents, and the preset manager then receives
		// null as the container.
		String containerTms = null;
		if (docs != null && !docs.isEmpty()) {
			// Only the first document's container steers the destination choice, even when several
			// documents are concerned.
			DocMM doc = docs.get(0);
			containerTms = doc.getContainerTms();
		}
		DicomSendPresetManager cipm = DicomSendPresetManager.getPresetManager();
		// gets default dicom sending destination
		DicomSendInfo ci = cipm.getDefaultDicomDestination(containerTms, true);
		// With no default destination the user is told and the send is abandoned.
		if (ci == null) {
			LorratecDialog.dialog(Language
					.translate("Publish this document"), Language
					.translate("Can't find the default DICOM Destination"),
					Language.translate("OK"), null, getImageWindow(),
					LorratecDialog.ICON_QUESTION);
			return;
		} else {
			// The destination is logged only when its name, IP and port are all set.
			if (ci.getName() != null && ci.getIp() != null
					&& ci.getPort() != null) {
				LOGGER.info("Publishing do destination:" + ci.getName() + "("
						+ ci.getIp() + "," + ci.getPort() + ")");
			}
		}

		// The boolean flags go to DicomStore unchanged; their meaning is defined there.
		DicomStore dstore = new DicomStore(ci, getImageWindow(), true, true,
				true, false);
		dstore.setSeriesDescription(seriesDescription);
		dstore.start();
	}

	@Override
	public boolean isActionEnabled() {
		// Requires finished decompression and exactly one displayed study, since actionPerformed
		// numbers and sends the window's single study.
		return getImageWindow().isDecompressionFinished()
				&& getImageSliceViewer().getDisplayedStudies().size() == 1;
	}
}
