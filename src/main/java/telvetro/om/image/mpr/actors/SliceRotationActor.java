package telvetro.om.image.mpr.actors;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.Offset;
import lorratec.om.image.actors.ISliceActor;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.GeometryTools;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.ScreenPoint;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprFocusPointManager;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.events.AxesEvent;
import telvetro.om.image.mpr.events.FocusPointEvent;
import telvetro.om.image.mpr.events.MipEvent;
import telvetro.om.image.mpr.events.MprDisplayedImageChangedEvent;
import telvetro.om.image.mpr.util.ScreenPosition2D;

/**
 * Actor that rotates the tracked MPR slice around the focus point by dragging
 * a circle drawn around it.
 */
public class SliceRotationActor implements ISliceActor {

	private static final float CIRCLE_SIZE_RATIO = 0.5f;
	private static final float CIRCLE_GRAB_WIDTH = 0.2f;

	// displayed MprImages
	private MprImageWindowSlice imageToTrack;
	private MprImageWindowSlice imageSlice;

	private IEventListener dicomImageListener;
	private boolean isCurrent;
	private boolean active = false;
	private boolean isRotating = false;

	// variables initialised with each dragging gesture
	private SpacePosition2D startFocusSpacePosition2D; // space position of the
														// focus point when
														// rotation started
	private VoxelPosition3D rotationAxis = null; // Z-axis
	private VoxelResliceAxes startAxes; // original axes when drag started
	private VoxelResliceAxes rotatedAxes; // rotated axes (rotation has not been
											// committed yet to viewer's axes)
	private double startSlope; // slope of line going from focus point to mouse
								// position (in degrees, when rotation started)
	private Double previousAngle; // last applied rotation angle (in degrees)
	private Offset startOffset; // MprImageWindowSlice offset when rotation
								// begins
	private ScreenPosition2D startCenter;

	// Default line view size
	protected static int lineViewSize = 10;

	// Slice colour
	private final Color color;

	// Display widths
	private int lineWidth = 1;
	protected int lineSelectedWidth = 3;

	// Listener scope
	private MouseMotionAdapter mouseMotionAdapter;
	private MouseAdapter mouseAdapter;

	// remember last mouse button pressed, useful in some child class to know
	// which button to consider for scoping calculation (keyboard event is not
	// enough)
	private int lastMouseButtonPressed = 0;

	// Manages all focus points of all Slices
	private MprFocusPointManager focusPointManager;

	private int circleSize = 100;

	private List<SliceTrackerActor> linkedSlices = new ArrayList<SliceTrackerActor>();

