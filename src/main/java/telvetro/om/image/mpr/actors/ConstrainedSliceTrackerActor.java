/*
 * Extends the slice tracker so that moving the tracked slice keeps its focus point on the line
 * where this view meets a constraint plane, and rotating it turns both the tracked and slave
 * slices about this view's normal by an angle measured in a plane orthogonal to that axis. Actors
 * joined through addLinkActor share the rotation lock state; while the lock is on, a press, drag
 * or release on one actor drives initRotation, rotateSlice and finalizeRotation on every linked
 * actor. The lock state is shown as a padlock icon drawn on each main line segment, and clicking
 * the icon toggles the lock. Painting clips a circle around each icon so the tracker line leaves a
 * gap for it.
 */
package telvetro.om.image.mpr.actors;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprFocusPointManager;
import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.util.ScreenPosition2D;

public class ConstrainedSliceTrackerActor extends SliceTrackerActor
{
    /**
     * Default shaft length, in screen pixels, of the orientation arrows drawn by
     * paintOrientationIndicators.
     */
    static final int DEFAULT_ARROW_SIZE = 14;
    /**
     * Side of the padlock body in pixels; it is also the click radius used by isNearLockIcon.
     */
    static final int LOCK_INDICATOR_SIZE = 10;
    static final int LOCK_INDICATOR_POSITION = 45;
    static final boolean DEFAULT_ROTATION_LOCK = true;

    MprImageWindowSlice   constrainPlane;
    int arrowSize = DEFAULT_ARROW_SIZE;

    /**
     * Stays null until updateRotationAxis runs, which happens through initRotation;
     * updateController skips its work while this is null.
     */
    VoxelPosition3D rotationAxis = null;
    /**
     * Built by updateRotationPlane with its Z axis along rotationAxis; getRotationAngleInDegrees
     * needs it to be set.
     */
    VoxelResliceAxes rotationPlane = null;
    OrientationWindow.OrientationController controller = null;
    /**
     * A set, so linking the same actor twice has no extra effect; links point one way only, so
     * each actor must be added to the other for a two-way link.
     */
    Set<ConstrainedSliceTrackerActor> linkedActors = new HashSet<ConstrainedSliceTrackerActor>();
    boolean rotationLock = DEFAULT_ROTATION_LOCK;
    /**
     * Distance value handed to LineSegment.getPoint to place the padlock along each main segment.
     */
    int lockPosition = LOCK_INDICATOR_POSITION;
    boolean displayLockIndicator = true;

    /**
     * The three constructors differ only in which focus source the superclass receives; each
     * stores the plane that constrains moves.
     */
    public ConstrainedSliceTrackerActor(MprImageWindowSlice imagePlane, MprImageWindowSlice constrainPlane,
                                        Color color, Color colorMipLines)
    {
        super(imagePlane, color, colorMipLines);
        this.constrainPlane = constrainPlane;
    }


    public ConstrainedSliceTrackerActor(MprImageWindowSlice imagePlane, MprImageWindowSlice constrainPlane, MprFocusPointManager focusPointManager, 
                                        Color color, Color colorMipLines)
    {
        super(imagePlane, focusPointManager, null, color, colorMipLines);
        this.constrainPlane = constrainPlane;
    }

    public ConstrainedSliceTrackerActor(MprImageWindowSlice imagePlane, MprImageWindowSlice constrainPlane, VoxelPosition3D focusPoint, 
                                        Color color, Color colorMipLines)
    {
        super(imagePlane, null, focusPoint, color, colorMipLines);
        this.constrainPlane = constrainPlane;
    }

