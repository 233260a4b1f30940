/*
 * Shows the planes of a parallel MPR export as lines on an image slice and lets the user edit the
 * export from them. Dragging the first or last line changes the up and down scope, the mouse wheel
 * changes the spacing, and a double click flips the direction. The inner direction actor draws an
 * arrow toward the last plane and reads the same `lines`, `show` and `export` state. Export start,
 * end and parameter-changed events keep `lines`, `firstLine` and `lastLine` up to date, and
 * `paint` rebuilds them as well. `setImageSlice` must run before any event arrives, because every
 * handler calls methods on `imageSlice`.
 */
package telvetro.om.image.mpr.export;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.actors.ISliceActorWithWheelListener;
import lorratec.om.image.export.LockMode;
import lorratec.om.image.export.MprExportType;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.Rect2D;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprFocusPointManager;
import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.actors.MprCursor;
import telvetro.om.image.mpr.export.events.MprExportEndEvent;
import telvetro.om.image.mpr.export.events.MprExportParamChangedEvent;
import telvetro.om.image.mpr.export.events.MprExportStartEvent;
import telvetro.om.image.mpr.util.ScreenPosition2D;

public class MprExportParallelActor extends MprExportAbstractActor implements ISliceActor, IEventListener, ISliceActorWithWheelListener {
    /**
     * Tells which side of the reference plane a drag started on. UNKNOWN means the press was
     * within one slice spacing of that plane, or the side has been reset.
     */
    private enum DragSide {
        UP,
        DOWN,
        UNKNOWN
    };

    /**
     * True from an export start event until the end of that export; painting and scope priority
     * need it.
     */
    private boolean show = false;
    private Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    /**
     * Screen segments of the export planes, clipped to the slice rectangle and kept in export
     * order. A plane whose line misses the rectangle adds no entry, so index 0 is the first
     * visible plane, which is not always plane 0. The first and last entries are the draggable
     * extremities.
     */
    private List<LineSegment<ScreenPosition2D>> lines = new ArrayList<LineSegment<ScreenPosition2D>>();
    private boolean isCurrent;
    private int lastMouseButtonPressed;
    /**
     * Field initializers run after the superclass constructor returns, so this reads whatever
     * `focusPointManager` the superclass stored from the constructor argument.
     */
    private MprExportDirectionActor directionActor = new MprExportDirectionActor(focusPointManager);
    /**
     * Slice-space lines of the first and last export planes. Each stays null when its plane does
     * not cut this slice; with a single plane only `firstLine` is set.
     */
    private Line2D<SpacePosition2D> firstLine;
    private Line2D<SpacePosition2D> lastLine;
    private LineSegment draggedLineSegment = null;
    /**
     * Set by a press on the first or last segment and cleared by `terminateDragging` on the next
     * press or release; drags only change the scope while it is set.
     */
    private boolean dragMode = false;
    private DragSide initialDragSide;

    public MprExportParallelActor(MprExportManager manager, MprFocusPointManager focusPointManager) {
        super(focusPointManager);
        // Subscribing to the manager lets export start and end events reach `eventReceived`.
        manager.addEventListener(this);
        
    }

    public void cleanMemory() {
    }

    public Cursor getActorCursor(MouseEvent e) {
        // `Integer.MAX_VALUE` as the limit means the nearest segment is found at any distance, so
        // the move cursor appears whenever an extremity is the nearest line. Because the planes
        // are parallel, the first line's direction serves for both ends.
        final LineSegment<ScreenPosition2D> closestSegment = findClosestLineSegment(lines, new ScreenPosition2D(imageSlice, e), Integer.MAX_VALUE);
        if (closestSegment != null && (closestSegment == lines.get(0) || closestSegment == lines.get(lines.size() - 1))) {
            return MprCursor.getMoveCursor(lines.get(0).getLine(), e);
        } else {
            return defaultCursor;
        }
    }

    public double getPaintPriority() {
        return 1.0;
    }

