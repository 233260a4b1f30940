/*
 * Exports a study layer as DICOM files into a new temporary directory, lets the user choose a send
 * preset in a chooser dialog, sends the directory and reports the outcome. doIt drives the flow:
 * the inherited generateDicom writes the files, then the nested chooser's send hook passes the
 * directory to DCMTKDirSender and clears its success flag if the send throws. doIt reads that flag
 * once the dialog returns, and a finally block deletes the directory on every path.
 */
package lorratec.om.image.layer;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFrame;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomSendChooser;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.DCMTKDirSender;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;

public class LayerSender extends LayerDicomiser {
	public LayerSender(ImageSliceViewer iw, StudyLayer layer) {
		// The title is the translated pattern with the layer's extended name put in place of {0},
		// and the second text is the action button label.
		super(iw, StringUtilities.formatMessage(Language.translate("Send layer ''{0}'' in DICOM"), new Object[] { layer.getExtendedName() }),
		      Language.translate("Send"), layer);
	}
	
	/*
	 * Generate Dicom, show the send preset dialog and then send the files.
	 * The temporary directory is always deleted afterwards.
	 */
	@Override
	protected boolean doIt() {
		// The temporary root comes from the application property "localTempPath".
		String pathTemp = thisLorratecApplication.getProperties("localTempPath");
		
		// A unique "send"-prefixed name under that root, which mkdir then makes into a directory
		// holding only this export.
		final File dirTmp = FileUtilities.getTempFileName(new java.io.File(pathTemp), "send", "");
		dirTmp.mkdir();
		try {
			// Base path handed to generateDicom, so every generated file lands inside dirTmp.
			final String fileNameTmp = dirTmp.getAbsolutePath() + File.separator + "temp";
			generateDicom(fileNameTmp);
			
			// An empty directory means no DICOM was produced, so the chooser is never shown and
			// the finally block still removes the directory.
			if (dirTmp.list().length == 0) // Have files been generated?
				return false;
			
			MySendPresetChooser pc = new MySendPresetChooser((JFrame) getOwner(), dirTmp);
			pc.setVisible(true);
			// When getResult is false, no message is shown and false is returned.
			if (pc.getResult()) {
				// The success field is read directly, which works because the chooser is nested in
				// this class; it is still true unless send threw.
				if (pc.success) {
					LorratecDialog.dialog(Language.translate("DICOM Sender"), // title
					        Language.translate("The files were correctly sent."), // text
					        Language.translate("OK"), // okLabel
					        null, // cancelLabel
					        (JFrame) getOwner(), // owner
					        LorratecDialog.ICON_INFORMATION);
					return true;
				}
				
				// Only a generic failure message is shown here, because send already displayed the
				// specific error text.
				LorratecDialog.dialog(Language.translate("DICOM Sender"), // title
				        Language.translate("The files could not be sent."), // text
				        Language.translate("OK"), // okLabel
				        null, // cancelLabel
				        (JFrame) getOwner(), // owner
				        LorratecDialog.ICON_ERROR);
				return false;
			}
			
			return false;
		} finally {
			// Deletion errors are swallowed so they cannot replace the return value or an
			// exception already propagating from the try block.
			try {
				FileUtilities.deleteDir(dirTmp.getAbsolutePath());
			} catch (Exception e) {
				// ignore
			}
		}
		
	}
	
	public static class MySendPresetChooser extends DicomSendChooser {
		private File directory = null;
		/**
		 * Starts true and is only set to false by a throw inside send, so one failed send keeps it
		 * false for the life of the dialog.
		 */
		private boolean success = true;
		
		public MySendPresetChooser(JFrame parent, File dir) {
			super(parent);
			directory = dir;
		}
		
		@Override
		protected void send(DicomSendInfo dsi) {
			try {
				DCMTKDirSender.sendDirDCMTK(directory, dsi, (JFrame) getOwner());
			} catch (Throwable t) {
				success = false;
				LorratecDialog.dialog(Language.translate("DICOM Sender"), // title
				        Language.translate(t.getMessage()), // text
				        Language.translate("OK"), // okLabel
				        null, // cancelLabel
				        (Frame) getOwner(), // owner
				        LorratecDialog.ICON_ERROR);
			}
		}
		
		public boolean isSuccess() {
			return success;
		}
	}
}