    /**
     * Turns the mouse position into a rotation angle relative to the slope recorded at press time,
     * then keeps that angle continuous from one drag event to the next.
     */
    protected void onMouseDraggedForRotate(MouseEvent e)
    {
        double newSlope = getRotationAngleInDegrees(e);
        double angle = newSlope-startSlope;
        // previousAngle is reset to 0.0 by initRotation, so the first drag event is compared
        // against zero.
        if(previousAngle != null)
        {
            double delta = angle-previousAngle;
            // The step is first wrapped into -180..180; for example a previous angle of 350 and a
            // new one of 10 gives a step of -340, wrapped to 20.
            if(delta>180)
                delta -= 360;
            else if(delta < -180)
                delta += 360;
            // A step below -90 turns the angle by +180, and a step above 90 turns it by -180.
            // Example: previous 10, new -165, step -175, so the angle becomes 15. The change
            // allowed per event therefore stays within 90 degrees.
            if(Math.abs(delta+180) < Math.abs(delta))
            {
                angle += 180; 
            } else if(Math.abs(delta-180) < Math.abs(delta))
            {
                angle -= 180;
            }
        }
        
        // The same absolute angle goes to every linked actor, and each one turns its own start
        // axes about its own axis.
        rotateSlice(angle);
        if(rotationLock)
        {
            Iterator<ConstrainedSliceTrackerActor> it = linkedActors.iterator();
            ConstrainedSliceTrackerActor linkedActor;
            while(it.hasNext())
            {
                linkedActor = it.next();
                linkedActor.rotateSlice(angle);
            }
        }

        // The controller is refreshed only after every slice has been rotated, so it reads the
        // final axes of the tracked slice.
        this.updateController();
        imageSlice.setCursor(MprCursor.getRotateCursor(getCurrentOrientationLineAngle(e), e));
    }


    /**
     * Rotates the tracked slice around the rotation axis, together with its slave slice.
     * 
     * @param angle The angle of rotation in degrees.
     */
    public void rotateSlice(double angle)
    {
        //rotate image slice
        rotatedAxes = startAxes.rotateInDegrees( rotationAxis, angle );
        // rotatedAxes is always rebuilt from startAxes using the full angle since the drag began,
        // so each event replaces the previous rotation instead of adding to it. previousAngle
        // stores that total for the continuity check in onMouseDraggedForRotate.
        previousAngle = angle;

        imageToTrack.setVoxelResliceAxes(rotatedAxes, true);

        //rotate orthogonal slice
        rotateSlaveSlice(angle);
    }

    /**
     * 
     * Rotates the slave slice around the rotation axis, about the focus point.
     * 
     * @param angle The angle of rotation in degrees.
     */
    protected void rotateSlaveSlice(double angle)
    {
        // There is nothing to do when no slave slice is attached.
        if( slaveSlice != null )
        {
            VoxelPosition3D pointToRotate = startSlaveOrigin;
            // The slave start origin is moved so the focus point becomes the origin, rotated about
            // rotationAxis, then moved back, so it turns around the focus point and not around the
            // volume origin.
            VoxelPosition3D newSlaveFocusPoint = VoxelPosition3D.class.cast( VoxelPosition3D.class.cast( pointToRotate.minus( imageSlice.getFocusPoint() ) ).
                    rotateInDegrees( rotationAxis, angle ) ).plus( imageSlice.getFocusPoint() );
            
            // The start axes are cloned before rotating, so startSlaveAxes stays unchanged for
            // later drag events.
            VoxelResliceAxes rotatedSlaveAxes = 
              VoxelResliceAxes.class.cast( startSlaveAxes.clone() ).rotateInDegrees( rotationAxis, angle ).getNormalized();
            rotatedSlaveAxes.setOrigin( newSlaveFocusPoint );

            // The slave slice's "export" focus point manager is set to the new origin too, so its
            // window reports the same point as the rotated axes.
            slaveSlice.setVoxelResliceAxes( rotatedSlaveAxes, false ); 
            ((MprImageWindow) slaveSlice.getImageSliceViewer()).getFocusPointManager( "export" ).setFocusPoint( newSlaveFocusPoint );
        }
    }

    /**
     * Hands the controller an axis frame: the rotation axis, its cross product with the tracked
     * slice normal, and that normal.
     */
    public void updateController()
    {
        if(controller != null && rotationAxis != null)
        {
            VoxelPosition3D sliceZ = imageToTrack.getVoxelResliceAxes().getZAxe();
            controller.setAxis(rotationAxis,
                    rotationAxis.crossProduct(sliceZ),
                    sliceZ);
        }

    }

