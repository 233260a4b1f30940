/*
 * Three Swing actions for a slice viewer that drive an outside screen recorder and collect what it
 * records. Start and stop send synthetic key presses through java.awt.Robot. Publish polls a
 * configured directory for a finished recording, shows a dialog, then moves the file into the
 * local temp path. Each action is enabled only when the "prototype" boolean property is true, and
 * the only state the actions share is the static properties read when the publish class is
 * initialised.
 */
package lorratec.om.image;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileFilter;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

@SuppressWarnings({"UseOfSystemOutOrSystemErr"})
public class VideocastActions {

	public static class PublishVideocastAction extends ImageSliceViewerAction {
		/**
		 * Falls back to "avi" when the property is absent; it is read once, at class
		 * initialisation, so later property changes are not seen.
		 */
		private static final String videoExtension = thisLorratecApplication.getProperties("videoCastExtension", "avi"); //$NON-NLS-1$
		private static final File videoDir = new File(thisLorratecApplication.getProperties("videoCastPath")); //$NON-NLS-1$

		public PublishVideocastAction(ImageSliceViewer iw) {
			super(iw, "PublishVideocast", Language.translate("Publish recording")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent event) {
			if (videoDir.exists() && videoDir.isDirectory()) {
				// Up to five attempts, each sleeping one second before listing, so the recorder
				// gets roughly five seconds to produce the file; an interrupted sleep is logged
				// and the attempt still proceeds.
				for (int i = 0; i < 5; i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						System_Out_Display.addSaveError(e, "PublishVideocastAction: " + e); //$NON-NLS-1$
					}
					File[] videos = videoDir.listFiles(new FileFilter() {
						public boolean accept(File file) {
							// Plain suffix match with no dot, so with "avi" a name such as
							// "clipavi" matches too; the file must also be writable.
							return file.getName().endsWith(videoExtension) && file.canWrite();
						}
					});
					if (videos.length > 0) {
						// When several files match, only the first in listing order is published;
						// File.listFiles gives no ordering guarantee.
						File file = videos[0];
						storeVideo(file);
						break;
					}
				}
			} else {
				System_Out_Display.addSaveMsg("VideocastAction.actionPerformed: no path defined in property videoCastPath"); //$NON-NLS-1$
			}
		}

		private void storeVideo(File file) {
			new VideocastPublishDialog().setVisible(true);
			// The move runs after setVisible returns, and the file keeps its name under
			// localTempPath.
			FileUtilities.moveFile(file, new File(thisLorratecApplication.getProperties("localTempPath"),file.getName()));
		}

		class VideocastPublishDialog extends AbstractOkCancelDialog {
			public VideocastPublishDialog () {
				super(getImageSliceViewer(), "Publish video"); //$NON-NLS-1$
			}
			protected void initDialog() {
				super.initDialog();
				JPanel panel = getMainPanel();
				panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
				final JCheckBox checkSendMain = new JCheckBox("Send to Main server");
				final JCheckBox checkSendWeb = new JCheckBox("Send to Web server");
				panel.add(checkSendMain);
				panel.add(checkSendWeb);
			}

			protected boolean validateInput() throws Exception {
				return true;
			}
		}

		/**
		 * Defaults to false, so without the "prototype" property the action stays disabled.
		 */
		public boolean isValid() {
			return thisLorratecApplication.getBooleanProperty(
					"prototype", false); //$NON-NLS-1$
		}
	}

	public static class StartVideocastAction extends ImageSliceViewerAction {

		public StartVideocastAction(ImageSliceViewer iw) {
			super(iw, "StartVideocast", Language.translate("Start recording")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent event) {
			try {
				Robot robot = new Robot();
				// F8 is the key that starts recording on every platform.
				robot.keyPress(KeyEvent.VK_F8);
			} catch (AWTException e) {
				System_Out_Display.addSaveError(e,"StartVideocastAction: " + e); //$NON-NLS-1$
			}
		}

		public boolean isValid() {
			return thisLorratecApplication.getBooleanProperty(
					"prototype", false); //$NON-NLS-1$
		}
	}

	public static class StopVideocastAction extends ImageSliceViewerAction {

		public StopVideocastAction(ImageSliceViewer iw) {
			super(iw, "StopVideocast", Language.translate("Stop recording")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent event) {
			// Mac OS X uses a different stop key
			try {
				if (thisLorratecApplication.isMacOsX()) {
					Robot robot = new Robot();
					robot.keyPress(KeyEvent.VK_F5);
				} else {
					Robot robot = new Robot();
					robot.keyPress(KeyEvent.VK_F9);
				}
			} catch (AWTException e) {
				System_Out_Display.addSaveError(e,"StopVideocastAction: " + e); //$NON-NLS-1$
			}
		}

		public boolean isValid() {
			return thisLorratecApplication.getBooleanProperty(
					"prototype", false); //$NON-NLS-1$
		}
	}

}
