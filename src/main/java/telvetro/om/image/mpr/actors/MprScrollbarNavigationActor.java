/*
 * Implements a draggable scrollbar handle at the right edge of an MPR slice that shows and sets
 * the depth of the focus point along the reslice Z axis. The handle's vertical position comes from
 * currentRatio, which updateCurrentRatio derives from where the focus point's plane cuts the
 * volume; getBounds and onMousePressed read it. A press inside the handle records a grab offset,
 * and drags map the handle centre back to a ratio and move the focus point. Release ends
 * navigation. A mouse-exit listener added in setImageSlice sets alpha to 0, but while a drag is
 * under way it leaves that to the release.
 */
package telvetro.om.image.mpr.actors;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import lorratec.awt.MultiResolutionImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.NavigationActor;
import lorratec.util.geometry.Line3D;
import lorratec.util.geometry.Plane;
import lorratec.util.geometry.Rectangle3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;

/**
 * Class MprScrollbarNavigationActor is a derived class of NavigationActor.<br>
 * Basically defines a scrollbar for the MprImageSlice in the right side.<br>
 *
 **/
public class MprScrollbarNavigationActor extends NavigationActor {

	/**
	 * Attribute mouseIsOutsideSlice determines whether mouse is inside or
	 * outside the slice
	 *
	 */
	private boolean mouseIsOutsideSlice = false;

	/**
	 * Attribute mouseOffset determines the mouse offset to its position
	 *
	 */
	private int mouseOffset;

	/**
	 * 
	 * @see lorratec.om.image.NavigationActor#onMousePressed(java.awt.event.MouseEvent)
	 * 
	 **         Starts the navigation when the scrollbar handle is pressed.
	 **/
	@Override
	protected void onMousePressed(MouseEvent e) {
		// Cleared before the consumed check so the exit listener treats the button as held even
		// when another actor took the event.
		mouseReleased = false;
		if (e.isConsumed()) {
			return;
		}
		Point p = e.getPoint();

		Rectangle bounds = this.getBounds();
		// Presses outside the handle rectangle are left unconsumed for other actors.
		if (!bounds.contains(p)) {
			return;
		}
		imageSlice.setOriginalNavPosition(p);
		imageSlice.getRenderingInterface().optimizeForNavigation();
		imageSlice.onNavigationStarted();
		mouseIsOutsideSlice = false;
		// Refresh the ratio so the centre computed below matches the handle as drawn.
		this.updateCurrentRatio();

		// Handle centre in slice pixels is half the handle height plus the travel range scaled by
		// the ratio. With a 500 px slice, a 100 px handle and ratio 0.25 this gives 50 + 400 ×
		// 0.25 = 150. A press at y 170 then stores an offset of 20, which onMouseDragged subtracts
		// so the handle does not jump to centre on the pointer.
		int initialPos = (int) (size.getHeight() / 2 + ((imageSlice.getHeight() - size.getHeight()) * currentRatio));
		mouseOffset = (int) p.getY() - initialPos;
		e.consume();
	}

	/**
	 * 
	 * 
	 **         Method updateCurrentRatio updates the current ratio
	 *            value<br>
	 **/
	protected void updateCurrentRatio() {
		// calculates the focus point line on the Z axe
		VoxelPosition3D focusPoint = ((MprImageWindowSlice) imageSlice).getFocusPoint();
		VoxelPosition3D volumeBounds =
				((MprImageWindow) imageSlice.getImageSliceViewer()).getCurrentVoxelData().getBounds();
		Rectangle3D<VoxelPosition3D> volume =
				new Rectangle3D<VoxelPosition3D>(new VoxelPosition3D(0, 0, 0), volumeBounds);
		VoxelResliceAxes voxelResliceAxes = imageSlice.getVoxelResliceAxes();
		Plane<VoxelPosition3D> plane = new Plane<VoxelPosition3D>(voxelResliceAxes.getZAxe(), focusPoint);

		// The plane is built from the reslice Z axis through the focus point, and
		// computeFurtherBounds yields the two outer points of the volume along it.
		List<VoxelPosition3D> furtherBounds = volume.computeFurtherBounds(plane);
		// Unless there are exactly two non-null bounds, the previous ratio is kept.
		if (furtherBounds.size() != 2 || furtherBounds.get(0) == null || furtherBounds.get(1) == null) {
			return;
		}
		Line3D<VoxelPosition3D> axe =
				new Line3D<VoxelPosition3D>(furtherBounds.get(0), furtherBounds.get(1));
		VoxelPosition3D intersection = plane.computeIntersectionWithLine(axe);
		// Ratio is the distance from the first bound to where the plane meets the line between the
		// bounds, over the whole distance between the bounds. For example, 50 of 200 gives 0.25,
		// which places the handle a quarter of the way down.
		currentRatio =
				furtherBounds.get(0).computeDistanceTo(intersection)
						/ furtherBounds.get(0).computeDistanceTo(furtherBounds.get(1));
	}

