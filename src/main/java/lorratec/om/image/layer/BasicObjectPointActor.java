/*
 * Draws a BasicObjectPoint on an image slice and turns mouse input into selection, removal, popup
 * menus and dragging of that point. The constructor registers the actor in the slice's actor list
 * when asked and builds the listeners returned by getMouseListener and getMouseMotionListener. A
 * press records the image position under the cursor. Each drag converts the new cursor position
 * and computes the step since the previous event. That step is constrained by the point's
 * direction mode and by getMaxDisplacement, then fired as move and change events. getScopePriority
 * ranks the actor by cursor distance for hit-testing, and paint draws the chosen shape, emphasized
 * when current or selected.
 */
package lorratec.om.image.layer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

import lorratec.awt.ViewerManager;
import lorratec.om.Viewer;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.ScreenPoint;

public class BasicObjectPointActor extends BasicObjectActor {
	
	/** When this factor increases, the distance between the two branches of the ++ symbol increases*/
	private static float crossFactor = 1.5f;
	private MouseMotionAdapter mouseMotionAdapter;
	private MouseAdapter mouseAdapter;
	/** Last saved position of the mouse when it started to drag*/
	private ImagePoint startFocusPosition2D;
	/** Associated point */
	private final BasicObjectPoint relatedPoint;

	public BasicObjectPointActor(BasicObjectPoint relatedPoint, ImageSlice imageSlice) {
		this(relatedPoint, imageSlice, true);
	}

	public BasicObjectPointActor(BasicObjectPoint relatedPoint, ImageSlice imageSlice, boolean addActorInImageSlice) {
		this.relatedPoint = relatedPoint;
		setRelatedBasicObject(relatedPoint);
		getEventProducer().addEventListener(basicObjectEventListener);
		setImageSlice(imageSlice);
		// Passing false creates the actor without adding it to the slice's actor list.
		if(addActorInImageSlice){
			this.imageSlice.getActorsList().addImageSliceActor(this);
		}
		// Built last, so the listener getters return non-null once construction completes.
		initMouseAdapters();
	}
	
