/*
 * Drag tool that shifts the fused overlay image against the base image by changing the offset held
 * by the viewer's fusion corregistration controller. start records the slice, the controller, the
 * press point and the controller's current offset, then sets adjusting. Each drag converts the
 * screen displacement into image units, maps it back through the displayed flips and rotations,
 * and writes the initial offset plus that displacement. stop restores the default cursor and
 * clears adjusting. start must run before drag, because drag uses the controller and the press
 * point that start stored.
 */
package lorratec.om.image;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import lorratec.awt.ImageIconManager;
import lorratec.om.image.layer.fusion.FusionCorregistrationModel;
import lorratec.util.Language;

/**
 * The ActionFusionImageMover Class is an Action mover that allows moving a fused image without moving the initial
 * image.
 */
public class ActionFusionImageMover extends ActionImage implements CorregistrationAction {

	protected ImageSlice imageSlice;

	/**
	 * Taken from the slice's viewer in setImageSlice; drag depends on a prior start having set it.
	 */
	protected FusionCorregistrationModel controller;

	protected Point startDragPosition;

	/**
	 * Controller offset at the press, truncated to int. Each drag adds the total displacement
	 * since the press to this value rather than adding per-event steps.
	 */
	protected int initialOffsetX;

	protected int initialOffsetY;

	/**
	 * Gates drag; true only between a start on an ImageWindow viewer and the next stop.
	 */
	protected boolean adjusting = false;

	/**
	 * Constructor. (Initializes action properties).
	 */
	public ActionFusionImageMover() {
		super("FusionMover");
		displayName = Language.translate("Fusion mover");
		super.setIconName("mover.gif");
		toolName = "fusionMover";
	}

	/**
	 *
	 * @see lorratec.om.image.ActionImage#start(ImageSlice, MouseEvent)
	 */
	public void start(ImageSlice is, MouseEvent mouseEvent) {
		// Other viewer types are ignored, leaving adjusting and the stored controller untouched.
		if (!(is.getImageSliceViewer() instanceof ImageWindow)) {
			return;
		}
		setImageSlice(is);

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Image image = toolkit.getImage(ImageIconManager.getInstance().getIconPath("fusionMover.gif").getAbsolutePath());
		// The cursor hotspot is at (10, 10) inside the icon image.
		Cursor c = toolkit.createCustomCursor(image, new Point(10, 10), "img");
		is.setCursor(c);
		startDragPosition = mouseEvent.getPoint();
		initialOffsetX = (int) controller.getOffsetX();
		initialOffsetY = (int) controller.getOffsetY();
		adjusting = true;
	}

	/**
	 *
	 * @see lorratec.om.image.ActionImage#drag(ImageSlice, MouseEvent)
	 */
	public void drag(ImageSlice is, MouseEvent mouseEvent) {

		if (adjusting) {
			Point currentPosition = mouseEvent.getPoint();

			// Both points are converted with computeRealFloatX/Y before subtracting, so the
			// displacement is in image units rather than screen pixels.
			float offsetX = is.computeRealFloatX((float) currentPosition.getX())
					- is.computeRealFloatX((float) startDragPosition.getX());
			float offsetY = is.computeRealFloatY((float) currentPosition.getY())
					- is.computeRealFloatY((float) startDragPosition.getY());

			// case of flip or rotation, the offset must be adjusted
			DisplayedImageParam params = imageSlice.getCurrentDisplayedImage().getParameters();
			List<dicomImage.PostProcessingType> types = params.getAllPostProcessings();
			// The post-processings are walked in reverse list order, so each flip or rotation is
			// undone in the opposite order to the list.
			Collections.reverse(types);
			for (dicomImage.PostProcessingType type : types) {
				switch (type) {
				case FLIP_HORIZONTAL:
					offsetX = -offsetX;
					break;
				case FLIP_VERTICAL:
					offsetY = -offsetY;
					break;
				// /////////////////////////////////////////
				// ROTATION.
				// /////////////////////////////////////////
				case ROTATE_90:
					// ROTATE_90 turns a displacement of (5, 2) into (2, -5); ROTATE_270 below
					// turns (5, 2) into (-2, 5).
					float tmpOffset = offsetX;
					offsetX = offsetY;
					offsetY = -tmpOffset;
					break;
				case ROTATE_180:
					offsetX = -offsetX;
					offsetY = -offsetY;
					break;
				case ROTATE_270:
					tmpOffset = offsetX;
					offsetX = -offsetY;
					offsetY = tmpOffset;
					break;
				default:
					break;
				}
			}

			// The int casts drop fractions before the sum, e.g. an offsetX of 3.7 with an initial
			// offset of 10 gives 13.
			controller.setOffsetInPixels((int) offsetX + initialOffsetX, (int) offsetY + initialOffsetY);
		}
	}

	/**
	 *
	 * @see lorratec.om.image.ActionImage#stop(ImageSlice, MouseEvent)
	 */
	public void stop(ImageSlice is, MouseEvent mouseEvent) {
		is.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		adjusting = false;
	}

	/**
	 * Sets the image slice associated to the action and the corregistration controller
	 *
	 * @param is The image slice to set.
	 */
	protected void setImageSlice(ImageSlice is) {
		imageSlice = is;
		controller = is.getImageSliceViewer().getFusionCorregistrationController();
	}

	/**
	 *
	 * @see lorratec.om.image.ActionImage#move(ImageSlice, MouseEvent)
	 */
	public void move(ImageSlice is, MouseEvent me) {
	}
}