	public SliceRotationActor(MprImageWindowSlice image, Color color) {
		this.imageToTrack = image;
		this.color = color;
		this.focusPointManager = image.getFocusPointManager();

		this.dicomImageListener = new IEventListener() {

			@Override
			public void eventReceived(Event event) {
				// Any change of focus point, axes, displayed image or MIP parameters can move the
				// circle, so the slice is repainted; imageSlice must already be set when one of
				// these arrives.
				if ((event instanceof FocusPointEvent)
						|| (event instanceof AxesEvent)
						|| (event instanceof MprDisplayedImageChangedEvent)
						|| (event instanceof MipEvent))
					imageSlice.repaint();
			}
		};

		// The listener is registered on the tracked image and its MIP parameters here, and on
		// imageSlice in initialize; cleanMemory removes only the first two.
		this.imageToTrack.getEventProducer().addEventListener(dicomImageListener);
		this.imageToTrack.getFilter().getParam().getMipParams().getEventProducer().addEventListener(dicomImageListener);

		mouseMotionAdapter = new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				onMouseDragged(e);
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				onMouseMoved(e);
			}
		};

		mouseAdapter = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (isCurrent)
					onMousePressed(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (isCurrent)
					onMouseReleased(e);
			}
		};
	}

	public void updateCircleSize(MprImageWindowSlice image) {
		// The circle diameter is half the smaller side of the slice: a 400 x 300 slice gives 150.
		circleSize = (int) (Math.min(image.getWidth(), image.getHeight()) * CIRCLE_SIZE_RATIO);
	}

	/**
	 * Initializes the actor and listens to the <code>imageSlice</code> events.
	 */
	private void initialize() {

		imageSlice.getEventProducer().addEventListener(dicomImageListener);
	}

	/**
	 * Paints the actor when it is active.
	 */
	@Override
	public void paint(Graphics g) {

		if (isActive())
			paintActor(g);
	}

	/**
	 * Paints the rotation circle around the focus point.
	 * 
	 * @param g
	 *            Graphics to draw
	 */
	protected void paintActor(Graphics g) {
		// Paint current position
		getSpaceFocusPoint();

		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		updateCircleSize(imageSlice);

		// Paints Rotation circle
		g2.setStroke(new BasicStroke(lineWidth));
		g2.setColor(color);

		ScreenPosition2D screenOrigin = getScreenRotationPoint();
		// While or after a drag, the circle and its tick marks are drawn rotated around the focus
		// point by the last angle, so they turn with the mouse; the negation matches the sign used
		// in onMouseDraggedForRotate.
		if (previousAngle != null) {
			getScreenFocusPoint();
			g2.translate(screenOrigin.getX(), screenOrigin.getY());
			g2.rotate(-previousAngle * Math.PI / 180);
			g2.translate(-screenOrigin.getX(), -screenOrigin.getY());
		}
		g2.drawArc((int) screenOrigin.getX() - circleSize / 2, (int) screenOrigin.getY() - circleSize / 2, circleSize, circleSize, 0, 360);

		// Four pairs of short ticks, each pair 2 * gap pixels apart, mark the top, bottom, left
		// and right of the circle.
		int lineLength = 10;
		int gap = 2;
		g2.drawLine((int) screenOrigin.getX() - gap, (int) (screenOrigin.getY() - circleSize / 2 - lineLength / 2),
				(int) screenOrigin.getX() - gap, (int) (screenOrigin.getY() - circleSize / 2 + lineLength / 2));

		g2.drawLine((int) screenOrigin.getX() + gap, (int) (screenOrigin.getY() - circleSize / 2 - lineLength / 2),
				(int) screenOrigin.getX() + gap, (int) (screenOrigin.getY() - circleSize / 2 + lineLength / 2));
		g2.drawLine((int) screenOrigin.getX() - gap, (int) (screenOrigin.getY() + circleSize / 2 - lineLength / 2),
				(int) screenOrigin.getX() - gap, (int) (screenOrigin.getY() + circleSize / 2 + lineLength / 2));
		g2.drawLine((int) screenOrigin.getX() + gap, (int) (screenOrigin.getY() + circleSize / 2 - lineLength / 2),
				(int) screenOrigin.getX() + gap, (int) (screenOrigin.getY() + circleSize / 2 + lineLength / 2));

		g2.drawLine((int) (screenOrigin.getX() - circleSize / 2 - lineLength / 2), (int) screenOrigin.getY() - gap,
				(int) (screenOrigin.getX() - circleSize / 2 + lineLength / 2), (int) screenOrigin.getY() - gap);
		g2.drawLine((int) (screenOrigin.getX() - circleSize / 2 - lineLength / 2), (int) screenOrigin.getY() + gap,
				(int) (screenOrigin.getX() - circleSize / 2 + lineLength / 2), (int) screenOrigin.getY() + gap);
		g2.drawLine((int) (screenOrigin.getX() + circleSize / 2 - lineLength / 2), (int) screenOrigin.getY() - gap,
				(int) (screenOrigin.getX() + circleSize / 2 + lineLength / 2), (int) screenOrigin.getY() - gap);
		g2.drawLine((int) (screenOrigin.getX() + circleSize / 2 - lineLength / 2), (int) screenOrigin.getY() + gap,
				(int) (screenOrigin.getX() + circleSize / 2 + lineLength / 2), (int) screenOrigin.getY() + gap);

		g2.setStroke(new BasicStroke(lineWidth));
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.6f));

	}

	public ScreenPosition2D getScreenRotationPoint() {

		return imageSlice.computeScreenPosition(getSpaceFocusPoint());

	}

	/**
	 * Gets the paint priority between 0 (not current) and 1 for low and high
	 * priority.
	 */
	@Override
	public double getPaintPriority() {
		// Always painted with the highest priority.
		return 1;
	}

	/**
	 * Sets the <code>ImageSlice</code> associated with the actor.
	 */
	@Override
	public void setImageSlice(ImageSlice imageSlice) {

		this.imageSlice = (MprImageWindowSlice) imageSlice;
		this.initialize();
	}

	/**
	 * Gets the <code>MouseMotionListener</code> for the actor.
	 */
	@Override
	public MouseMotionListener getMouseMotionListener() {
		return mouseMotionAdapter;
	}

	/**
	 * Gets the <code>MouseListener</code> for the actor.
	 */
	@Override
	public MouseListener getMouseListener() {
		return mouseAdapter;
	}

	/**
	 * Gets the rotation <code>Cursor</code> for the current mouse position.
	 */
	@Override
	public Cursor getActorCursor(MouseEvent e) {
		getSpaceFocusPoint();
		ScreenPosition2D center = getScreenRotationPoint();
		return MprCursor.getSliceRotationCursor(getCurrentOrientationLineAngle(e), e, center);
	}

	/**
	 * Gets the actor scope priority between 0 (not inside) and 1 for in-scope
	 * and high priority.
	 */
	@Override
	public double getScopePriority(MouseEvent e) {

		if (imageSlice == null)
			return 0;

		// Inactive actor is never in scope
		if (!active)
			return 0;

		// If dragging, always inside
		if (isDragging())
			return 1;

		ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);

		getSpaceFocusPoint();
		ScreenPosition2D center = getScreenRotationPoint();

		// From center to mouse position
		double distance = screenPosition.computeDistanceTo(center);

		// In scope near the circle
		updateCircleSize(imageSlice);
		// The mouse is in scope within a ring of relative width CIRCLE_GRAB_WIDTH around the
		// circle: with circleSize 100 the distance to the centre must lie strictly between 40 and
		// 60 pixels.
		if (2 * distance > circleSize * (1 - CIRCLE_GRAB_WIDTH) && 2 * distance < circleSize * (1 + CIRCLE_GRAB_WIDTH))
			return 0.8;

		return 0;
	}

	/**
	 * Sets the current actor.
	 * 
	 * @param current
	 *            true to set current
	 */
	@Override
	public void setCurrent(boolean current) {

		if (isCurrent != current) {

			isCurrent = current;
			imageSlice.repaint();
		}
	}

	/**
	 * Gets true if the actor is current.
	 * 
	 * @return the actor status
	 */

	@Override
	public boolean isCurrent() {
		return this.isCurrent;
	}

	/**
	 * Mouse move listener.
	 * 
	 * @param e
	 *            the <code>MouseEvent</code>.
	 */
	private void onMouseMoved(MouseEvent e) {

		if (!isCurrent)
			return;

		// Set the proper cursor
		Cursor actorCursor = getActorCursor(e);
		if (imageSlice.getCursor() != actorCursor) {

			imageSlice.setCursor(actorCursor);
		}

	}

	/**
	 * Mouse drag listener.
	 * 
	 * @param e
	 *            the <code>MouseEvent</code>.
	 */
	protected void onMouseDragged(MouseEvent e) {

		if (e.isConsumed())
			return;

		if (!isCurrent)
			return;

		if (isRotating()) {
			onMouseDraggedForRotate(e);
			e.consume();
		}
	}

	protected void onMouseDraggedForRotate(MouseEvent e) {

		ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
		Line2D<ScreenPosition2D> newLine = new Line2D<ScreenPosition2D>(imageSlice.computeScreenPosition(startFocusSpacePosition2D),
				screenPosition);

		// The line is rebuilt from the current screen position of the focus point, so the angle
		// follows the focus point if it moved during the drag; the line built just above is
		// replaced and never used.
		newLine = new Line2D<ScreenPosition2D>(getScreenRotationPoint(), screenPosition);

		// Compute angle of newLine
		double newSlope = imageSlice.computeSpaceLine(newLine).getSlopeInDegrees();

		// Compute a rotation angle adjustment based on new Line vs. original
		// line
		double slope = startSlope - newSlope;

		// Keep the angle closest to the previous one among angle, angle + 180
		// and angle - 180
		double angle = slope;
		// The first drag event after initRotation has no previous angle, so the comparison starts
		// from zero and the smallest of the three candidates near 0 wins.
		if (previousAngle == null)
			previousAngle = 0.0;

		double anglePlus180 = angle + 180.0;
		double angleMinus180 = angle - 180.0;

		// Slopes are only defined modulo 180 degrees, so angle, angle + 180 and angle - 180
		// describe the same line; picking the one closest to previousAngle stops the slice from
		// flipping by 180 degrees when the mouse crosses the vertical through the focus point.
		double diff = Math.abs(GeometryTools.getMinimumDegreeAngle(angle - previousAngle));
		double diffWithAnglePlus180 = Math.abs(GeometryTools.getMinimumDegreeAngle(anglePlus180 - previousAngle));
		if (diffWithAnglePlus180 < diff)
			angle = anglePlus180;
		else {
			double diffWithAngleMinus180 = Math.abs(GeometryTools.getMinimumDegreeAngle(angleMinus180 - previousAngle));
			if (diffWithAngleMinus180 < diff)
				angle = angleMinus180;
		}

		// Rotate the displayed axes by the current amount
		rotate(angle);

		imageSlice.setCursor(getActorCursor(e));
	}

	public void rotate(double angle) {

		// Compute new axes
		this.rotatedAxes = startAxes.rotateInDegrees(rotationAxis, angle);

		// Display the image resampled with the rotated axes; the rotation is
		// only committed in finalizeRotation().
		imageToTrack.setVoxelResliceAxes(rotatedAxes, true);

		this.previousAngle = angle;

		// For each constrained linked slice, the focus point is read in image coordinates before
		// and after the rotation, and the slice offset is shifted by that delta so the focus point
		// stays at the same place on screen.
		for (SliceTrackerActor tracker : linkedSlices) {
			if (tracker instanceof ConstrainedSliceTrackerActor) {

				MprImageWindowSlice slice = tracker.getImageToTrack();
				ScreenPosition2D originalScreenPosition = slice.computeScreenPosition(slice.getFocusPoint());

				((ConstrainedSliceTrackerActor) tracker).rotateSlice(angle);

				ScreenPosition2D newFocusPointScreenPosition = slice.computeScreenPosition(slice.getFocusPoint());

				ImagePoint newFocusPointImagePosition = slice.computeImagePoint(new ScreenPoint(newFocusPointScreenPosition.getX(), newFocusPointScreenPosition
						.getY()));

				ImagePoint oldFocusPointImagePosition = slice.computeImagePoint(new ScreenPoint(originalScreenPosition.getX(), originalScreenPosition.getY()));

				ImagePoint deltaPosition = newFocusPointImagePosition.minus(oldFocusPointImagePosition);

				Offset newOffset = new Offset(slice.getParam().getOffset());
				// Offsets are in thousandths of the image size: a focus point that moved 51.2
				// pixels in a 512-pixel wide image shifts the offset x by 100.
				newOffset.x -= 1000.0 * deltaPosition.getX() / slice.getDicomImage().getWidth();
				newOffset.y -= 1000.0 * deltaPosition.getY() / slice.getDicomImage().getHeight();

				slice.getSliceParam().setOffset(newOffset);
			}
		}

		// The screen position of space origin (0, 0) is compared with its position at drag start;
		// the difference, converted to offset units with the zoom factor, pans the tracked image
		// back so the view does not jump as its axes rotate.
		ScreenPosition2D newCenter = imageToTrack.computeScreenPosition(new SpacePosition2D(0.0, 0.0));

		double x = newCenter.getX() - startCenter.getX();
		double y = newCenter.getY() - startCenter.getY();

		// startOffset is reread from the slice here, so each drag event corrects the offset
		// relative to the latest applied one.
		startOffset = imageToTrack.getSliceParam().getOffset();
		Offset offset = new Offset(startOffset);

		// Example: a 40-pixel drift on a 512-pixel wide image at zoom 2 gives 40 * 1000 / 1024,
		// truncated to 39.
		offset.x -= (int) (x * 1000.0 / (imageToTrack.getDicomImage().getWidth() * imageToTrack.getZoomFactorX()));
		offset.y -= (int) (y * 1000.0 / (imageToTrack.getDicomImage().getHeight() * imageToTrack.getZoomFactorY()));

		imageToTrack.getSliceParam().setOffset(offset);

	}

	public boolean isEventTreated(MouseEvent e) {
		return true;
	}

	/**
	 * Mouse pressed listener.
	 * 
	 * @param e
	 *            the <code>MouseEvent</code>.
	 */
	protected void onMousePressed(MouseEvent e) {

		if (e.isConsumed())
			return;

		lastMouseButtonPressed = e.getButton();

		// Only button 1 starts a rotation, but every press records its button first.
		if (e.getButton() != MouseEvent.BUTTON1)
			return;

		initRotation(e);
		e.consume();
	}

	public void initRotation(MouseEvent e) {

		imageToTrack.getMprImageWindow().setAxeRotating(true);

		// Remember the space position of the focus point
		SpacePosition3D focusSpacePosition3D = getSpaceFocusPoint();
		startFocusSpacePosition2D = new SpacePosition2D(focusSpacePosition3D.getX(), focusSpacePosition3D.getY());

		// Compute the slope of the line linking the mouse and the current focus
		// point
		if (e != null) {
			ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);

			SpacePosition3D origin = getSpaceFocusPoint();
			ScreenPosition2D screenOrigin = imageSlice.computeScreenPosition(origin);
			Line2D<ScreenPosition2D> startLine = new Line2D<ScreenPosition2D>(screenOrigin, screenPosition);

			startSlope = imageSlice.computeSpaceLine(startLine).getSlopeInDegrees();
		}
		// The axes are cloned so that later rotated axes never change the drag-start reference.
		startAxes = imageToTrack.getVoxelResliceAxes().clone();
		// The rotation axis is the Z axis of the displayed slice, so the tracked slice turns
		// within the displayed plane.
		rotationAxis = getRotationAxis();
		rotatedAxes = null;
		previousAngle = null;
		startOffset = new Offset(imageToTrack.getSliceParam().getOffset());
		startCenter = imageToTrack.computeScreenPosition(new SpacePosition2D(0.0, 0.0));

		isRotating = true;

		// Constrained linked trackers are frozen during the drag and unfrozen only in
		// finalizeRotation.
		for (SliceTrackerActor tracker : linkedSlices) {
			if (tracker instanceof ConstrainedSliceTrackerActor) {
				tracker.freeze();
			}
		}
	}

	private VoxelPosition3D getRotationAxis() {
		return this.imageSlice.getVoxelResliceAxes().getZAxe();
	}

	protected void onMouseReleased(MouseEvent e) {

		if (e.isConsumed())
			return;

		finalizeRotation();

		lastMouseButtonPressed = 0;
		imageSlice.repaint();
		e.consume();
	}

	public void finalizeRotation() {
		// A click without any drag leaves rotatedAxes null, so nothing is committed, but the
		// rotation state, the frozen trackers and the window's rotating flag are still cleared.
		if (isRotating()) {

			// Passing false commits the axes, unlike the preview set with true in rotate.
			if (rotatedAxes != null)
				imageToTrack.setVoxelResliceAxes(rotatedAxes, false);

			startFocusSpacePosition2D = null;
			startAxes = null;
			rotatedAxes = null;

			isRotating = false;

			for (SliceTrackerActor tracker : linkedSlices) {
				if (tracker instanceof ConstrainedSliceTrackerActor) {
					tracker.unfreeze();
				}
			}

			imageToTrack.getMprImageWindow().setAxeRotating(false);
		}
	}

	protected boolean isDragging() {

		// Dragging ends when startFocusSpacePosition2D is cleared in finalizeRotation.
		return (startFocusSpacePosition2D != null);
	}

	@Override
	public void cleanMemory() {
		if (imageToTrack != null && dicomImageListener != null) {

			imageToTrack.getEventProducer().removeEventListener(dicomImageListener);
			if ((imageToTrack.getFilter()) != null && (imageToTrack.getFilter().getParam()) != null)
				imageToTrack.getFilter().getParam().getMipParams().getEventProducer().removeEventListener(dicomImageListener);

			imageToTrack = null;
		}

	}

	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	@Override
	public void buildPopupMenu(JComponent menu, MouseEvent me) {

	}

	public KeyListener getKeyListener() {
		return null;
	}

	protected double getCurrentOrientationLineAngle(MouseEvent e) {

		Line2D<ScreenPosition2D> screenOrientationLine = calculateScreenOrientationLine(e);
		double angle = screenOrientationLine.getSlopeInRadians();

		// Orient the angle according to the side of the focus point the mouse
		// is on
		ScreenPosition2D focusPoint = getScreenFocusPoint();
		// The angle is turned by 180 degrees so it points from the focus point towards the mouse
		// side: right of the focus point it lies outside -90..90 degrees, left of it inside.
		if (focusPoint.getX() < e.getX()) // calculate line like it was plotted
											// from right to left
		{
			if ((angle < Math.PI / 2) && angle > -(Math.PI / 2))
				angle += Math.PI;
		} else {
			if (angle > (Math.PI / 2) || angle < -(Math.PI / 2))
				angle -= Math.PI;
		}
		return angle;
	}

	protected Line2D<ScreenPosition2D> calculateScreenOrientationLine(MouseEvent e) {

		ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);

		SpacePosition3D focusSpacePosition3D = getSpaceFocusPoint();
		SpacePosition2D focusSpacePosition2D = new SpacePosition2D(focusSpacePosition3D.getX(), focusSpacePosition3D.getY());
		Line2D<ScreenPosition2D> newLine = new Line2D<ScreenPosition2D>(imageSlice.computeScreenPosition(focusSpacePosition2D), screenPosition);

		// As in the drag handler, only this second line, from the current rotation point, is
		// returned.
		newLine = new Line2D<ScreenPosition2D>(getScreenRotationPoint(), screenPosition);

		return newLine;
	}

	public MprImageWindowSlice getImageToTrack() {
		return this.imageToTrack;
	}

	public MprImageWindowSlice getImageSlice() {
		return imageSlice;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	protected ScreenPosition2D getScreenFocusPoint() {
		return this.imageSlice.computeScreenPosition(getVoxelFocusPoint());
	}

	protected SpacePosition3D getSpaceFocusPoint() {
		return imageSlice.computeSpacePosition3D(getVoxelFocusPoint());
	}

	protected VoxelPosition3D getVoxelFocusPoint() {
		return focusPointManager.getFocusPoint();
	}

	public void addLinkedSlice(SliceTrackerActor linkedSliceTrackerActor) {
		this.linkedSlices.add(linkedSliceTrackerActor);

	}

	boolean isRotating() {
		return isRotating;
	}

	void setRotating(boolean isRotating) {
		this.isRotating = isRotating;
	}

}