    public double getScopePriority(MouseEvent e) {
        // The priority stays 0 unless a parallel export is shown and not running. Near an
        // extremity it can reach 0.85 exactly on the line, and the band between the extremities
        // gets a floor of 0.4.
        double priority = 0.0;
        if (export != null && show && export.getParameters().getExportType() == MprExportType.PARALLEL && export.getProgressModel() == null) {
            final ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
            final Line2D<SpacePosition2D> closestLine = findClosestExtremity(screenPosition, HANDLE_DISTANCE);
            // Recording the position on each scope query lets `paint` bold the line nearest the
            // pointer.
            lastActiveMousePosition = screenPosition;
            if (closestLine != null) {
        		final ScreenPosition2D screenTopRight = new ScreenPosition2D(imageSlice.getWidth()-1, imageSlice.getHeight()-1);
        		final ScreenPosition2D screenBottomLeft = new ScreenPosition2D(0,0);
        		final Rect2D<ScreenPosition2D> bounds = new Rect2D<ScreenPosition2D>(screenBottomLeft, screenTopRight);
        		final List<ScreenPosition2D> intersections = bounds.computeIntersections(imageSlice.computeScreenLine(closestLine));
        		// When the extremity's line does not cross the slice rectangle at two points, the
        		// method returns 0 at once and the 0.4 floor below is skipped.
        		if(intersections.size() != 2){
        			return 0;
        		}
        		double distanceExtremity = Math.min(intersections.get(0).distance(screenPosition), intersections.get(1).distance(screenPosition));
        		ScreenPosition2D center = new ScreenPosition2D(intersections.get(0)).plus(intersections.get(1)).divide(2);
        		double distanceCenter = center.distance(screenPosition);
        		double emptyCentralSpaceWidth = intersections.get(0).distance(intersections.get(1))/3;
        		// With the visible segment of length L, a point at distance t from the nearer end
        		// passes this test when 2t > L/3 - 1. For L = 300 that means t > 49.5, so the
        		// outer sixth at each end earns no line priority; the two ends are left free, and
        		// the central part is active.
        		if(distanceExtremity > distanceCenter - emptyCentralSpaceWidth/2 - 1){
        			final double distance = screenPosition.computeDistanceTo(imageSlice.computeScreenLine(closestLine));
            		// Falls linearly from 0.85 on the line to 0 at `HANDLE_DISTANCE`.
            		priority = 0.85 - distance / HANDLE_DISTANCE;
        		}
            }
            if(isBetweenExtremity(screenPosition) && priority < 0.4){
            	priority = 0.4;
            }
        }
        return priority;
    }

    /**
     * With one extremity it is returned without a distance check. With two, the nearer one is
     * chosen within `maxDistance`. With none, the result is null.
     */
    private Line2D<SpacePosition2D> findClosestExtremity(ScreenPosition2D screenPosition, double maxDistance) {
        final List<Line2D<SpacePosition2D>> extremities = new ArrayList<Line2D<SpacePosition2D>>();
        if (firstLine != null) {
            extremities.add(firstLine);
        }
        if (lastLine != null) {
            extremities.add(lastLine);
        }
        if (extremities.size() == 1) {
            return extremities.get(0);
        }
        if (extremities.size() == 2) {
            return findClosestLine2D(extremities, screenPosition, maxDistance);
        }
        return null;
    }

    /**
     * Drops a perpendicular from the point through both lines and compares distances. With a gap
     * of 10, a point 3 from the first line and 7 from the last is between them; a point 12 from
     * the first is not.
     */
    private boolean isBetweenExtremity(ScreenPosition2D screenPosition){
        if (firstLine != null && lastLine != null) {
        	final SpacePosition2D spacePosition = imageSlice.computeSpacePosition(screenPosition);
        	Line2D<SpacePosition2D> orthoLine = firstLine.getOrthogonalLine(spacePosition);
        	SpacePosition2D firstPosition = firstLine.computeIntersection(orthoLine);
        	SpacePosition2D lastPosition = lastLine.computeIntersection(orthoLine);
        	double betweenDistance = firstPosition.computeDistanceTo(lastPosition);
        	double firstDistance = firstPosition.computeDistanceTo(spacePosition);
        	double lastDistance = lastPosition.computeDistanceTo(spacePosition);
        	return firstDistance < betweenDistance && lastDistance < betweenDistance;
        }
        return false;
    }
    