    /**
     * A press within LOCK_INDICATOR_SIZE pixels of a padlock toggles the lock for this actor and
     * all linked actors. The event is consumed so no drag starts from it.
     */
    protected void onMousePressed(MouseEvent e)
    {
        if(displayLockIndicator && isNearLockIcon(e))
        {
            boolean newLockState = !rotationLock;
            setRotationLock(newLockState, true);
            e.consume();
        } else
        {
            super.onMousePressed(e);
            // Linked actors start their rotation from the same mouse event. Each measures its own
            // start slope, so later drags can use absolute angles.
            if(rotationLock)
            {
                Iterator<ConstrainedSliceTrackerActor> it = linkedActors.iterator();
                ConstrainedSliceTrackerActor linkedActor;
                while(it.hasNext())
                {
                    linkedActor = it.next();
                    linkedActor.initRotation(e);
                }
            }
        }


    }

    protected void initRotation(MouseEvent e)
    {
        super.initRotation(e);
        // The axis and rotation plane must be rebuilt before the slope is measured, since
        // getRotationAngleInDegrees projects points into rotationPlane.
        updateRotationAxis();
        if( e != null )
        {
            startSlope = getRotationAngleInDegrees(e);
        }
        else
        {
            // With no mouse event, as when a linked actor is set up without one, the start slope
            // is taken from the slope in space of the current tracker line.
            startSlope = imageSlice.computeSpaceLine(line).getSlopeInDegrees();
        }

        this.previousAngle  = 0.0;
    }

    /**
     * Maps the mouse position and the focus point from screen to voxel, then into rotationPlane
     * coordinates. It returns the slope, in degrees, of the line from the focus point to the
     * mouse, so the angle is measured about the rotation axis whatever the view's orientation.
     */
    public double getRotationAngleInDegrees(MouseEvent e)
    {
        double angle = 0;

        // position in screen plane.
        ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
        //position in voxel plane
        VoxelPosition3D voxelPosition = this.imageSlice.computeVoxelPosition(screenPosition);
        VoxelPosition3D focusVoxelPosition = focusPointManager.getFocusPoint();
        // position in space plane
        SpacePosition3D spacePosition = rotationPlane.computeSpacePosition3D(voxelPosition);
        SpacePosition3D focusSpacePosition = rotationPlane.computeSpacePosition3D(focusVoxelPosition);

        Line2D<SpacePosition3D> line = new Line2D<SpacePosition3D>(focusSpacePosition, spacePosition);

        angle = line.getSlopeInDegrees();
        return angle;
    }

    /**
     * This routine creates a plane that is orthogonal to the rotation axis. 
     * This space will be used to compute the rotation angle.
     * 
     * The current algorithm tries to find the main direction of the rotation axis and select the most orthogonal squared voxels plane.
     * 
     * 
     */
    public void updateRotationPlane()
    {
       // Builds a frame whose Z axis is the normalized rotation axis; the rest of the method picks
       // an X axis orthogonal to it.
       rotationPlane = new VoxelResliceAxes();
       rotationPlane.setZAxe( rotationAxis.getNormalized() );

        VoxelPosition3D xaxis = new VoxelPosition3D(1.0,0.0,0.0);
        VoxelPosition3D yaxis = new VoxelPosition3D(0.0,1.0,0.0);
        VoxelPosition3D zaxis = new VoxelPosition3D(0.0,0.0,1.0);

        // Angles are folded into 0..90, so an axis and its negation pick the same branch.
        double angleX = Math.abs(rotationAxis.computeAngleInDegree(xaxis));
        double angleY = Math.abs(rotationAxis.computeAngleInDegree(yaxis));
        double angleZ = Math.abs(rotationAxis.computeAngleInDegree(zaxis));
        angleX = angleX>90 ? 180-angleX : angleX;
        angleY = angleY>90 ? 180-angleY : angleY;
        angleZ = angleZ>90 ? 180-angleZ : angleZ;

        VoxelPosition3D rotXAxis;
        // The base axis at the smallest angle to the rotation axis is the one whose component is
        // solved for. That component is the largest in magnitude, so the division below uses the
        // largest divisor. Ties fall to the later branches.
        if(angleX < angleY)
        {
            if(angleX < angleZ)
            {
                // fix x
                rotXAxis = yaxis;
                // Starting from the unit Y axis, X is set to -(ay*1 + az*0)/ax so that the dot
                // product with the rotation axis is zero. For axis (1,0,0) this gives X = 0,
                // leaving (0,1,0).
                rotXAxis.setX(-(rotationAxis.getY()*rotXAxis.getY()+rotationAxis.getZ()*rotXAxis.getZ()) / rotationAxis.getX());
            } else
            {
                // fix z
                rotXAxis = xaxis;
                rotXAxis.setZ(-(rotationAxis.getX()*rotXAxis.getX()+rotationAxis.getY()*rotXAxis.getY()) / rotationAxis.getZ());
            }
        } else
        {
            if(angleY < angleZ)
            {
                // fix y
                rotXAxis = xaxis;
                rotXAxis.setY(-(rotationAxis.getX()*rotXAxis.getX()+rotationAxis.getZ()*rotXAxis.getZ()) / rotationAxis.getY());
            } else
            {
                // fix z
                rotXAxis = xaxis;
                // Example: for axis (0,0,1) both X and Y are at 90 degrees and Z is at 0, so this
                // branch runs. Z becomes -(0*1 + 0*0)/1 = 0, which gives X axis (1,0,0).
                rotXAxis.setZ(-(rotationAxis.getX()*rotXAxis.getX()+rotationAxis.getY()*rotXAxis.getY()) / rotationAxis.getZ());
            }
        }

        // The solved vector has one component changed from 1, so it is normalized before it
        // becomes the plane's X axis.
        rotXAxis = rotXAxis.getNormalized();

        rotationPlane.setXAxe( rotXAxis );
        // Y is computed as axis × X, which yields a right-handed frame; for axis (1,0,0) and X
        // (0,1,0) it is (0,0,1).
        rotationPlane.setYAxe( rotationAxis.crossProduct( rotationPlane.getXAxe() ) );
    }

