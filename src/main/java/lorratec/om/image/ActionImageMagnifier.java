/*
 * Magnifier tool. A press sets a crosshair cursor and asks the slice's rendering interface to
 * optimise for magnification. A drag records the pointer in the slice's lastDragPosition and
 * repaints. A release clears that position and repaints, leaving the crosshair cursor in place.
 */
package lorratec.om.image;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.KeyStroke;

import lorratec.util.Language;

public class ActionImageMagnifier extends ActionImage {

	public ActionImageMagnifier() {
		super("Magnifier");
		displayName = Language.translate("Magnifier");
		super.setIconName("magnifier.gif");
		toolName = "magnifier";
	}

	public void move(ImageSlice is, MouseEvent me) {
	}

	public void start(ImageSlice is, MouseEvent mouseEvent) {
		is.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		is.getRenderingInterface().optimizeForMagnifier();
		is.repaint();
	}

	public void drag(ImageSlice is, MouseEvent mouseEvent) {
		// The pointer is stored on the slice itself, in the same field that the contrast and mover
		// tools reset.
		is.lastDragPosition = mouseEvent.getPoint();
		is.repaint();
	}

	public void stop(ImageSlice is, MouseEvent mouseEvent) {
		is.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		is.lastDragPosition = null;
		is.repaint();
	}

	public boolean is2DAction() {
		return true;
	}

	public boolean is3DAction() {
		return true;
	}

	public int getPropertyNumber() {
		return 0;
	}

	public KeyStroke getAccelerator() {
		return KeyStroke.getKeyStroke('M', 0);
	}
}
