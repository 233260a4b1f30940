/*
 * A tool that does nothing: every mouse and cancel callback is empty, so choosing it leaves images
 * untouched while still showing the "none" name and the no_tool.png icon.
 */
package lorratec.om.image;

import java.awt.event.MouseEvent;

import lorratec.util.Language;

public class ActionNull extends ActionManager {

	public ActionNull() {
		super("NullTool");
		displayName = Language.translate("None");
		super.setIconName("no_tool.png");
		toolName = "none";
	}

	public void cancel(ImageSliceViewer iw, boolean toolCancelledByUser) {
	}

	public void drag(ImageSlice is, MouseEvent me) {
	}

	public void move(ImageSlice is, MouseEvent me) {
	}

	public void start(ImageSlice is, MouseEvent me) {
	}

	public void stop(ImageSlice is, MouseEvent me) {
	}

	/**
	 * Offered in both 2D and 3D viewers, unlike the base default of false.
	 */
	@Override
	public boolean is2DAction() {return true;}

	@Override
	public boolean is3DAction() {
		return true;
	}
}