	/**
	 * Runs the same pass as `paint` without drawing, so the hit testing sees the new planes right
	 * after a parameter change and before the next repaint.
	 */
	private void updateLines(){
        final List<VoxelResliceAxes> voxelResliceAxes = export.getVoxelResliceAxes();
        lines.clear();
        int count = 0;
        firstLine = null;
        lastLine = null;
        for (Iterator<VoxelResliceAxes> iter = voxelResliceAxes.iterator(); iter.hasNext();) {
            final VoxelResliceAxes axes = iter.next();
            final Line2D<SpacePosition2D> line2D = imageSlice.getVoxelResliceAxes().computeIntersection(axes);
            if (line2D != null) {
                final Line2D<ScreenPosition2D> screenLine = imageSlice.computeScreenLine(line2D);
                LineSegment line = createLine(screenLine);      
        		if (line != null) {
        			lines.add(line);
        		}
                // `count` advances for every plane, including those missing the slice, so
                // `firstLine` is set only when plane 0 cuts this slice. The else-if keeps
                // `lastLine` null when there is a single plane.
                if (count == 0) {
                    firstLine = line2D;
                } else if (count == voxelResliceAxes.size() - 1) {
                    lastLine = line2D;
                }
        	}
        	count++;
        }
	}
	
    /**
     * Clips the line to the rectangle from (0,0) to (width-1, height-1). An invalid line, or one
     * that does not meet the rectangle at exactly two points, gives null.
     */
    private LineSegment<ScreenPosition2D> createLine(Line2D<ScreenPosition2D> line) {
		if (line.isValid()) {
			final Dimension size = imageSlice.getSize();
    		final ScreenPosition2D screenTopRight = new ScreenPosition2D(size.width - 1, size.height - 1);
    		final ScreenPosition2D screenBottomLeft = new ScreenPosition2D(0, 0);
    		final Rect2D<ScreenPosition2D> bounds = new Rect2D<ScreenPosition2D>(screenBottomLeft, screenTopRight);
    		final List intersections = bounds.computeIntersections(line);
    		if (intersections.size() == 2) {
    			final Point3D point1 = (Point3D) intersections.get(0);
    			final Point3D point2 = (Point3D) intersections.get(1);
    			return new LineSegment(point1, point2);
    		}
		}
		return null;
	}