	private void initMouseAdapters(){
		mouseMotionAdapter = new MouseMotionAdapter() {
			// On drag, move the object
			@Override
			public void mouseDragged(MouseEvent e) {
				// Events already handled by another listener are skipped, and consuming stops
				// other listeners from also moving.
				if (e.isConsumed()) {
					return;
				}
				onMouseDragged(e);
				e.consume();
			}
		};
		mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Ctrl-click on the current actor selects the point and removes it only from an
				// enabled continuous or polyline owner; other owners just get the selection.
				if (isCurrent() && e.isControlDown()) {
					relatedPoint.fireSelectEvent();
					if(relatedPoint.getComplexObject() instanceof ComplexObjectContinuous && relatedPoint.getComplexObject().isEnabled()){
						((ComplexObjectContinuous) relatedPoint.getComplexObject()).removePoint(relatedPoint);
					}
					else if (relatedPoint.getComplexObject() instanceof ComplexObjectPolyline && relatedPoint.getComplexObject().isEnabled()){
						((ComplexObjectPolyline) relatedPoint.getComplexObject()).removePoint(relatedPoint);
					}
					e.consume();
				}
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isConsumed()) {
					return;
				}
				// The popup trigger is checked on both press and release because AWT platforms
				// differ on which event carries it.
				if (e.isPopupTrigger()) {
					buildPopupMenu(new JPopupMenu(), e);
					e.consume();
					return;
				}
				relatedPoint.setMousePressed(true);
				// set the point where the mouse is pressed
				startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isConsumed()) {
					return;
				}
				
				relatedPoint.setMousePressed(false);
				// A popup release fires a select with the extra flag; a plain click fires an
				// ordinary select; a release that ends a drag fires none.
				if (e.isPopupTrigger()) {
					buildPopupMenu(new JPopupMenu(), e);
					e.consume();
					getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(relatedPoint, true));
				}
				else if(!isBeingDragged){
					getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(relatedPoint));
				}
				// When the radius circle has an ROI, every image slice viewer is repainted.
				if (relatedPoint.getRadiusCircle() != null && relatedPoint.getRadiusCircle().getParams().isWithRoi()) {
					List<Viewer> viewers = ViewerManager.getViewerList();
					for (Viewer viewer : viewers) {
						if (viewer instanceof ImageSliceViewer) {
							ImageSliceViewer imageSliceViewer = (ImageSliceViewer) viewer;
							imageSliceViewer.repaintMyDicomStudySlices();
						}
					}
				}

				// Reset so the next release without dragging counts as a click.
				isBeingDragged = false;
				e.consume();
			}
			
		};
	}
	
	void onMouseDragged(MouseEvent e) {
		boolean hasToMoveOtherEnhancementObject = false;
		// Alt asks fireMoveEvent to move the other enhancement object too.
		if (e.isAltDown()) {
			hasToMoveOtherEnhancementObject = true;
		}
		isBeingDragged = true;
		
		// Previous (50,40) and cursor now (53,38) give a step of (-3,2); moveMe subtracts it, so
		// the point moves (+3,-2).
		ImagePoint currentFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);
		// We want to move the current object by the previous difference
		ImagePoint diffStartCurrent = startFocusPosition2D.minus(currentFocusPosition2D);
		// Update the current position of the mouse
		startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);
		
		// VERTICAL keeps only vertical motion and HORIZONTAL only horizontal; when the slice
		// dimensions are rotated, the zeroed axis is swapped.
		if (relatedPoint.getParams().getDirection() == BasicObjectPointParams.BasicObjectPointDirection.VERTICAL) {
			if (!imageSlice.getSliceParam().isDimensionRotated()) {
				diffStartCurrent.setX(0);
			} else {
				diffStartCurrent.setY(0);
			}
		} else if (relatedPoint.getParams().getDirection() == BasicObjectPointParams.BasicObjectPointDirection.HORIZONTAL) {
			if (!imageSlice.getSliceParam().isDimensionRotated()) {
				diffStartCurrent.setY(0);
			} else {
				diffStartCurrent.setX(0);
			}
		} else if (relatedPoint.getParams().getDirection() == BasicObjectPointParams.BasicObjectPointDirection.SPECIFIED) {
			// SPECIFIED projects an off-line target onto the line through the point and its
			// direction point, then recomputes the step so the point lands on that projection.
			Line2D<ImagePoint> directionLine = Line2D.newLineFromDirection(relatedPoint.getParams().getImagePoint(), relatedPoint.getParams().getDirectionPoint());
			if (!directionLine.containsPoint(relatedPoint.getParams().getImagePoint().minus(diffStartCurrent))) {
				ImagePoint nearestPoint = relatedPoint.getParams().getImagePoint().minus(diffStartCurrent).computeNearestPoint(directionLine);
				diffStartCurrent = relatedPoint.getParams().getImagePoint().minus(nearestPoint);
			}
		}
		List<ImagePoint> imagePoints = new ArrayList<>();
		imagePoints.add(relatedPoint.getParams().getImagePoint());
		// For a circle center the provider's other reference points are included, so the step is
		// checked against the whole shape.
		if(relatedPoint.getParams().isCircleCenter()){
			imagePoints.addAll(relatedPoint.getCircle().getReferenceImagePointsWithoutCenter());
		}
		// getMaxDisplacement receives every collected point and its result replaces the step.
		diffStartCurrent = relatedPoint.getMaxDisplacement(imagePoints, diffStartCurrent);
		// A point is dragged, we fire a MoveEvent automatically
		relatedPoint.fireMoveEvent(e, diffStartCurrent, false, hasToMoveOtherEnhancementObject);
		// The change event follows the move so listeners see the updated position.
		getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(relatedPoint));
	}
    
	@Override
	public MouseListener getMouseListener() {
		return mouseAdapter;
	}

	@Override
	public MouseMotionListener getMouseMotionListener() {
		return mouseMotionAdapter;
	}

	@Override
	public double getScopePriority(MouseEvent e) {
		/** For pattern type, if mouse Pointer is near the associated pattern does not change. */
		if (noPriority(e, relatedPoint)) {
			// noPriority excludes this actor entirely.
			return 0.0;
		}
		// Only FIXED points compete; priority falls linearly from the full factor at distance 0 to
		// zero at HANDLE_DISTANCE, so half that distance yields half the factor.
		if (relatedPoint.getParams().getStatus() == BasicObjectPointParams.BasicObjectPointStatus.FIXED) {
			double distanceFromPoint = distanceFromPoint(new ScreenPoint(e.getX(), e.getY()));
			if (distanceFromPoint <= HANDLE_DISTANCE) {
				return ((HANDLE_DISTANCE - distanceFromPoint) / HANDLE_DISTANCE) * relatedPoint.getParams().getPriorityFactor();
			}
		}
		return 0.0;
	}

	@Override
	public void paint(Graphics g1, IRenderingStrategy s) {
		// Nothing is drawn unless painting is enabled, the point belongs on this slice and the
		// shape is not NONE.
		if (relatedPoint.getParams().isPainted() && displayedOnThisSlice()
				&& (relatedPoint.getParams().getShape() != BasicObjectPointParams.BasicObjectPointShape.NONE)) {
			
			ScreenPoint screenPoint = getRelatedBasicObject().getComplexObject().toScreenPoint(relatedPoint.getParams().getImagePoint(), imageSlice);

			// Set a better antialiased image
			Graphics2D g2 = (Graphics2D) g1.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			if (relatedPoint.getParams().isAlphaEnabled()) {
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, relatedPoint.getParams().getAlpha()));
			}
			
			applyStrategy(g2, s, false);

			float size = ((BasicObjectPoint) this.getRelatedBasicObject()).getParams().getSize();
			// The emphasis pass uses the focus stroke width; ONLYCIRCLEWHENZOOM is drawn only
			// here, and with size 2 an emphasized CIRCLE is 13 px across.
			if ((relatedPoint.getParams().isEnabled() && isCurrent) || (relatedPoint.getParams().isSelected())) {
				g2.setStroke(new BasicStroke(getWidthWhenFocusDrawing()));
				if (relatedPoint.getParams().getShape() == BasicObjectPointParams.BasicObjectPointShape.CROSS) {
					g2.drawLine((int) (screenPoint.getX() - size), (int) (screenPoint.getY() - size * crossFactor), (int) (screenPoint.getX() + size * crossFactor), (int) (screenPoint.getY() + size * crossFactor));
					g2.drawLine((int) (screenPoint.getX() - size), (int) (screenPoint.getY() + size * crossFactor), (int) (screenPoint.getX() + size * crossFactor), (int) (screenPoint.getY() - size * crossFactor));
				} else if (relatedPoint.getParams().getShape() == BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM) {
					g2.fillOval((int) (screenPoint.getX() - size * 2.0f), (int) (screenPoint.getY() - size * 2.0f), (int) (size * 4.0f) + 1, (int) (size * 4.0f) + 1);
				} else if (relatedPoint.getParams().getShape() == BasicObjectPointParams.BasicObjectPointShape.CIRCLE) {
					g2.fillOval((int) (screenPoint.getX() - size * 3.0f), (int) (screenPoint.getY() - size * 3.0f), (int) (size * 6.0f) + 1, (int) (size * 6.0f) + 1);
				}
			}

			// The base pass draws on top of the emphasis; with size 2 the CIRCLE here is 9 px
			// across.
			if (imageSlice != null) {
				if (relatedPoint.getParams().getShape() == BasicObjectPointParams.BasicObjectPointShape.CROSS) {
					g2.drawLine((int) (screenPoint.getX() - size), (int) (screenPoint.getY() - size * crossFactor), (int) (screenPoint.getX() + size * crossFactor), (int) (screenPoint.getY() + size * crossFactor));
					g2.drawLine((int) (screenPoint.getX() - size), (int) (screenPoint.getY() + size * crossFactor), (int) (screenPoint.getX() + size * crossFactor), (int) (screenPoint.getY() - size * crossFactor));
				} else if (relatedPoint.getParams().getShape() == BasicObjectPointParams.BasicObjectPointShape.CIRCLE) {
					g2.fillOval((int) (screenPoint.getX() - size * 2.0f), (int) (screenPoint.getY() - size * 2.0f), (int) (size * 4.0f) + 1, (int) (size * 4.0f) + 1);
				}
			}

			if (relatedPoint.getParams().isSelected()) {
				// The selection square is centered on the point.
				g2.drawRect((int) (screenPoint.getX() - selectSquareWidth / 2), (int) (screenPoint.getY() - selectSquareWidth / 2), selectSquareWidth, selectSquareWidth);
			}
		}
	}

	/**
	 * Returns the distance in pixels from the related point to a given
	 * ScreenPoint
	 * 
	 * @param point
	 */
	private double distanceFromPoint(ScreenPoint point) {
		// Measured in screen pixels, the same units as the mouse coordinates it is compared with.
		ScreenPoint beginpoint = getRelatedBasicObject().getComplexObject().toScreenPoint(this.relatedPoint.getParams().getImagePoint(), this.imageSlice);
		return beginpoint.computeDistanceTo(point);
	}
}