	/**
	 * Attribute currentRatio holds the current ratio value.
	 * 
	 */
	private double currentRatio;

	/**
	 * 
	 * @see lorratec.om.image.NavigationActor#onMouseReleased(java.awt.event.MouseEvent)
	 * 
	 **         Stops the navigation and hides the scrollbar if the mouse
	 *            left the slice meanwhile.<br>
	 **/
	@Override
	protected void onMouseReleased(MouseEvent e) {
		// Set before the consumed check so the exit listener may hide the handle after any
		// release.
		mouseReleased = true;
		if (e.isConsumed()) {
			return;
		}
		imageSlice.onNavigationStopped();
		// The pointer left the slice during the drag, when the exit listener declined to hide the
		// handle, so hide it now and clear the flag.
		if (mouseIsOutsideSlice) {
			alpha = 0;
			imageSlice.repaint();
			mouseIsOutsideSlice = false;
		}
		e.consume();
	}

	/**
	 * Purposely empty.
	 *
	 */
	@Override
	protected synchronized void onImageSlicePainted() {}

	/**
	 * Recomputes the ratio on every call so the handle follows focus changes made elsewhere. The x
	 * value sits margin pixels in from the right edge, and y is the handle's top, running from 0
	 * at ratio 0 to the slice height minus the handle height at ratio 1.
	 */
	@Override
	protected Rectangle getBounds() {
		Dimension dimensions = imageSlice.getSize();
		this.updateCurrentRatio();
		return new Rectangle(dimensions.width - margin - size.width, (int) ((dimensions.height - size.height) * currentRatio),
				size.width, size.height);
	}

	@Override
	protected MultiResolutionImage getIcon() {
		return new MultiResolutionImage(imageSlice, "navScroll.png", "navScrollBig.png");
	}

	@Override
	protected void onMouseDragged(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}
		// Inverse of onMousePressed: subtracting the stored offset gives the handle centre, which
		// is mapped back to a ratio and clamped to [0, 1]. With the earlier numbers, a drag to y
		// 270 gives centre 250 and ratio (250 − 50) / 400 = 0.5.
		double posY = e.getPoint().y - mouseOffset;
		double ratio = (posY - size.getHeight() / 2) / (imageSlice.getHeight() - size.getHeight());
		ratio = ratio < 0 ? 0 : ratio > 1 ? 1 : ratio;

		// projects the origin on the two furthest planes of the volume along the Z axe
		VoxelResliceAxes voxelResliceAxes = ((MprImageWindowSlice) imageSlice).getVoxelResliceAxes();
		VoxelPosition3D origin = voxelResliceAxes.getOrigin();
		VoxelPosition3D volumeBounds =
				((MprImageWindow) imageSlice.getImageSliceViewer()).getCurrentVoxelData().getBounds();
		Rectangle3D<VoxelPosition3D> volume =
				new Rectangle3D<VoxelPosition3D>(new VoxelPosition3D(0, 0, 0), volumeBounds);
		Plane<VoxelPosition3D> plane =
				new Plane<VoxelPosition3D>(voxelResliceAxes.getZAxe(), origin);
		List<VoxelPosition3D> furtherBounds = volume.computeFurtherBounds(plane);

		// The reslice origin is projected onto planes through each outer bound, and the new origin
		// blends the two projections linearly. Ratio 0 lands on the first bound's plane and 1 on
		// the second, which matches updateCurrentRatio.
		Plane<VoxelPosition3D> topPlane =
				new Plane<VoxelPosition3D>(voxelResliceAxes.getZAxe(), furtherBounds.get(0));
		Plane<VoxelPosition3D> bottomPlane =
				new Plane<VoxelPosition3D>(voxelResliceAxes.getZAxe(), furtherBounds.get(1));
		VoxelPosition3D topOrigin = topPlane.computeProjection(origin);
		VoxelPosition3D bottomOrigin = bottomPlane.computeProjection(origin);

		VoxelPosition3D newOrigin =
				topOrigin.multiply(1 - ratio).plus(bottomOrigin.multiply(ratio));

		((MprImageWindow) imageSlice.getImageSliceViewer()).setAndAjustFocusPoint(newOrigin, false);
		e.consume();
		imageSlice.repaint();
	}

	@Override
	public void setImageSlice(ImageSlice imageSlice) {
		super.setImageSlice(imageSlice);
		// On exit the listener hides the handle at once only when no button is held; during a drag
		// it just raises mouseIsOutsideSlice so that onMouseReleased hides it.
		imageSlice.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				mouseIsOutsideSlice = true;
				if (alpha != 0 && mouseReleased) {
					alpha = 0;
					imageSlice.repaint();
				}
			}
		});
	}

}