	public void paint(Graphics g) {
        // `lines` and the extremity lines are rebuilt on every paint, so they always match what
        // was last drawn.
        if (show && export != null && export.getParameters().getExportType() == MprExportType.PARALLEL) {
            final Graphics2D g2 = (Graphics2D) g.create();
            final List<VoxelResliceAxes> voxelResliceAxes = export.getVoxelResliceAxes();
            lines.clear();
            // When this actor's focus point and the slice's focus point are not approximately
            // equal within 0.55, drawing is clipped to the region `computeClip` returns.
            if (!focusPointManager.getFocusPoint().equalsApprox(imageSlice.getFocusPointManager().getFocusPoint(), 0.55)) {
                g2.clip(computeClip(g2, imageSlice.getFocusPointManager()));
            }
            int count = 0;
            firstLine = null;
            lastLine = null;
            for (Iterator<VoxelResliceAxes> iter = voxelResliceAxes.iterator(); iter.hasNext();) {
                final VoxelResliceAxes axes = iter.next();
                final Line2D<SpacePosition2D> line2D = imageSlice.getVoxelResliceAxes().computeIntersection(axes);
                if (line2D != null) {
                    final Line2D<ScreenPosition2D> screenLine = imageSlice.computeScreenLine(line2D);
                    // While an export runs, the plane whose index equals the progress value is
                    // drawn in `colorProgress`; `count` counts all planes, so the index matches
                    // the export order.
                    final boolean selected = export.getProgressModel() != null && export.getProgressModel().getValue() == count;
                    if (selected) {
                        g2.setColor(colorProgress);
                    } else {
                        g2.setColor(color);
                    }
                    LineSegment line = paintLine(g2, screenLine, selected);
                    if (line != null) {
                        lines.add(line);
                    }
                    if (count == 0) {
                        firstLine = line2D;
                    } else if (count == voxelResliceAxes.size() - 1) {
                        lastLine = line2D;
                    }
                }
                count++;
            }
            // Only the current actor adds the bold overlay, on the dragged segment or else on the
            // segment nearest the last recorded pointer position.
            if (isCurrent) {
                g2.setStroke(strokeSelected);
                g2.setColor(color);
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alphaSelected));
                //  Bold Line
                LineSegment boldLineSegment = draggedLineSegment;
                if (boldLineSegment == null) {
                    boldLineSegment = findClosestLineSegment(lines, lastActiveMousePosition, Integer.MAX_VALUE);
                }
                if (boldLineSegment != null) {
                    boldLineSegment.drawLine(g2);
                }
            }
        }
    }

    /**
     * Repaints only on a real change, and shows the drag and wheel hint in the viewer's info line
     * while the actor is current.
     */
    public void setCurrent(boolean current) {
        if (isCurrent != current) {
            isCurrent = current;
            imageSlice.repaint();
            final ImageSliceViewer imageSliceViewer = imageSlice.getImageSliceViewer();
            if (imageSliceViewer != null) {
                if (current) {
                    imageSliceViewer.setInfoLine(Language.translate("Drag to change scope. Use mouse wheel to change spacing."));
                } else {
                    imageSliceViewer.setInfoLine(null);
                }
            }
        }
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setImageSlice(ImageSlice imageSlice) {
        // The cast means this actor works only on `MprImageWindowSlice` instances. Each call also
        // adds the direction actor to the slice's actors.
        this.imageSlice = (MprImageWindowSlice) imageSlice;
        imageSlice.getActorsList().addImageSliceActor(directionActor);
        mouseMotionAdapter = new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                onMouseDragged(e);
            }
            public void mouseMoved(MouseEvent e) {
                if (isCurrent) {
                    // While current, every move fires the parameters' changed event before the
                    // pointer position is stored.
                    export.getParameters().fireParamChangedEvent();
                    lastActiveMousePosition = new ScreenPosition2D(MprExportParallelActor.this.imageSlice, e);
                    onMouseMoved(e);
                }
            }
        };
        mouseAdapter = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (isCurrent) {
                    onMousePressed(e);
                }
            }
            public void mouseReleased(MouseEvent e) {
                if (isCurrent) {
                    onMouseReleased(e);
                }
            }
        };
    }
    
    /**
     * A start event always switches to the new export. An end event counts only for the export
     * shown now. A parameter change from any source rebuilds the lines.
     */
    public void eventReceived(Event event) {
        if (event instanceof MprExportStartEvent) {
            final MprExportStartEvent evt = (MprExportStartEvent) event;
            onNewExport(evt.getExport());
        } else if (event instanceof MprExportEndEvent) {
            final MprExportEndEvent evt = (MprExportEndEvent) event;
            if (evt.getExport() == export) {
                onEndExport();
            }
        } else if (event instanceof MprExportParamChangedEvent) {
        	onParametersChanged();
        }
    }

	private void onParametersChanged() {
		updateLines();
		imageSlice.refresh();
	}
    
    /**
     * Detaches from the export's event producer and hides the lines; `directionActor.export` is
     * left as it is.
     */
    private void onEndExport() {
        if (export != null) {
            export.getEventProducer().removeEventListener(this);
        }
        export = null;
        show = false;
        imageSlice.refresh();
    }

    /**
     * The same export arriving again is ignored. A different one first ends the old export so its
     * listener is removed, then is shared with the direction actor.
     */
    private void onNewExport(MprExport export) {
        if (this.export != export) {
            if (this.export != null) {
                onEndExport();
            }
            this.export = export;
            directionActor.export = export;
            this.export.getEventProducer().addEventListener(this);
            show = true;
            imageSlice.refresh();
        }
    }

    public void buildPopupMenu(JComponent menu, MouseEvent me) {
    }
    
    protected void onMouseDragged(MouseEvent e) {
        // Only left-button drags are handled, using the button recorded at press time, since
        // `getButton` reports no button during a drag.
        if (e.isConsumed() || lastMouseButtonPressed != MouseEvent.BUTTON1) {
            return;
        }
        if(isCurrent && !lines.isEmpty()){
	        final ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
	        final VoxelPosition3D voxelPosition = imageSlice.computeVoxelPosition(screenPosition);
	        // A drag that started off the extremities is consumed and ignored, so other actors do
	        // not react to it either.
	        if (!dragMode) {
	        	e.consume();
	            return;
	        }
		    // When the press was inside the dead band, the side is retried on each drag event
		    // until the pointer leaves it.
		    if(initialDragSide == DragSide.UNKNOWN){
		    	initInitialDragSide(screenPosition);
			}
	        final MprExportParam param = export.getParameters();
	        // The distance is always non-negative; the side comes only from the sign of the
	        // reference-space z value below.
	        final double distanceInMinimeter = getDistance(voxelPosition);
	        final double zFurthestSpacePosition = getZFurthestSpacePosition(voxelPosition);
	        if(initialDragSide == DragSide.UNKNOWN){
		    	e.consume();
		    	return;
	        }
		    DragSide currentDragSide = zFurthestSpacePosition > 0 ? DragSide.UP : DragSide.DOWN;
	        // Crossing the reference plane collapses the scope of the side where the drag started
	        // to 0 and snaps the pointer position to the focus point. With one slice the side is
	        // reset, so the drag can start again from either side.
	        if(currentDragSide != initialDragSide){
	        	if(param.getSliceNumber() == 1){
	        		initialDragSide = DragSide.UNKNOWN;
	        	}
	        	else{
		        	if(initialDragSide == DragSide.UP){
		        	   param.setScope(0, param.getDownScope());
		        	}
		        	else{
		        		param.setScope(param.getUpScope(), 0);
		        	}
		        	lastActiveMousePosition = imageSlice.computeScreenPosition(imageSlice.getFocusPoint());
	        	}
	        }
	        else{    	
		        // With the slice number locked, the other side scales by the same factor. For
		        // example, with up 10 and down 5, dragging up to 20 gives up 20 and down 20*5/10 =
		        // 10, keeping the 2:1 ratio.
		        if (param.getLockMode() == LockMode.LOCK_SLICE_NUMBER) {
		        	double newUpScope;
		        	double newDownScope;
		        	if (currentDragSide == DragSide.UP) {
		        		newUpScope = distanceInMinimeter;
		        		newDownScope = distanceInMinimeter * param.getDownScope() / param.getUpScope();
		        	} else {
		        		newUpScope = distanceInMinimeter * param.getUpScope() / param.getDownScope();
		        		newDownScope = distanceInMinimeter;
		        	}
		        	param.setScope(newUpScope, newDownScope);
		        } else{
		            if (currentDragSide == DragSide.UP) {
		            	param.setScope(distanceInMinimeter, param.getDownScope());
		            } else {
		            	param.setScope(param.getUpScope(), distanceInMinimeter);
		            }
		        }
		        lastActiveMousePosition = screenPosition;
	        }
        	// After the scope changes, the export focus is moved onto the line nearest the
        	// pointer.
        	final LineSegment closestSegment = findClosestLineSegment(lines, lastActiveMousePosition, Integer.MAX_VALUE);
	        alignFocusPointToLine(closestSegment);
	        e.consume();
	    }
    }

    /**
     * Projects the voxel onto the reference panel's plane, converts both points to patient
     * coordinates and returns their distance.
     */
    private double getDistance(VoxelPosition3D voxelPosition) {
		final VoxelPosition3D voxelProjection = export.getRefPanel().getVoxelResliceAxes().computeProjection(voxelPosition);
        final PatientPosition3D patientPosition = imageSlice.getFilter().getVoxelData().getPatientOrientation().computePatientPosition(voxelPosition);
        final PatientPosition3D projectionPosition = imageSlice.getFilter().getVoxelData().getPatientOrientation().computePatientPosition(voxelProjection);
        final double distanceInMinimeter = projectionPosition.computeDistanceTo(patientPosition);
		return distanceInMinimeter;
	}

    /**
     * The z coordinate in the reference panel's space; its sign tells which side of the reference
     * plane the voxel is on.
     */
    private double getZFurthestSpacePosition(VoxelPosition3D voxelPosition) {
    	final SpacePosition3D furthestSpacePosition = export.getRefPanel().computeSpacePosition3D(voxelPosition);
		return furthestSpacePosition.getZ();
	}

	private void onMousePressed(MouseEvent e) {
		// A press always ends any earlier drag first, so a drag lost between press and release
		// cannot stay active.
		if(dragMode){
			terminateDragging();
		}
        if (export == null || e.isConsumed() || lines.isEmpty()) {
            return;
        }
        // The button is stored before the popup check, because the drag handler tests this value.
        lastMouseButtonPressed = e.getButton();
        // The popup trigger is checked on both press and release, since the platform decides which
        // of them carries it.
        if (e.isPopupTrigger()) {
            onPopupMenu(e);
            e.consume();
            return;
        }
        if (e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        // A left double click negates the direction parameter.
        if(e.getClickCount() == 2){
        	export.getParameters().setDirection(-export.getParameters().getDirection());
        }
        ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
        lastActiveMousePosition = screenPosition;
        final LineSegment closestSegment = findClosestLineSegment(lines, screenPosition, Integer.MAX_VALUE);
        if (closestSegment != null) {
        	alignFocusPointToLine(closestSegment);
        	// Drag mode is enabled only when the nearest segment is the first or last one.
        	if(closestSegment == lines.get(0) || closestSegment == lines.get(lines.size()-1)){
        		dragMode = true;
        	}
        }
        initInitialDragSide(screenPosition);
        e.consume();
    }

	/**
	 * Uses a dead band of one slice spacing around the reference plane. With a spacing of 2, z = 3
	 * gives UP, z = -3 gives DOWN and z = 1.5 gives UNKNOWN.
	 */
	protected void initInitialDragSide(ScreenPosition2D screenPosition) {
		final VoxelPosition3D voxelPosition = imageSlice.computeVoxelPosition(screenPosition);
    	final double zFurthestSpacePosition = getZFurthestSpacePosition(voxelPosition);
    	final MprExportParam param = export.getParameters();
		if(zFurthestSpacePosition > param.getSpaceBetweenSlices()){
			initialDragSide = DragSide.UP;
		}
		else if(zFurthestSpacePosition < -param.getSpaceBetweenSlices()){
			initialDragSide = DragSide.DOWN;
		}
		else{
			initialDragSide = DragSide.UNKNOWN;
		}
	}

	private void onMouseReleased(MouseEvent e) {
		if(dragMode){
			terminateDragging();
		}
		if (export == null || e.isConsumed()) {
            return;
        }
        if (e.isPopupTrigger()) {
            onPopupMenu(e);
            e.consume();
            return;
        }
        // Resetting the button, the pointer position and the side ends drag handling until the
        // next press.
        lastMouseButtonPressed = 0;
        lastActiveMousePosition = null;
        initialDragSide = DragSide.UNKNOWN;
        e.consume();
    }

    /**
     * Moves the export focus to the foot of the perpendicular from the current focus onto the
     * segment's line. With the focus at (100,50) and a horizontal line at y = 80, the new focus is
     * (100,80). The panel's axes are cloned, given the new origin and set back, and the "export"
     * focus point manager receives the same point.
     */
    protected void alignFocusPointToLine(LineSegment<ScreenPosition2D> lineSegment) {
        if (lineSegment == null) {
            return;
        }
        final ScreenPosition2D screenFocusPoint = imageSlice.computeScreenPosition(imageSlice.getFocusPoint());
        Line2D<ScreenPosition2D> line = new Line2D<ScreenPosition2D>(lineSegment.getPoint1(), lineSegment.getPoint2());
        Line2D orthoLine = line.getOrthogonalLine(screenFocusPoint);
        ScreenPosition2D newScreenFocusPoint = line.computeIntersection(orthoLine);
        VoxelPosition3D newVoxelFocusPoint = imageSlice.computeVoxelPosition(newScreenFocusPoint);
        VoxelResliceAxes resliceAxes = export.getExportPanel().getVoxelResliceAxes().clone();
        resliceAxes.setOrigin(newVoxelFocusPoint);

        ((MprImageWindow)export.getExportPanel().getImageSliceViewer()).getFocusPointManager("export").setFocusPoint(newVoxelFocusPoint);
        export.getExportPanel().setVoxelResliceAxes(resliceAxes);
    }

    private void onPopupMenu(MouseEvent e) {
        final JPopupMenu menu = new JPopupMenu();
        final MprExportAction mprExportAction = new MprExportAction(imageSlice.getMprImageWindow());
        menu.add(mprExportAction.getMenuItem());
        // The count test guards the show call, so an empty menu is never displayed.
        if (menu.getComponentCount() > 0) {
            menu.show(imageSlice, e.getX(), e.getY());
        }
    }

    public void onMouseWheelMoved(MouseWheelEvent e) {
        if (!isCurrent) {
            return;
        }
        // Each wheel notch changes the spacing by 0.1; three notches toward positive rotation add
        // 0.3. Any bounds are left to the setter.
        double amount = e.getWheelRotation() / 10.0;
        export.getParameters().setSpaceBetweenSlices(export.getParameters().getSpaceBetweenSlices() + amount);
        lastActiveMousePosition = new ScreenPosition2D(imageSlice, e);
        e.consume();
    }
    
    private void onMouseMoved(java.awt.event.MouseEvent e) {
        if (export == null) {
            return;
        }
        if (isCurrent) {
            final Cursor actorCursor = getActorCursor(e);
            // The cursor is set only when it differs, to avoid redundant cursor updates on every
            // move.
            if (imageSlice.getCursor() != actorCursor) {
                imageSlice.setCursor(actorCursor);
            }
        }
    }

   
 
    /**
     * Draws an arrow on the first export line that crosses a rectangle inset 20 pixels from the
     * slice edges, pointing toward the last line. A left double click on the arrow flips the
     * export direction. It uses the outer actor's `show` and `lines`, so it follows the outer
     * actor's last paint.
     */
    public class MprExportDirectionActor extends MprExportAbstractActor implements ISliceActor {
        /**
         * The screen polygon of the arrow drawn last, used for hit testing. Each paint resets it
         * to null, so it stays null when no arrow is drawn.
         */
        private Polygon actorBounds = null;
        private ImageSlice imageSlice;
        private Cursor mouseCursor = new Cursor(Cursor.W_RESIZE_CURSOR);
        private boolean isCurrent;
        
        
        public MprExportDirectionActor(MprFocusPointManager focusPointManager) {
			super(focusPointManager);
		}

		public void buildPopupMenu(JComponent menu, MouseEvent me) {
        }

        public void cleanMemory() {
        }

        public Cursor getActorCursor(MouseEvent mouseEvent) {
            return mouseCursor;
        }

        public MouseListener getMouseListener() {
            return new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    onMouseClicked(e);
                }
            };
        }

        public double getPaintPriority() {
        	return 1.0;
        }

        public MouseMotionListener getMouseMotionListener() {
            return null;
        }

        public double getScopePriority(MouseEvent e) {
        	// A hit inside the arrow returns 2.0, which is above the outer actor's highest value
        	// of 0.85, so the arrow wins where the two overlap.
        	if(export != null && export.getProgressModel() == null){
        		if(actorBounds == null){
        			return 0.0;
        		}
	        	else if(actorBounds.contains(e.getPoint())){
	        		return 2.0;
	        	}
	        	else{
	        		return 0.0;
	        	}
        	}
        	return 0.0;
        }

        public void paint(Graphics g) {
        	actorBounds = null;
            if (show && export != null && export.getParameters().getExportType() == MprExportType.PARALLEL) {
            	// At least three segments must be visible before an arrow is drawn.
            	if(lines.size() > 2){
                	final Line2D lastLine = lines.get(lines.size()-1).getLine();
            		for (LineSegment lineSegment : lines) {
            			final Graphics2D g2 = (Graphics2D) g.create();
	        			final Dimension size = imageSlice.getSize();
	            		// The 20-pixel inset keeps the arrow away from the slice border.
	            		final int distanceWithBorder = 20;
	            		final ScreenPosition2D screenTopRight = new ScreenPosition2D(size.width - 1 - distanceWithBorder, size.height - 1 - distanceWithBorder);
	            		final ScreenPosition2D screenBottomLeft = new ScreenPosition2D(distanceWithBorder, distanceWithBorder);
	            		final Rect2D<ScreenPosition2D> bounds = new Rect2D<ScreenPosition2D>(screenBottomLeft, screenTopRight);
 	        			final Line2D line = lineSegment.getLine(); 
	        			final List intersections = bounds.computeIntersections(line);
	        			if (intersections.size() == 2) {
		        			final Point3D point2 = (Point3D) intersections.get(1);
		        			final Line2D lastScreenLine = lastLine; 
		        			// The foot of the perpendicular from the arrow's anchor onto the last
		        			// line marks which side that line lies on.
		        			final Point3D intersectionWithLastLine = lastScreenLine.getOrthogonalLine(point2).computeIntersection(lastScreenLine);
		        			double rotationAngle = line.getSlopeInRadians();
		        			g2.rotate(rotationAngle, (int)point2.getX(), (int)point2.getY());
		        			g2.translate(point2.getX(), point2.getY());
		        			// The arrow's base lies on the local x axis, its shaft runs to y = 10,
		        			// its head widens to ±10, and its tip is at (0,20), so it points along
		        			// local +y.
		        			final Polygon arrow = new Polygon(new int[]{-5,-5,-10,0,10,5,5,-5}, new int[]{0,10,10,20,10,10,0,0}, 8);
		        			final AffineTransform arrowTransform = new AffineTransform();
		        			arrowTransform.rotate(rotationAngle, (int)point2.getX(), (int)point2.getY());
		        			arrowTransform.translate(point2.getX(), point2.getY());
		        			// (0,100) lies far along the arrow's axis, giving a test point well
		        			// past the tip.
		        			Point2D arrowDirection = arrowTransform.transform(new Point(0,100), null);
		        			// The sign of the line equation at a point shows which side of the
		        			// line the point is on. The arrow is turned by pi when its test point
		        			// and the last line fall on opposite sides.
		        			double arrowSignum = Math.signum(line.getA()*arrowDirection.getX() + line.getB()*arrowDirection.getY() - line.getD());
		        			double lastLineSignum = Math.signum(line.getA()*intersectionWithLastLine.getX() + line.getB()*intersectionWithLastLine.getY() - line.getD());
		        			if (arrowSignum != lastLineSignum) {
		        				g2.translate(- point2.getX(), - point2.getY());
		        				rotationAngle = rotationAngle + Math.PI;
		        				g2.rotate(Math.PI, (int)point2.getX(), (int)point2.getY());
			        			g2.translate(point2.getX(), point2.getY());
		        			}
		        			g2.setColor(color);
                        	if(isCurrent){
                        		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alphaSelected));
                        	}
                        	else{
                        		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alphaNotSelected));
                        	}
		        			g2.fillPolygon(arrow);
		        			// Translate, then rotate by the final angle, gives the same mapping as
		        			// the rotate-about-point and translate calls on `g2`, the pi turn
		        			// included, so the hit polygon matches the drawn arrow.
		        			actorBounds = new Polygon();
		        			AffineTransform transform = new AffineTransform(); 
		        			transform.translate((int)point2.getX(), (int)point2.getY());
		        			transform.rotate(rotationAngle);		        			
		        			for (int i = 0; i < arrow.npoints; i++) {
		                        Point2D transformedPoint = transform.transform(new Point(arrow.xpoints[i], arrow.ypoints[i]), null);
		        				actorBounds.addPoint((int)transformedPoint.getX(), (int)transformedPoint.getY());
				        	}
		      				// Only the first line that crosses the inset rectangle gets an arrow.
		      				break;
	        			}
            		}
            	}
            }
        }

        /**
         * Returns at once when the state is unchanged. Otherwise it shows or clears the
         * double-click hint and repaints.
         */
        public void setCurrent(boolean current) {
        	if(current == isCurrent){
        		return;
        	}
        	isCurrent = current;
            final ImageSliceViewer imageSliceViewer = imageSlice.getImageSliceViewer();
            if (imageSliceViewer != null) {
                if (current) {
                    imageSliceViewer.setInfoLine(Language.translate("Double click to change direction"));
                } else {
                    imageSliceViewer.setInfoLine(null);
                }
            }
            imageSlice.repaint();
        }

        public boolean isCurrent() {
            return isCurrent;
        }

        public void setImageSlice(ImageSlice imageSlice) {
            this.imageSlice = imageSlice;
        }
     
        public void onMouseClicked(MouseEvent e) {
        	// Matches the outer actor's double-click flip, for clicks on the arrow itself.
        	if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount()==2){
	        	export.getParameters().setDirection(-export.getParameters().getDirection());
	           	e.consume();
        	}
        }

		public KeyListener getKeyListener() {
			return null;
		}

		public Point getTooltipPosition(MouseEvent mouseEvent) {
			return mouseEvent.getPoint();
		}


    }

	public KeyListener getKeyListener() {
		return null;
	}


	/**
	 * Called on each press and release while dragging, so a drag lasts at most from one press to
	 * the next button event.
	 */
	protected void terminateDragging() {
		dragMode = false;
		draggedLineSegment = null;
		imageSlice.repaint();
	}
	
}
