/*
 * Draws an overlay polyline on one image slice, as a closed polygon or an open line, and lets the
 * mouse select it or drag it whole. Each paint and each priority query first rebuild
 * displayedPolygon from the polyline's image points, so drawing and hit testing use the same
 * screen coordinates. A press records the image position in startFocusPosition2D. Each drag then
 * moves the points by the change since the previous event and advances that position. The
 * isBeingDragged flag links the motion listener to the release handler, which fires a select event
 * only when no drag happened in between.
 */
package lorratec.om.image.layer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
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
 * Draws a polyline (opened) or a polygon (closed) and moves it as a whole when it is dragged.
 */
public class BasicObjectPolylineActor extends BasicObjectActor {

	/** the related polyline */
	protected final BasicObjectPolyline relatedPolyline;

	/** screen coordinates of the points, refreshed by adaptPolygon */
	protected Polygon displayedPolygon = new Polygon();

	/** last image position of the mouse during a drag */
	protected ImagePoint startFocusPosition2D;

	/**
	 * Both listeners are built once in the constructor and handed out by getMouseListener and
	 * getMouseMotionListener.
	 */
	private final MouseMotionAdapter mouseMotionAdapter;
	private final MouseAdapter mouseAdapter;

	public BasicObjectPolylineActor(BasicObjectPolyline relatedPolyline, ImageSlice imageSlice) {
		this(relatedPolyline, imageSlice, true);
	}

