/*
 * Draws the lines where the current curved export's reslice planes cut an MPR slice, and lets the
 * user edit the export with the mouse. It listens to the export manager for start, end and
 * parameter-change events, which set the export shown and refresh the slice. Each paint rebuilds
 * the list of screen segments and the first and last segments. The grab test, the press and drag
 * handlers, and the inner direction actor all read that state, so they act on the last painted
 * frame. A drag near the first or last line sets the sign of the direction from the cursor's side
 * of the reference plane. The mouse wheel changes slice spacing, and the inner actor draws an
 * arrow that a double click flips.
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
import lorratec.om.image.export.MprExportType;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.Plane;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.Rect2D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprFocusPointManager;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.export.events.MprExportEndEvent;
import telvetro.om.image.mpr.export.events.MprExportParamChangedEvent;
import telvetro.om.image.mpr.export.events.MprExportStartEvent;
import telvetro.om.image.mpr.util.ScreenPosition2D;

public class MprExportCurvedActor extends MprExportAbstractActor implements ISliceActor, IEventListener, ISliceActorWithWheelListener
{

   /**
    * True from an export's start until its end; the inner direction actor reads this flag too.
    */
   private boolean show = false;
   private Cursor mouseCursor = new Cursor(Cursor.N_RESIZE_CURSOR);

   /**
    * Screen segments from the last paint, in axes order; the inner direction actor reads them too.
    */
   private java.util.List<LineSegment> lines = new ArrayList<LineSegment>();
   private MouseMotionAdapter mouseMotionAdapter;
   private MouseAdapter mouseAdapter;
   private boolean isCurrent;
   private int lastMouseButtonPressed;
   private ScreenPosition2D lastActiveMousePosition = null;
   private MprExportDirectionActor directionActor = null;
   /**
    * Segments for the first and last axes of the export's list, or null when that axes does not
    * cut this slice.
    */
   private LineSegment firstLineSegment;
   private LineSegment lastLineSegment;
   /**
    * Direction at the last button-1 press, signed by the side of the reference plane where the
    * press fell; drags multiply it by the current side's sign.
    */
   private double initialDirection;


   public MprExportCurvedActor(MprExportManager manager, MprFocusPointManager focusPointManager)
   {
      super(focusPointManager);
      // Shares the export set in onNewExport and is added to the slice in setImageSlice.
      directionActor = new MprExportDirectionActor(focusPointManager);
      manager.addEventListener(this);
   }

   @Override
   public void cleanMemory()
   {
   }


   public Cursor getActorCursor(MouseEvent e)
   {
      return mouseCursor;
   }




   @Override
   public MouseListener getMouseListener()
   {
      return mouseAdapter;
   }



   @Override
   public MouseMotionListener getMouseMotionListener()
   {
      return mouseMotionAdapter;
   }



   @Override
   public double getPaintPriority()
   {
      return 1.0;
   }

   @Override
   public double getScopePriority(MouseEvent e)
   {
      // Grabbing is offered only for a shown curved export that has no progress model.
      if (export != null && show && export.getParameters().getExportType() == MprExportType.CURVED && export.getProgressModel() == null) {
         // only the first and last lines can be grabbed
         ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
         LineSegment closestLineSegment = findClosestExtremity(screenPosition, HANDLE_DISTANCE);
         // Recorded even when no segment is near, so paint can highlight the nearer extremity.
         lastActiveMousePosition = screenPosition;
         if (closestLineSegment != null) {
            // This is below the 2.0 that the direction arrow returns inside its polygon.
            return 0.5;
         }
      }
      return 0.0;
   }

   private LineSegment findClosestExtremity(ScreenPosition2D screenPosition, double maxDistance)
   {
      List<LineSegment<ScreenPosition2D>> extremitiesSegments = new ArrayList<LineSegment<ScreenPosition2D>>();
      if (firstLineSegment != null) {
         extremitiesSegments.add(firstLineSegment);
      }
      if (lastLineSegment != null) {
         extremitiesSegments.add(lastLineSegment);
      }
      // Both segments must exist; with a single axes only the first is set, so nothing can be
      // grabbed.
      if (extremitiesSegments.size() == 2) {
         return findClosestLineSegment(extremitiesSegments, screenPosition, maxDistance);
      } else {
         return null;
      }
   }

   public void paint(Graphics g)
   {
      if (show && export!=null && export.getParameters().getExportType() == MprExportType.CURVED) {

         Graphics2D g2 = (Graphics2D) g.create();

         java.util.List voxelResliceAxes = export.getVoxelResliceAxes();

         // Rebuilt on each paint, so the handlers and the direction actor always read the latest
         // frame.
         lines.clear();

         g2.clip(computeClip(g2, imageSlice.getFocusPointManager()));

         int count = 0;
         firstLineSegment = null;
         lastLineSegment = null;
         for (Iterator iter = voxelResliceAxes.iterator(); iter.hasNext();) {
            VoxelResliceAxes axes = (VoxelResliceAxes) iter.next();
            Line2D line2D = imageSlice.getVoxelResliceAxes().computeIntersection(axes);
            if (line2D != null)
            {
               Line2D screenLine = imageSlice.computeScreenLine(line2D);
               // The axes whose index equals the progress value gets the progress color. count
               // advances even for axes that miss the slice, so indexes match the export list:
               // with five axes and value 2, the third is highlighted.
               boolean selected = export.getProgressModel() != null && export.getProgressModel().getValue() == count;
               if (selected)
               {
                  g2.setColor(colorProgress);
               } else {
                  g2.setColor(color);
               }
               LineSegment line = paintLine(g2, screenLine, selected);
               if (line != null) {
                  lines.add(line);
               }
               // paintLine may return null, which is stored here; findClosestExtremity then has
               // fewer than two segments.
               if (count == 0) {
                  firstLineSegment = line;
               } else if (count == voxelResliceAxes.size() - 1) {
                  lastLineSegment = line;
               }
            }
            count++;
         }

         if (isCurrent && lastActiveMousePosition != null)
         {
            g2.setStroke(strokeSelected);
            g2.setColor(color);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alphaSelected));

            // An unbounded distance means the nearer of the two extremities is highlighted however
            // far away the cursor is.
            LineSegment closestLineSegment = findClosestExtremity(lastActiveMousePosition, Integer.MAX_VALUE);
            if (closestLineSegment!=null) {
               closestLineSegment.drawLine(g2);
            }
         }
      }
   }














   @Override
   public void setCurrent(boolean current)
   {
      // Only a real change repaints and swaps the hint in the viewer's info line.
      if (isCurrent != current) {
         isCurrent = current;
         imageSlice.repaint();
         ImageSliceViewer imageSliceViewer = imageSlice.getImageSliceViewer();
         if (imageSliceViewer != null) {
            if (current)
            {
               imageSliceViewer.setInfoLine(Language.translate("Drag to change scope. Use mouse wheel to change spacing."));
            } else {
               imageSliceViewer.setInfoLine(null);
            }
         }
      }
   }

   @Override
   public boolean isCurrent()
   {
      return isCurrent;
   }

   @Override
   public void setImageSlice(ImageSlice imageSlice)
   {
      this.imageSlice = (MprImageWindowSlice) imageSlice;
      // The direction actor joins the same slice, so its arrow paints and receives clicks next to
      // this actor.
      imageSlice.getActorsList().addImageSliceActor(directionActor);
      mouseMotionAdapter = new MouseMotionAdapter(){

         @Override
         public void mouseDragged(MouseEvent e)
         {
            onMouseDragged(e);
         }

         public void mouseMoved(MouseEvent e) {
            if (isCurrent)
            {
               lastActiveMousePosition = new ScreenPosition2D(MprExportCurvedActor.this.imageSlice, e);
            }
         }
      };

      mouseAdapter = new MouseAdapter()
      {
         @Override
         public void mousePressed(MouseEvent e)
         {
            // Press and release act only while this actor is current; drags are filtered in
            // onMouseDragged.
            if (isCurrent) {
               onMousePressed(e);
            }
         }

         @Override
         public void mouseReleased(MouseEvent e)
         {
            if (isCurrent) {
               onMouseReleased(e);
            }
         }

      };
   }

   public void eventReceived(Event event)
   {
      if (event instanceof MprExportStartEvent) {
         MprExportStartEvent evt = (MprExportStartEvent) event;
         onNewExport(evt.getExport());
      } else if (event instanceof MprExportEndEvent) {
         MprExportEndEvent evt = (MprExportEndEvent) event;
         // End events for a different export are ignored.
         if (evt.getExport() == export) {
            onEndExport();
         }
      } else if (event instanceof MprExportParamChangedEvent) {
         onParametersChanged();
      }
   }



   private void onParametersChanged()
   {
      imageSlice.refresh();
   }

   private void onEndExport()
   {
      if (export != null) {
         // Detaches from the old export; clearing show also hides the arrow, which reads the same
         // flag.
         export.getEventProducer().removeEventListener(this);
      }
      export = null;
      show = false;
      imageSlice.refresh();
   }

   private void onNewExport(MprExport export)
   {
      // A start event for the export already shown does nothing; a different one first ends the
      // previous export so its listener is removed.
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


   public void buildPopupMenu(JComponent menu, MouseEvent me)
   {
   }

   protected void onMouseDragged(MouseEvent e)
   {
      if (e.isConsumed()) {
         return;
      }

      // Acts only on drags that began with button 1 over painted lines; the button is recorded on
      // press and reset on release.
      if (lastMouseButtonPressed == MouseEvent.BUTTON1) {
         if (isCurrent && !lines.isEmpty()) {
            ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
            VoxelPosition3D voxelPosition = imageSlice.computeVoxelPosition(screenPosition);
            // The sign of the cursor's z in reference-panel space picks the side. With
            // initialDirection -2, a drag on the negative side sets 2 and on the positive side
            // sets -2; a z of zero leaves the direction unchanged.
            double z = export.getRefPanel().computeSpacePosition3D(voxelPosition).getZ();
            double zSpacing = export.getRefPanel().getPixelSpacing().getZ();
            double distanceToCenter = z * zSpacing;
            if (distanceToCenter != 0) {
               export.getParameters().setDirection(Math.signum(distanceToCenter)*initialDirection);
            }
            lastActiveMousePosition = screenPosition;
            e.consume();
         }
      }
   }

   private void onMousePressed(MouseEvent e)
   {
      if (e.isConsumed()) {
         return;
      }
      if (!lines.isEmpty()) {
         lastMouseButtonPressed = e.getButton();
         if (e.isPopupTrigger()) {
            onPopupMenu(e);
            e.consume();
         } else {
            if (e.getButton() == MouseEvent.BUTTON1) {

               ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
               VoxelPosition3D voxelPosition = imageSlice.computeVoxelPosition(screenPosition);
               VoxelResliceAxes resliceAxes = export.getRefPanel().getVoxelResliceAxes();
               Plane<VoxelPosition3D> slicePlane = new Plane<VoxelPosition3D>(resliceAxes.getZAxe(), resliceAxes.getOrigin());
               double distanceToCenter = slicePlane.computeDistanceToPoint(voxelPosition);
               // Direction as seen from the press side, using 1 when the press lies on the plane:
               // direction 2 pressed at distance -3 gives -2.
               initialDirection = export.getParameters().getDirection() * (distanceToCenter != 0 ? Math.signum(distanceToCenter) : 1);

               // initialDirection was computed before this flip, so a drag in the same press sets
               // the direction from the pre-flip value.
               if (e.getClickCount() == 2) {
                  export.getParameters().setDirection(-export.getParameters().getDirection());
               }

               lastActiveMousePosition = screenPosition;
               e.consume();
            }
         }
      }
   }


   private void onMouseReleased(MouseEvent e)
   {
      if (e.isConsumed()) {
         return;
      }
      // Swing reports the popup trigger on press or on release depending on the platform, so both
      // are checked.
      if (e.isPopupTrigger()) {
         onPopupMenu(e);
         e.consume();
      } else {

         // Clearing the button and position stops drags and removes the extremity highlight until
         // the next press or move.
         lastMouseButtonPressed = 0;
         lastActiveMousePosition = null;
         e.consume();
      }

   }

   private void onPopupMenu(MouseEvent e)
   {
      JPopupMenu menu = new JPopupMenu();

      // A new action whose autoPublish is false, so launching from this menu saves that choice.
      MprExportAction mprExportAction = new MprExportAction(this.imageSlice.getMprImageWindow());
      menu.add(mprExportAction.getMenuItem());


      if (menu.getComponentCount() > 0)
      {
         menu.show(imageSlice, e.getX(), e.getY());
      }
   }

   public void onMouseWheelMoved(MouseWheelEvent e)
   {
      if (!isCurrent) return;
      // Spacing changes by a tenth of the wheel rotation: rotation 3 adds 0.3, and rotation -1
      // subtracts 0.1.
      double amount = e.getWheelRotation()/10.0D;

      export.getParameters().setSpaceBetweenSlices(export.getParameters().getSpaceBetweenSlices() + amount);
      lastActiveMousePosition = new ScreenPosition2D(imageSlice, e);
      e.consume();
   }

   public KeyListener getKeyListener() {
      return null;
   }

   /**
    * Arrow drawn across one export line to show which way the direction points. It reads the outer
    * actor's show flag and painted lines, and the outer actor sets its export field.
    */
   public class MprExportDirectionActor extends MprExportAbstractActor implements ISliceActor
   {

      /**
       * Screen polygon of the arrow from the last paint, or null when none was drawn; used for hit
       * testing.
       */
      private Polygon actorBounds = null;
      private ImageSlice imageSlice;
      private Cursor mouseCursor = new Cursor(Cursor.W_RESIZE_CURSOR);
      private boolean isCurrent;

      public MprExportDirectionActor(MprFocusPointManager focusPointManager)
      {
         super(focusPointManager);
      }

      public void buildPopupMenu( JComponent menu, MouseEvent me ) { }
      public void cleanMemory() { }

      public Cursor getActorCursor(MouseEvent e)
      {
         return mouseCursor;
      }

      @Override
      public MouseListener getMouseListener()
      {
         // A new adapter is returned on each call; only a double click with button 1 has an
         // effect.
         return new MouseAdapter(){
            public void mouseClicked(MouseEvent e)
            {
               onMouseClicked(e);
            }

         };
      }

      @Override
      public double getPaintPriority()
      {
         return 1.0;
      }

      @Override
      public MouseMotionListener getMouseMotionListener()
      {
         return null;
      }

      @Override
      public double getScopePriority(MouseEvent e)
      {
         if (export != null && export.getProgressModel()==null) {
            if (actorBounds != null) {
               // Inside the arrow, this value is above the 0.5 the outer actor returns for
               // grabbing a line.
               if (actorBounds.contains(e.getPoint())) {
                  return 2.0;
               }
            } else {
               return 0.0D;
            }
         }
         return 0.0;
      }

      @Override
      public void paint(Graphics g)
      {
         actorBounds = null;

         if (!show || export == null || export.getParameters().getExportType() != MprExportType.CURVED) {
            return;
         }
         // Needs more than two painted lines. The arrow goes on the first listed line that crosses
         // a rectangle inset 20 pixels from the slice edges at two points, and paint then returns.
         if (lines.size() > 2) {

            Line2D lastLine = lines.get(lines.size()-1).getLine();
            for (LineSegment lineSegment : lines)
            {
               Graphics2D g2 = (Graphics2D) g.create();

               Dimension size = imageSlice.getSize();
               int distanceWithBorder = 20;
               ScreenPosition2D screenTopRight = new ScreenPosition2D(size.width-1-distanceWithBorder, size.height-1-distanceWithBorder);
               ScreenPosition2D screenBottomLeft = new ScreenPosition2D(distanceWithBorder, distanceWithBorder);
               Rect2D<ScreenPosition2D> bounds  = new Rect2D<ScreenPosition2D>(screenBottomLeft, screenTopRight);
               Line2D line = lineSegment.getLine();
               List intersections = bounds.computeIntersections(line);

               if (intersections.size() == 2) {

                  Point3D pos2 = (Point3D)intersections.get(1);
                  // Foot of the perpendicular from the arrow's anchor to the last line, used to
                  // find which side of the current line the last line lies on.
                  Point3D pAux = lastLine.getOrthogonalLine(pos2).computeIntersection(lastLine);

                  double theta = line.getSlopeInRadians();
                  // After the rotation by the line's slope and the move to the anchor, local x
                  // runs along the line, and the polygon's tip, 20 pixels along local y, points
                  // across it.
                  g2.rotate(theta, (int)pos2.getX(), (int)pos2.getY());
                  g2.translate(pos2.getX(), pos2.getY());

                  Polygon poly = new Polygon(new int[]{-5, -5, -10, 0, 10, 5, 5, -5}, new int[]{0, 10, 10, 20, 10, 10, 0, 0,}, 8);

                  Point2D newPoint = g2.getTransform().transform(new Point(0, 100), null);
                  // Compares the sign of the line equation at a point 100 pixels along the arrow
                  // with its sign at pAux; if they differ, the arrow is turned by half a turn to
                  // point toward the last line's side.
                  double localPointDiff = Math.signum(line.getA()*newPoint.getX()+line.getB()*newPoint.getY() - line.getD());
                  double localPointDiff2 = Math.signum(line.getA()*pAux.getX()+line.getB()*pAux.getY() - line.getD());
                  if (localPointDiff != localPointDiff2) {
                     g2.translate(-pos2.getX(), -pos2.getY());
                     // Adding pi keeps theta equal to the total rotation, so the hit polygon below
                     // matches the flipped drawing.
                     theta +=Math.PI;
                     g2.rotate(Math.PI, (int)pos2.getX(), (int)pos2.getY());
                     g2.translate(pos2.getX(), pos2.getY());

                  }

                  g2.setColor(color);
                  if (isCurrent) {
                     g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alphaSelected));
                  } else {
                     g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alphaNotSelected));
                  }
                  g2.fillPolygon(poly);

                  actorBounds = new Polygon();
                  // Translating then rotating equals the drawing's rotation about the anchor
                  // followed by the translation, so actorBounds follows the drawn arrow.
                  AffineTransform trans = new AffineTransform();
                  trans.translate((int)pos2.getX(), (int)pos2.getY());
                  trans.rotate(theta);

                  for (int i=0;i<poly.npoints;i++) {
                     Point2D transformedPoint = trans.transform(new Point(poly.xpoints[i], poly.ypoints[i]), null);
                     actorBounds.addPoint((int)transformedPoint.getX(), (int)transformedPoint.getY());
                  }
                  return;
               }
            }
         }



      }

      @Override
      public void setCurrent(boolean current)
      {
         // Only a real change updates the info line and repaints.
         if (current == isCurrent) return;
         isCurrent = current;
         ImageSliceViewer imageSliceViewer = imageSlice.getImageSliceViewer();
         if (imageSliceViewer != null) {
            if (current)
            {
               imageSliceViewer.setInfoLine(Language.translate("Double click to change direction"));
            } else {
               imageSliceViewer.setInfoLine(null);
            }
         }
         imageSlice.repaint();
      }

      @Override
      public boolean isCurrent()
      {
         return isCurrent;
      }

      @Override
      public void setImageSlice(ImageSlice imageSlice)
      {
         this.imageSlice = imageSlice;
      }

      public void onMouseClicked(MouseEvent e)
      {
         if (e.getButton()== MouseEvent.BUTTON1 && e.getClickCount()==2) {
            export.getParameters().setDirection(-export.getParameters().getDirection());
         }
      }

      public Point getTooltipPosition(MouseEvent mouseEvent) {
         return mouseEvent.getPoint();

      }

      public KeyListener getKeyListener() {
         return null;
      }
   }
}
