/*
 * Defines an action bound to one DICOM destination: when run it asks for confirmation, looks up
 * the destination's send preset by name and starts a DicomStore with it. What gets sent depends on
 * the parent frame: an ImageSliceViewer supplies its own images, while any other frame sends the
 * documents from the IDocumentProvider.
 */
package lorratec.om;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import lorratec.awt.actions.Action;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.DicomStore;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Info;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Action spécifique pour envoi vers une destination DICOM
 */
public class DicomSendDestinationAction extends Action {

	// ========== CHAMPS PRIVÉS ==========
	private IDocumentProvider documentProvider = null;
	private Info destination = null;
	private JFrame frame = null;

	// ========== CONSTRUCTEUR ==========
	/**
	 * Constructeur
	 *
	 * @param frame
	 *            frame parent
	 * @param documentProvider
	 *            fournisseur de documents
	 * @param destination
	 *            destination DICOM
	 */
	public DicomSendDestinationAction(JFrame frame, IDocumentProvider documentProvider,
			Info destination) {
		// The action id is "DicomSend-" plus the destination name, and the label is its display
		// name followed by the translated "Send to" in parentheses.
		super("DicomSend-" + destination.getName(),
				destination.getDisplayName() + " (" + Language.translate("Send to") + ")",
				"dicom-send_32.png");
		this.frame = frame;
		this.destination = destination;
		this.documentProvider = documentProvider;
	}

	/**
	 * Exécution de l'action
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		// 1 = second button (Cancel)
		if (LorratecDialog.dialog(Language.translate("Send this document"),
				Language.translate("Do you want to send this document ?"),
				Language.translate("OK"), Language.translate("Cancel"), frame,
				LorratecDialog.ICON_QUESTION) == 1) {
			return;
		}

		DicomSendPresetManager presetManager = DicomSendPresetManager.getPresetManager();
		// The preset is looked up by destination name, not display name; a name with no preset
		// leads to the error dialog below.
		DicomSendInfo sendInfo = (DicomSendInfo)presetManager.getPreset((destination.getName()));

		if (sendInfo == null) {
			LorratecDialog.dialog(Language.translate("Send this document"),
					Language.translate("Can't find the DICOM Destination") + " '" + destination + "'",
					Language.translate("OK"), null, frame, LorratecDialog.ICON_QUESTION);
			return;
		}

		frame.repaint();

		// Lancer l'envoi
		DicomStore dicomStore = null;
		// A viewer frame is handed to DicomStore itself; other frames send the provider's
		// documents, with the last constructor flag set the other way.
		if (frame instanceof ImageSliceViewer) {
			dicomStore = new DicomStore(sendInfo, (ImageSliceViewer)frame, false);
		} else {
			dicomStore = new DicomStore(sendInfo, documentProvider.getDocMMs(), true);
		}
		dicomStore.start();
	}

	@Override
	public boolean isActionEnabled() {
		// Enabled for a viewer once its decompression has finished, otherwise only while the
		// provider has at least one document.
		if (frame instanceof ImageSliceViewer) {
			return ((ImageSliceViewer)frame).isDecompressionFinished();
		}
		return !documentProvider.getDocMMs().isEmpty();
	}

}