	/**
	 * With addActorInImageSlice false the actor is built without being added to the slice's actor
	 * list; the two-argument constructor passes true.
	 */
	public BasicObjectPolylineActor(BasicObjectPolyline relatedPolyline, ImageSlice imageSlice, boolean addActorInImageSlice) {
		this.relatedPolyline = relatedPolyline;
		getEventProducer().addEventListener(basicObjectEventListener);
		setRelatedBasicObject(relatedPolyline);
		setImageSlice(imageSlice);
		if (addActorInImageSlice) {
			this.imageSlice.getActorsList().addImageSliceActor(this);
		}

		mouseMotionAdapter = new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				// Only the current actor moves the polyline, once per event.
				if (e.isConsumed() || !isCurrent) {
					return;
				}
				// Setting the flag before the move is what makes the release that follows skip the
				// selection event.
				isBeingDragged = true;
				onMouseDragged(e);
				// Consuming the event makes the other listeners here, which return on a consumed
				// event, leave it alone, so the polyline moves once per event.
				e.consume();
			}
		};

		mouseAdapter = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isConsumed()) {
					return;
				}
				// The popup is handled on press here and on release below, since which of the two
				// carries the popup trigger depends on the platform.
				if (e.isPopupTrigger()) {
					e.consume();
					buildPopupMenu(new JPopupMenu(), e);
					return;
				}
				BasicObjectPolylineActor.this.relatedPolyline.setMousePressed(true);
				// Without this start position onMouseDragged returns at once, so a drag that did
				// not begin with a press here moves nothing.
				startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), getImageSlice());
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isConsumed()) {
					// A release already handled by another listener still clears the drag flag, so
					// the next plain click can select.
					isBeingDragged = false;
					return;
				}
				BasicObjectPolylineActor.this.relatedPolyline.setMousePressed(false);
				if (e.isPopupTrigger()) {
					e.consume();
					buildPopupMenu(new JPopupMenu(), e);
					// A popup on release also selects the polyline, with the extra true argument
					// on the event.
					getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(BasicObjectPolylineActor.this.relatedPolyline, true));
					return;
				}
				// A release that ends a drag is not a selection.
				if (!isBeingDragged) {
					getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(BasicObjectPolylineActor.this.relatedPolyline));
				}
				isBeingDragged = false;
			}
		};
	}

	/**
	 * Moves every point by the mouse move since the last event, limited so that all the points
	 * stay in the image.
	 */
	protected void onMouseDragged(MouseEvent e) {
		if (startFocusPosition2D == null) {
			return;
		}
		// Example: a last position of (10, 10) and a current one of (13, 8) give diffStartCurrent
		// (-3, 2); startFocusPosition2D then becomes (13, 8), so each event moves by the step
		// since the previous event, not since the press.
		ImagePoint currentFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);
		ImagePoint diffStartCurrent = startFocusPosition2D.minus(currentFocusPosition2D);
		startFocusPosition2D = currentFocusPosition2D;
		ImagePoint displacement = relatedPolyline.getMaxDisplacement(relatedPolyline.getReferenceImagePoints(), diffStartCurrent);
		// When getMaxDisplacement gives null, the raw step is used unchanged.
		if (displacement == null) {
			displacement = diffStartCurrent;
		}
		relatedPolyline.fireMoveEvent(e, displacement, true);
		getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(relatedPolyline));
	}

	/**
	 * Recomputes the screen polygon from the image points of the polyline.
	 */
	protected void adaptPolygon() {
		// A new Polygon is built each time; with no complex object or no slice it stays empty,
		// which draws nothing and makes distanceToEdges return infinity.
		Polygon polygon = new Polygon();
		if (relatedPolyline.getComplexObject() != null && imageSlice != null) {
			for (BasicObjectPoint point : relatedPolyline.getPolylinePoints()) {
				ScreenPoint screenPoint = relatedPolyline.getComplexObject().toScreenPoint(point.getParams().getImagePoint(), imageSlice);
				// Coordinates are rounded to whole screen pixels, so 12.5 becomes 13 and 12.4
				// becomes 12.
				polygon.addPoint((int) Math.round(screenPoint.getX()), (int) Math.round(screenPoint.getY()));
			}
		}
		displayedPolygon = polygon;
	}

	@Override
	public void paint(Graphics g, IRenderingStrategy s) {
		if (!relatedPolyline.getParams().isPainted() || !displayedOnThisSlice()) {
			return;
		}
		// A copy of the Graphics takes the hint, composite and stroke set below, so they do not
		// reach the caller's Graphics; the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		applyStrategy(g2, s);
		if (relatedPolyline.getParams().isAlphaEnabled()) {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, relatedPolyline.getParams().getAlpha()));
		}
		if (relatedPolyline.getComplexObject().isLargeThickness()) {
			// The cast requires the current stroke to be a BasicStroke, or it throws
			// ClassCastException; only the width changes, while cap, join, miter limit and dash
			// pattern are kept.
			BasicStroke curStroke = (BasicStroke) g2.getStroke();
			g2.setStroke(new BasicStroke(LARGE_THICKNESS, curStroke.getEndCap(), curStroke.getLineJoin(), curStroke.getMiterLimit(),
					curStroke.getDashArray(), curStroke.getDashPhase()));
		}
		adaptPolygon();
		// drawPolygon joins the last point back to the first; drawPolyline leaves both ends open.
		if (relatedPolyline.isClosed()) {
			g2.drawPolygon(displayedPolygon);
		} else {
			g2.drawPolyline(displayedPolygon.xpoints, displayedPolygon.ypoints, displayedPolygon.npoints);
		}
		g2.dispose();
	}

	/**
	 * The priority falls from the priority factor on an edge to 0 at HANDLE_DISTANCE from it.
	 */
	@Override
	public double getScopePriority(MouseEvent e) {
		if (noPriority(e, relatedPolyline) || !relatedPolyline.isEnabled()) {
			return 0d;
		}
		// Rebuilding here keeps hit testing on the current points even when they moved after the
		// last paint.
		adaptPolygon();
		double distance = distanceToEdges(e.getX(), e.getY());
		if (distance <= HANDLE_DISTANCE) {
			// Example: at half HANDLE_DISTANCE from the nearest edge the result is 0.5 times the
			// priority factor, and at exactly HANDLE_DISTANCE it is 0.
			return (1d - distance / HANDLE_DISTANCE) * relatedPolyline.getParams().getPriorityFactor();
		}
		return 0d;
	}

	/**
	 * @return the screen distance from the point to the nearest edge, infinite with no edge
	 */
	protected double distanceToEdges(double x, double y) {
		List<int[]> edges = new ArrayList<int[]>();
		int n = displayedPolygon.npoints;
		// n points give n - 1 consecutive edges, and none for zero or one point.
		for (int i = 0; i + 1 < n; i++) {
			edges.add(new int[] { i, i + 1 });
		}
		// The closing edge needs three or more points, since with two it would repeat the only
		// edge; three points give the edges (0,1), (1,2) and (2,0).
		if (relatedPolyline.isClosed() && n > 2) {
			edges.add(new int[] { n - 1, 0 });
		}
		double min = Double.POSITIVE_INFINITY;
		for (int[] edge : edges) {
			// ptSegDist measures to the segment clamped at its ends, not to the infinite line
			// through it.
			double d = Line2D.ptSegDist(displayedPolygon.xpoints[edge[0]], displayedPolygon.ypoints[edge[0]],
					displayedPolygon.xpoints[edge[1]], displayedPolygon.ypoints[edge[1]], x, y);
			min = Math.min(min, d);
		}
		return min;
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