    /**
     * When moving or rotating the rotation axis is recomputed.
     * 
     * If the angle between the axis and the current normal to the visible plane is obtuse (> 90),
     * the axis is reverted to correspond to the normal to the visible plane. It allows to recognize 
     * the axis once the visible plane has been rotate of +/- 90 degrees.
     * 
     */
    public void updateRotationAxis()
    {
        // The axis is this view's normal, normalized. Of that normal and its negation, the one at
        // the smaller angle to the view's Z axis is kept.
        rotationAxis = imageSlice.getVoxelResliceAxes().getZAxe();
        rotationAxis = rotationAxis.getNormalized();
        double angle1 = rotationAxis.computeAngleInDegree( imageSlice.getVoxelResliceAxes().getZAxe() );
        VoxelPosition3D revertedAxis = rotationAxis.multiply( -1 );
        double angle2 = revertedAxis.computeAngleInDegree( imageSlice.getVoxelResliceAxes().getZAxe() );

        if ( angle2 < angle1 )
        {
            rotationAxis = revertedAxis;
        }
        // Rebuilt every time, since rotationPlane depends on the axis just chosen.
        updateRotationPlane();
    }

    /**
     * Storing the controller sends it the current axes at once; the return value allows calls to
     * be chained.
     */
    public SliceTrackerActor setController(OrientationWindow.OrientationController orientationController)
    {
        this.controller = orientationController;
        updateController();
        return this;
    }

    /**
     * Draws one arrow at the midpoint of each main line segment, pointing along the tracked slice
     * normal as it appears on screen. Nothing is drawn during a drag.
     */
    protected void paintOrientationIndicators(Graphics g)
    {
        if(mainLineSegments != null && !isDragging())
        {
            Iterator<LineSegment<ScreenPosition2D>> iter = mainLineSegments.iterator();
            LineSegment<ScreenPosition2D> seg;
            List<ScreenPosition2D> arrowPositions = new ArrayList<ScreenPosition2D>();
            while(iter.hasNext())
            {
                seg = iter.next();
                ScreenPosition2D arrowPoint = seg.getMiddlePoint();
                arrowPositions.add(arrowPoint);

            }

            // A zero-length vector means the normal projects to a single point on screen, so no
            // arrows are drawn.
            ScreenPosition2D screenDirectionVector = getNormalVector();
            if(screenDirectionVector.getLength() != 0)
            {
                for(ScreenPosition2D arrowPos : arrowPositions)
                {
                    // The arrow ends at the midpoint and its tail sits arrowSize pixels back along
                    // the normal; with the default of 14 the shaft is 14 pixels long.
                    ScreenPosition2D start = new ScreenPosition2D(arrowPos.getX()-arrowSize*screenDirectionVector.getX(), 
                            arrowPos.getY()-arrowSize*screenDirectionVector.getY());
                    paintArrow((Graphics2D) g,  start, arrowPos);
                }
            }
        }
    }

