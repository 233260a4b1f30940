/*
 * Draws an overlay rectangle on one image slice and lets the mouse select it or drag it whole.
 * Each paint first calls adaptCorners, then draws the rectangle from its image bounds mapped to
 * the screen. Hit testing measures the mouse distance to the four screen edges, so only the
 * outline catches the mouse, not the inside. A press stores the image position, each drag moves
 * all four corners by the step since the previous event, and the release selects the rectangle
 * only when no drag happened.
 */
package lorratec.om.image.layer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * Draws a rectangle and keeps its four corners consistent when one of them was dragged; dragging
 * an edge moves the whole rectangle.
 */
public class BasicObjectRectangleActor extends BasicObjectActor {

	protected final BasicObjectRectangle relatedRectangle;
	/**
	 * The last image position of the mouse, set on press and advanced on each drag; while it is
	 * null, drags do nothing.
	 */
	protected ImagePoint startFocusPosition2D;
	private final MouseMotionAdapter mouseMotionAdapter;
	private final MouseAdapter mouseAdapter;

	public BasicObjectRectangleActor(BasicObjectRectangle relatedRectangle, ImageSlice imageSlice) {
		this.relatedRectangle = relatedRectangle;
		getEventProducer().addEventListener(basicObjectEventListener);
		setRelatedBasicObject(relatedRectangle);
		setImageSlice(imageSlice);
		// Unlike the polyline actor, this one is always added to the slice's actor list.
		this.imageSlice.getActorsList().addImageSliceActor(this);

		mouseMotionAdapter = new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				// Only the current actor moves the rectangle, and consuming the event below stops
				// a second move for the same event.
				if (e.isConsumed() || !isCurrent) {
					return;
				}
				// The flag set here makes the release that follows skip the selection event.
				isBeingDragged = true;
				onMouseDragged(e);
				e.consume();
			}
		};
		mouseAdapter = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isConsumed()) {
					return;
				}
				// The popup is handled on both press and release, since the trigger comes with one
				// or the other depending on the platform.
				if (e.isPopupTrigger()) {
					e.consume();
					buildPopupMenu(new JPopupMenu(), e);
					return;
				}
				BasicObjectRectangleActor.this.relatedRectangle.setMousePressed(true);
				startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), getImageSlice());
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isConsumed()) {
					// A release already handled elsewhere still clears the drag flag, so the next
					// plain click can select.
					isBeingDragged = false;
					return;
				}
				BasicObjectRectangleActor.this.relatedRectangle.setMousePressed(false);
				if (e.isPopupTrigger()) {
					e.consume();
					buildPopupMenu(new JPopupMenu(), e);
					getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(BasicObjectRectangleActor.this.relatedRectangle, true));
					return;
				}
				if (!isBeingDragged) {
					getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(BasicObjectRectangleActor.this.relatedRectangle));
				}
				isBeingDragged = false;
			}
		};
	}

	protected void onMouseDragged(MouseEvent e) {
		if (startFocusPosition2D == null) {
			return;
		}
		ImagePoint current = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);
		// Example: a previous position of (10, 10) and a current one of (13, 8) give diff (-3, 2),
		// and the stored position becomes (13, 8).
		ImagePoint diff = startFocusPosition2D.minus(current);
		startFocusPosition2D = current;
		// The corners go in as image points in the order top-left, top-right, bottom-right,
		// bottom-left, so getMaxDisplacement limits the step against all four.
		List<ImagePoint> corners = new ArrayList<ImagePoint>();
		for (BasicObjectPoint corner : getCorners()) {
			corners.add(corner.getParams().getImagePoint());
		}
		ImagePoint displacement = relatedRectangle.getMaxDisplacement(corners, diff);
		// A null result from getMaxDisplacement means the raw step is used.
		relatedRectangle.fireMoveEvent(e, displacement == null ? diff : displacement, true);
		getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(relatedRectangle));
	}

	private BasicObjectPoint[] getCorners() {
		return new BasicObjectPoint[] { relatedRectangle.getTopLeftPoint(), relatedRectangle.getTopRightPoint(),
				relatedRectangle.getBottomRightPoint(), relatedRectangle.getBottomLeftPoint() };
	}

	/**
	 * Applies the move of a dragged corner to the two neighbouring corners.
	 */
	protected void adaptCorners() {
		// Only the first changed corner in the order top-left, top-right, bottom-left,
		// bottom-right is handled in one call.
		if (relatedRectangle.topLeftPointChanged()) {
			relatedRectangle.todoWhenTopLeftPointChange();
		} else if (relatedRectangle.topRightPointChanged()) {
			relatedRectangle.todoWhenTopRightPointChange();
		} else if (relatedRectangle.bottomLeftPointChanged()) {
			relatedRectangle.todoWhenBottomLeftPointChange();
		} else if (relatedRectangle.bottomRightPointChanged()) {
			relatedRectangle.todoWhenBottomRightPointChange();
		}
	}

	/**
	 * @return the rectangle on screen
	 */
	protected Rectangle computeScreenRectangle() {
		Rectangle r = relatedRectangle.getImageRectangle();
		// Two opposite corners are mapped, and min and abs keep a positive width and height even
		// when the mapping flips an axis; p1 (50, 80) and p2 (20, 30) give x 20, y 30, width 30
		// and height 50.
		ScreenPoint p1 = relatedRectangle.getComplexObject().toScreenPoint(new ImagePoint(r.getX(), r.getY()), imageSlice);
		ScreenPoint p2 = relatedRectangle.getComplexObject().toScreenPoint(new ImagePoint(r.getX() + r.getWidth(), r.getY() + r.getHeight()), imageSlice);
		int x = (int) Math.round(Math.min(p1.getX(), p2.getX()));
		int y = (int) Math.round(Math.min(p1.getY(), p2.getY()));
		return new Rectangle(x, y, (int) Math.round(Math.abs(p2.getX() - p1.getX())), (int) Math.round(Math.abs(p2.getY() - p1.getY())));
	}

	@Override
	public void paint(Graphics g, IRenderingStrategy s) {
		if (!relatedRectangle.getParams().isPainted() || !displayedOnThisSlice()) {
			return;
		}
		// Runs before computeScreenRectangle reads the rectangle's bounds.
		adaptCorners();
		// A copy of the Graphics takes the hint, composite and stroke, so they do not reach the
		// caller's Graphics; it is disposed after drawing.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		applyStrategy(g2, s);
		if (relatedRectangle.getParams().isAlphaEnabled()) {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, relatedRectangle.getParams().getAlpha()));
		}
		if (relatedRectangle.getComplexObject().isLargeThickness()) {
			// The cast requires the current stroke to be a BasicStroke; only the width changes,
			// while cap, join, miter limit and dash pattern are kept.
			BasicStroke curStroke = (BasicStroke) g2.getStroke();
			g2.setStroke(new BasicStroke(LARGE_THICKNESS, curStroke.getEndCap(), curStroke.getLineJoin(), curStroke.getMiterLimit(),
					curStroke.getDashArray(), curStroke.getDashPhase()));
		}
		Rectangle r = computeScreenRectangle();
		// drawRect outlines a box that covers width + 1 by height + 1 pixels.
		g2.drawRect(r.x, r.y, r.width, r.height);
		g2.dispose();
	}

	/**
	 * The priority falls from the priority factor on an edge to 0 at HANDLE_DISTANCE from it.
	 */
	@Override
	public double getScopePriority(MouseEvent e) {
		if (noPriority(e, relatedRectangle) || !relatedRectangle.isEnabled()) {
			return 0d;
		}
		Rectangle r = computeScreenRectangle();
		double x = e.getX(), y = e.getY();
		// The four segments are the top, right, bottom and left edges; a point deep inside the
		// rectangle is far from all of them and gets priority 0.
		double d = Math.min(
				Math.min(Line2D.ptSegDist(r.x, r.y, r.x + r.width, r.y, x, y), Line2D.ptSegDist(r.x + r.width, r.y, r.x + r.width, r.y + r.height, x, y)),
				Math.min(Line2D.ptSegDist(r.x + r.width, r.y + r.height, r.x, r.y + r.height, x, y), Line2D.ptSegDist(r.x, r.y + r.height, r.x, r.y, x, y)));
		if (d <= HANDLE_DISTANCE) {
			// Example: at a quarter of HANDLE_DISTANCE from an edge the result is 0.75 times the
			// priority factor.
			return (1d - d / HANDLE_DISTANCE) * relatedRectangle.getParams().getPriorityFactor();
		}
		return 0d;
	}

	@Override
	public MouseListener getMouseListener() {
		return mouseAdapter;
	}

	@Override
	public MouseMotionListener getMouseMotionListener() {
		return mouseMotionAdapter;
	}
}
