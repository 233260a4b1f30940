/*
 * Mouse tool whose only work happens on button release: it restores the viewer's previous mouse
 * tools and turns volume drawing off, asking the user to confirm first when a volume is being
 * drawn.
 */
package lorratec.om.image;

import java.awt.event.MouseEvent;

import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class ActionCancel extends ActionManager {

	public ActionCancel() {
		super("CancelTool");
		displayName = Language.translate("Cancel Tool");
		super.setIconName("no_tool.png");
	}

	public void move(ImageSlice is, MouseEvent me) {
	}

    public void start(ImageSlice is, MouseEvent mouseEvent) {
	}
		
	public void drag(ImageSlice is, MouseEvent mouseEvent) {
	}

	public void stop(ImageSlice is, MouseEvent mouseEvent) {
		if (DrawingVolumeManager.getDrawingVolumeManager().isDrawingVolume()) {
			// Declining the dialog returns before anything changes, so the current tools and the
			// volume drawing both stay as they were.
			if (! LorratecDialog.okCancelDialog("Stop volume", "Do you really want to stop the volume?", is.getImageSliceViewer(), LorratecDialog.ICON_QUESTION)) {
				return;
			}
		}
		is.getImageSliceViewer().getMouseToolsManager().recoverLastTools(true);
		// we stop volumes
		DrawingVolumeManager.getDrawingVolumeManager().setDrawingVolume(false);
	}

	public void cancel(ImageSliceViewer iw, boolean toolCancelledByUser) {
	}

	/**
	 * Reports the action as disabled for every viewer.
	 */
	public boolean isActionEnabled(ImageSliceViewer window) {
		return false;
	}

}