    /**
     * Projects the direction of the tracked slice normal to screen space. It maps both the normal
     * and the voxel origin to the screen and subtracts, which gives a direction instead of a
     * position.
     */
    protected ScreenPosition2D getNormalVector()
    {
        VoxelPosition3D voxelDirection = imageToTrack.getVoxelResliceAxes().getZAxe();
        ScreenPosition2D screenDirection = imageSlice.computeScreenPosition(voxelDirection);
        ScreenPosition2D screenOrigin = imageSlice.computeScreenPosition(new VoxelPosition3D(0.0,0.0,0.0));
        ScreenPosition2D screenDirectionVector = new ScreenPosition2D(screenDirection.getX()-screenOrigin.getX(), 
                screenDirection.getY()-screenOrigin.getY());
        // A zero-length vector is returned unnormalized; callers check its length before using it.
        if(screenDirectionVector.getLength() != 0)
            screenDirectionVector = screenDirectionVector.getNormalized();
        return screenDirectionVector;
    }


    protected void paintArrow(Graphics2D g, ScreenPosition2D start, ScreenPosition2D end)
    {
        g.setColor(color);
        g.setStroke(new BasicStroke(lineWidth));
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));

        g.drawLine((int)start.getX(), (int)start.getY(), (int)end.getX(), (int)end.getY());
        // Both barb vectors start as end-to-start, pointing back along the shaft, and are turned
        // by +40 and -40 degrees.
        ScreenPosition2D vector1 = new ScreenPosition2D(start.getX()-end.getX(), start.getY()-end.getY());
        ScreenPosition2D vector2 = new ScreenPosition2D(start.getX()-end.getX(), start.getY()-end.getY());
        // Barbs are half the shaft length; a 14-pixel shaft gives 7-pixel barbs. This local value
        // shadows the arrowSize field.
        int arrowSize = (int) (vector1.getLength()*0.5);
        vector1 = vector1.rotateInDegrees(40);
        vector1 = vector1.getNormalized();
        vector2 = vector2.rotateInDegrees(-40);
        vector2 = vector2.getNormalized();
        g.drawLine((int)end.getX(), (int)end.getY(), (int)(end.getX()+arrowSize*vector1.getX()), (int)(end.getY()+arrowSize*vector1.getY()));
        g.drawLine((int)end.getX(), (int)end.getY(), (int)(end.getX()+arrowSize*vector2.getX()), (int)(end.getY()+arrowSize*vector2.getY()));
    }


    /**
     * Moves the tracked slice so that it passes through the mouse position with its on-screen
     * slope unchanged. Its new focus is where it crosses the constraint plane, so the focus point
     * can only slide along that intersection line.
     */
    protected void onMouseDraggedForMove( MouseEvent e )
    {
        //first we need to compute the new focus point, if only this imageWindow would
        //be moved
        Line2D<SpacePosition2D> constrainLine =
            imageSlice.getVoxelResliceAxes().computeIntersection( constrainPlane.getVoxelResliceAxes() );
        Line2D<SpacePosition2D> imageToTrackLine =
            imageSlice.getVoxelResliceAxes().computeIntersection( imageToTrack.getVoxelResliceAxes() );
        ScreenPosition2D screenPosition = new ScreenPosition2D( imageSlice, e );
        SpacePosition2D spacePosition = imageSlice.computeSpacePosition( screenPosition );


        // A line through the mouse with the tracked slice's current slope stands for the tracked
        // plane after it has moved.
        Line2D<SpacePosition2D> newImageToTrackLine = 
            new Line2D<SpacePosition2D>( spacePosition, imageToTrackLine.getSlopeInRadians() );
        // Crossing it with the constraint line yields the new focus in this view's 2D space
        // coordinates.
        SpacePosition2D spaceFocusPosition = newImageToTrackLine.computeIntersection( constrainLine );

        VoxelPosition3D newOrigin = imageSlice.computeVoxelPosition( spaceFocusPosition );

        MprImageWindow mprIW = imageToTrack.getMprImageWindow();
        mprIW.setAndAjustFocusPoint(newOrigin, true);
        mprIW.onUserNavigated("onMouseDraggedForMove");

        if( slaveSlice != null )
        {
            // The slave focus is its start origin shifted by the tracked origin's move since the
            // press (newOrigin minus the start origin), so the slave moves along with it.
            VoxelPosition3D offset = VoxelPosition3D.class.cast( startSlaveOrigin.plus( newOrigin ) ).minus( startAxes.getOrigin() );
            slaveSlice.getFocusPointManager().setFocusPoint( offset );
            slaveSlice.setFocusPoint( offset, false );
        }
    }

    /**
     * Adds a one-way link; lock changes and rotations on this actor reach linkedActor, but not the
     * other way round unless it is linked back.
     */
    public void addLinkActor(ConstrainedSliceTrackerActor linkedActor)
    {
        linkedActors.add(linkedActor);
    }

    /**
     * Linked actors are updated with propagate false, so two actors linked to each other do not
     * call each other without end.
     */
    public void setRotationLock(boolean rotationLock, boolean propagate)
    {
        this.rotationLock = rotationLock;
        if(propagate)
        {
            Iterator<ConstrainedSliceTrackerActor> it = linkedActors.iterator();
            ConstrainedSliceTrackerActor linkedActor;
            while(it.hasNext())
            {
                linkedActor = it.next();
                linkedActor.setRotationLock(rotationLock, false);
            }
        }
    }

    /**
     * Sets only this actor's lock and leaves linked actors unchanged.
     */
    public void setRotationLock(boolean rotationLock)
    {
        setRotationLock(rotationLock, false);
    }

    /**
     * While the lock is on, linked actors finish their rotation when this actor's drag ends,
     * matching the start in onMousePressed.
     */
    protected void onMouseReleased(MouseEvent e)
    {
        super.onMouseReleased(e);
        if(rotationLock)
        {
            Iterator<ConstrainedSliceTrackerActor> it = linkedActors.iterator();
            ConstrainedSliceTrackerActor linkedActor;
            while(it.hasNext())
            {
                linkedActor = it.next();
                linkedActor.finalizeRotation();
            }
        }

    }

    /**
     * The padlocks are painted after the superclass content, so they appear on top of it.
     */
    protected void paintActor(Graphics g)
    {
        super.paintActor(g);
        if(displayLockIndicator)
            paintLockIndicators((Graphics2D) g);
    }

    /**
     * Draws a padlock at each lock position: a filled square with a half-circle shackle above it.
     * Nothing is drawn during a drag, or when the normal projects to zero length.
     */
    protected void paintLockIndicators(Graphics2D g)
    {
        if(mainLineSegments != null && !isDragging())
        {
            ScreenPosition2D[] lockPositions = getLockIndicatorPositions();

            int size = LOCK_INDICATOR_SIZE;
            // The shackle is 8 pixels wide ((int)(10*0.8)), so it sits inside the 10-pixel body.
            int arcSize = (int) (size*0.8);
            int openHeight = 4;

            int i=0;
            ScreenPosition2D normalVector = getNormalVector();
            if(normalVector.getLength() != 0)
            {
                for(ScreenPosition2D center : lockPositions)
                {
                    Shape rect = new Rectangle2D.Double(center.getX()-size/2, center.getY()-size/2, size, size);
                    Shape arc;
                    Shape line = null;
                    if(rotationLock)
                    {
                        // When locked, the arc's top half rests directly on the body's top edge.
                        arc = new Arc2D.Double(center.getX()-arcSize/2, center.getY()-size/2-arcSize/2, arcSize, arcSize, 0, 180, Arc2D.OPEN);
                    } else
                    {
                        // When unlocked, the arc is raised by openHeight (4 pixels), and a
                        // vertical line on its right joins it to the body, so the shackle looks
                        // open.
                        arc = new Arc2D.Double(center.getX()-arcSize/2, center.getY()-size/2-arcSize/2-openHeight, arcSize, arcSize, 0, 180, Arc2D.OPEN);
                        line = new java.awt.geom.Line2D.Double(center.getX()+arcSize/2, center.getY()-size/2-openHeight, center.getX()+arcSize/2, center.getY()-size/2);
                    }

                    double angle = -(normalVector.computeAngleInRadian(new ScreenPosition2D(0.0, 1.0))); 
                    angle = 0;
                    AffineTransform rotation = AffineTransform.getRotateInstance(angle, center.getX(), center.getY());
                    rect = rotation.createTransformedShape(rect);
                    arc = rotation.createTransformedShape(arc);
                    line = rotation.createTransformedShape(line);
                    g.setStroke(new BasicStroke(lineWidth));
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setColor(color);

                    g.fill(rect);
                    g.draw(arc);
                    if(!rotationLock)
                        g.draw(line);
                    i++;
                }
            }
        }
    }

    /**
     * Over a padlock the default cursor is shown; elsewhere the superclass picks it.
     */
    public Cursor getActorCursor(MouseEvent e)
    {
        Cursor cursor;
        boolean nearLockIcon = isNearLockIcon(e);
        if(nearLockIcon)
        {
            cursor = Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );
        } else
        {
            cursor = super.getActorCursor(e);
        }
        return cursor;
    }

    /**
     * A padlock counts as hit when the mouse is closer than LOCK_INDICATOR_SIZE (10 pixels) to its
     * centre.
     */
    protected boolean isNearLockIcon(MouseEvent e)
    {
        ScreenPosition2D[] lockIndicatorPositions = getLockIndicatorPositions();
        ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
        boolean nearLockIcon = false;
        for(ScreenPosition2D pos : lockIndicatorPositions)
        {
            if(pos.distance(screenPosition) < LOCK_INDICATOR_SIZE)
            {
                nearLockIcon = true;
                break;
            }
        }
        return nearLockIcon;
    }

    /**
     * Finds one point per main segment at lockPosition along it, and keeps only points inside the
     * view's width and height. Without segments it returns an empty array, so callers can loop
     * over the result without a null check.
     */
    protected ScreenPosition2D[] getLockIndicatorPositions()
    {
        ScreenPosition2D[] positions;
        if( mainLineSegments != null)
        {
            ArrayList<ScreenPosition2D>positionList = new ArrayList<ScreenPosition2D>();
            for(LineSegment<ScreenPosition2D> seg : mainLineSegments)
            {
                ScreenPosition2D pos = seg.getPoint(lockPosition, false);
                if(pos != null && pos.isWithinBounds(0, this.imageSlice.getWidth(), 0, this.imageSlice.getHeight(), -1000, 1000))
                {
                    positionList.add(pos);
                }
            }
            positions = new ScreenPosition2D[positionList.size()];
            positions = positionList.toArray(positions);
        } else
        {
            positions = new ScreenPosition2D[0];
        }
        return positions;
    }

    /**
     * Outside a drag, a circle 30 pixels across is cut from the clip around each padlock, so the
     * tracker line leaves a gap there.
     */
    @Override
    protected List<LineSegment<ScreenPosition2D>> paintLine(Graphics g, Line2D<ScreenPosition2D> line, SpacePosition3D origin)
    {
        if(!isDragging() && displayLockIndicator)
        {
            Area clip = new Area( new Rectangle2D.Float(0, 0, 
                    imageSlice.getWidth(),
                    imageSlice.getHeight()));
            int size = 30;
            ScreenPosition2D[] lockIndicatorPositions = getLockIndicatorPositions();
            for(ScreenPosition2D pos : lockIndicatorPositions)
            {
                clip.subtract(new Area(new Ellipse2D.Double(pos.getX()-size/2, pos.getY()-size/2, size, size)));
            }

            g.setClip(clip);

        }
        List<LineSegment<ScreenPosition2D>> ret = super.paintLine(g, line, origin);
        // Setting the clip to null removes every clip on g, including any set before this call.
        g.setClip(null);
        return ret;
    }

    public boolean isRotationLockSet()
    {
        return rotationLock;
    }

    public boolean isLockIndicatorDisplayed()
    {
        return displayLockIndicator;
    }

    public void setLockIndicatorDisplayed(boolean display)
    {
        displayLockIndicator = display;
    }
}
