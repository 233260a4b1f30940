package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * Object used to evaluate the position of the femoral heads in a hip. It
 * consists of a base line, perpendicular segments from the line to the femoral
 * heads and trochanters, circles for the femoral heads and the differences
 * between the left and right segment lengths.
 */
public class ComplexObjectTransischialLine extends ComplexObject
{
   /**
    * Number of mouse clicks required for drawing a transischial line.
    */
   private static int nbOfClicks = 4;

   /**
    * Percentage circle radius relative to the topLeft segment length (for
    * initialisation).
    */
   private static double circleRadiusPercentage = 0.90;

   /**
    * Basic line of the transischial line.
    */
   private BasicObjectLine basicLine = null;

   /**
    * Top left segment, between line and left femoral head centre.
    */
   private BasicObjectPerpendicularLine topLeftSegment = null;

   /**
    * Top right segment, between line and right femoral head centre.
    */
   private BasicObjectPerpendicularLine topRightSegment = null;

   /**
    * Bottom left segment, between line and leftTrochanter.
    */
   private BasicObjectPerpendicularLine bottomLeftSegment = null;

   /**
    * Bottom right segment, between line and rightTrochanter.
    */
   private BasicObjectPerpendicularLine bottomRightSegment = null;

   /**
    * Label displaying the top left segment length.
    */
   private BasicObjectDistance topLeftDistance;

   /**
    * Label displaying the top right segment length.
    */
   private BasicObjectDistance topRightDistance;

   /**
    * Label displaying the bottom left segment length.
    */
   private BasicObjectDistance bottomLeftDistance;

   /**
    * Label displaying the bottom right segment length.
    */
   private BasicObjectDistance bottomRightDistance;

   /**
    * Circle for the topLeft segment and leftFemoralHead.
    */
   private BasicObjectCircle leftFemoralHead;

   /**
    * Circle for the topRight segment and rightFemoralHead.
    */
   private BasicObjectCircle rightFemoralHead;

   /**
    * Label displaying the difference between the top segments.
    */
   private BasicObjectDistanceDifference topDifference;

   /**
    * Label displaying the difference between the bottom segments.
    */
   private BasicObjectDistanceDifference bottomDifference;

   /**
    * MoveGroup of the basic line (and its extremities, which move
    * independently).
    */
   private MoveGroup lineGroup = new MoveGroup(this);

   /**
    * MoveGroup of all the distance labels (and the segment extremities).
    */
   private MoveGroup distancesGroup = new MoveGroup(this);

   /**
    * MoveGroup of the leftFemoralHead.
    */
   private MoveGroup leftCircleGroup = new MoveGroup(this);

   /**
    * MoveGroup of the rightFemoralHead.
    */
   private MoveGroup rightCircleGroup = new MoveGroup(this);


   @Override
   protected ComplexObjectParams initialiseParams()
   {
      return new ComplexObjectTransischialLineParams();
   }


   /**
    * 
    * @see lorratec.om.image.layer.ComplexObject#getNbOfClicks()
    */
   protected int getNbOfClicks()
   {
      return nbOfClicks;
   }


   /**
    * Action to treat according to the clicks count.
    * 
    * @param me
    *           the mouse event.
    */
   protected void actionWhenClick(MouseEvent me)
   {
      if (currentImageSlice != null && this != null)
      {
         // Clicks come in as screen coordinates and every basic object here is stored in image
         // coordinates, so each click is converted once against the current slice.
         ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);

         // nbClicks counts the click being handled, starting at 1. Click 1 starts the line, click
         // 2 fixes its end, click 3 places the femoral heads and click 4 places the trochanters,
         // so these branches must stay in this order.
         if (nbClicks == 1)
         {
            // The line is created with both extremities at the first click point. Its second
            // extremity then follows the mouse through actionWhenMove until the second click.
            basicLine = new BasicObjectLine(meImagePoint, this);
            addBasicObject(basicLine, false, "normal/thin_dashed");
            addBasicObject(basicLine.getFirstExtremity(), true);
            addBasicObject(basicLine.getSecondExtremity(), true);

         }
         else if (nbClicks == 2)
         {
            // This pins the second extremity at the click position, because actionWhenMove stops
            // updating it once nbClicks is past 1.
            basicLine.getSecondExtremity().getParams().setImagePoint(meImagePoint);

         }
         else if (nbClicks == 3)
         {
            // Only the left head is clicked. The right one is mirrored from it across the line by
            // getRightImagePoint, so the line must be complete before this step.
            topLeftSegment = new BasicObjectPerpendicularLine(basicLine, meImagePoint, this);
            topLeftSegment.getParams().setExtremitiesDefined(
                  BasicObjectPerpendicularLineParams.BasicObjectPerpendicularLineExtremitiesDefined.ONE_EXTREMITY_DEFINED);
            addBasicObject(topLeftSegment, false);
            addBasicObject(topLeftSegment.getFirstExtremity(), true);

            topRightSegment = new BasicObjectPerpendicularLine(basicLine,
                  getRightImagePoint(topLeftSegment.getFirstExtremity()), this);
            topRightSegment.getParams().setExtremitiesDefined(
                  BasicObjectPerpendicularLineParams.BasicObjectPerpendicularLineExtremitiesDefined.ONE_EXTREMITY_DEFINED);
            addBasicObject(topRightSegment, false);
            addBasicObject(topRightSegment.getFirstExtremity(), true);

         }
         else if (nbClicks == 4)
         {
            // Same left-click and mirrored-right pattern as the top segments, now for the
            // trochanters.
            bottomLeftSegment = new BasicObjectPerpendicularLine(basicLine, meImagePoint, this);
            bottomLeftSegment.getParams().setExtremitiesDefined(
                  BasicObjectPerpendicularLineParams.BasicObjectPerpendicularLineExtremitiesDefined.ONE_EXTREMITY_DEFINED);
            addBasicObject(bottomLeftSegment, false);
            addBasicObject(bottomLeftSegment.getFirstExtremity(), true);

            bottomRightSegment = new BasicObjectPerpendicularLine(basicLine,
                  getRightImagePoint(bottomLeftSegment.getFirstExtremity()), this);
            bottomRightSegment.getParams().setExtremitiesDefined(
                  BasicObjectPerpendicularLineParams.BasicObjectPerpendicularLineExtremitiesDefined.ONE_EXTREMITY_DEFINED);
            addBasicObject(bottomRightSegment, false);
            addBasicObject(bottomRightSegment.getFirstExtremity(), true);

            // The circles, distances and differences are built from the four segments, so this
            // must run only after all segments exist.
            createMeasures();

            // This is called after createMeasures because it finishes the circles and labels that
            // createMeasures builds.
            finishMeasures();

            // The line moves as a whole, while its two extremities are independent so they can
            // still be dragged one at a time to reshape it.
            lineGroup.addMovedBasicObject(basicLine);
            lineGroup.addIndependentBasicObject(basicLine.getFirstExtremity());
            lineGroup.addIndependentBasicObject(basicLine.getSecondExtremity());

            // The segment extremities are independent so each head and trochanter point can be
            // dragged on its own.
            distancesGroup.addIndependentBasicObject(topLeftDistance);
            distancesGroup.addIndependentBasicObject(topRightDistance);
            distancesGroup.addIndependentBasicObject(bottomLeftDistance);
            distancesGroup.addIndependentBasicObject(bottomRightDistance);
            distancesGroup.addIndependentBasicObject(topDifference);
            distancesGroup.addIndependentBasicObject(bottomDifference);
            distancesGroup.addIndependentBasicObject(topLeftSegment.getFirstExtremity());
            distancesGroup.addIndependentBasicObject(topRightSegment.getFirstExtremity());
            distancesGroup.addIndependentBasicObject(bottomLeftSegment.getFirstExtremity());
            distancesGroup.addIndependentBasicObject(bottomRightSegment.getFirstExtremity());

            // This is set only once every basic object has been added, so the action producer
            // covers the full set.
            setBasicObjectsActionsProducer();
            recordMeasure("Transischial line");
         }
      }
   }


   /**
    * Creates all the required distances and segments.
    */
   private void createMeasures()
   {
      // This is the perpendicular distance from the left head point to the base line. It sets the
      // starting size of both circles.
      double topLeftLength = topLeftSegment.getFirstExtremity().getParams().getImagePoint()
            .computeDistanceTo(basicLine.getImageLine().getLine());
      // The radius point is placed straight down from the head centre at 90% of the top-left
      // length. For example, a length of 50 gives a radius point 45 pixels below the centre, cast
      // to int.
      leftFemoralHead = new BasicObjectCircle(topLeftSegment.getFirstExtremity(), new BasicObjectPoint(
            (int) topLeftSegment.getFirstExtremity().getParams().getImagePoint().getX(),
            (int) (topLeftSegment.getFirstExtremity().getParams().getImagePoint().getY() + topLeftLength
                  * circleRadiusPercentage), this), this);
      addBasicObject(leftFemoralHead, false, "normal/hide");
      addBasicObject(leftFemoralHead.getParams().getCenterPoint(), true);
      addBasicObject(leftFemoralHead.getParams().getRadiusPoint(), true);
      leftCircleGroup.addMovedBasicObject(leftFemoralHead);
      leftCircleGroup.addMovedBasicObject(leftFemoralHead.getParams().getCenterPoint());
      leftCircleGroup.addIndependentBasicObject(leftFemoralHead.getParams().getRadiusPoint());

      // The right circle deliberately reuses topLeftLength, so both circles start with the same
      // radius. Only its centre comes from the right segment.
      rightFemoralHead = new BasicObjectCircle(topRightSegment.getFirstExtremity(), new BasicObjectPoint(
            (int) topRightSegment.getFirstExtremity().getParams().getImagePoint().getX(),
            (int) (topRightSegment.getFirstExtremity().getParams().getImagePoint().getY() + topLeftLength
                  * circleRadiusPercentage), this), this);
      addBasicObject(rightFemoralHead, false, "normal/hide");
      addBasicObject(rightFemoralHead.getParams().getCenterPoint(), true);
      addBasicObject(rightFemoralHead.getParams().getRadiusPoint(), true);
      rightCircleGroup.addMovedBasicObject(rightFemoralHead);
      rightCircleGroup.addMovedBasicObject(rightFemoralHead.getParams().getCenterPoint());
      rightCircleGroup.addIndependentBasicObject(rightFemoralHead.getParams().getRadiusPoint());

      topLeftDistance = new BasicObjectDistance(topLeftSegment, this);
      addBasicObject(topLeftDistance, true);

      topRightDistance = new BasicObjectDistance(topRightSegment, this);
      addBasicObject(topRightDistance, true);

      bottomLeftDistance = new BasicObjectDistance(bottomLeftSegment, this);
      addBasicObject(bottomLeftDistance, true);

      bottomRightDistance = new BasicObjectDistance(bottomRightSegment, this);
      addBasicObject(bottomRightDistance, true);

      // The differences read the distance objects, so the distances have to be created first.
      topDifference = new BasicObjectDistanceDifference(topLeftDistance, topRightDistance, this);
      addBasicObject(topDifference, false);

      bottomDifference = new BasicObjectDistanceDifference(bottomLeftDistance, bottomRightDistance, this);
      addBasicObject(bottomDifference, false);
   }


   /**
    * Returns the point on the right of the given left point on the basic line.
    * 
    * @param leftPoint
    *           the point on the left.
    * @return the point on the right.
    */
   private ImagePoint getRightImagePoint(BasicObjectPoint leftPoint)
   {
      // This mirrors the left point along the line. Its offset from the first extremity is applied
      // in the opposite direction from the second extremity. For example, with extremities at
      // x=100 and x=400 and a left point at x=150, the result is x=350 with the same y.
      double x = basicLine.getSecondExtremity().getParams().getImagePoint().getX()
            + (basicLine.getFirstExtremity().getParams().getImagePoint().getX() - leftPoint.getParams().getImagePoint()
                  .getX());
      double y = leftPoint.getParams().getImagePoint().getY();

      // When the slice dimensions are rotated, the mirroring is done along y instead, and x is
      // kept unchanged.
      if (currentImageSlice.getSliceParam().isDimensionRotated())
      {
         x = leftPoint.getParams().getImagePoint().getX();
         y = basicLine.getSecondExtremity().getParams().getImagePoint().getY()
               + (basicLine.getFirstExtremity().getParams().getImagePoint().getY() - leftPoint.getParams()
                     .getImagePoint().getY());
      }
      return new ImagePoint(x, y);
   }


   /**
    * Called at the end of the creation of all basic objects.<br>
    * Finishes all the lines and distances and adapts extremities enabled states.
    */
   private void finishMeasures()
   {
      basicLine.finishLine();
      topLeftSegment.finishLine();
      topRightSegment.finishLine();
      bottomLeftSegment.finishLine();
      bottomRightSegment.finishLine();
      leftFemoralHead.finishCircle();
      rightFemoralHead.finishCircle();
      topLeftDistance.finishDistance();
      topRightDistance.finishDistance();
      bottomLeftDistance.finishDistance();
      bottomRightDistance.finishDistance();
      topDifference.finishDistanceDifference();
      bottomDifference.finishDistanceDifference();

      // The segments are disabled so they can't be picked or dragged directly. They change only
      // through their enabled first extremities.
      topLeftSegment.setEnabled(false);
      topRightSegment.setEnabled(false);
      bottomLeftSegment.setEnabled(false);
      bottomRightSegment.setEnabled(false);
      topLeftSegment.getFirstExtremity().setEnabled(true);
      topRightSegment.getFirstExtremity().setEnabled(true);
      bottomLeftSegment.getFirstExtremity().setEnabled(true);
      bottomRightSegment.getFirstExtremity().setEnabled(true);
   }


   /**
    * 
    * 
    * @see lorratec.om.image.layer.ComplexObject#actionWhenMove(java.awt.event.MouseEvent)
    */
   protected void actionWhenMove(MouseEvent me)
   {
      if (currentImageSlice != null && this != null)
      {
         ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);

         // Only the base line rubber-bands. The segments appear on clicks 3 and 4, with no preview
         // while the mouse moves.
         if (nbClicks == 1)
         {
            basicLine.getSecondExtremity().getParams().setImagePoint(meImagePoint);
         }
      }
   }


   /**
    * 
    * @see lorratec.om.image.layer.ComplexObject#removeMoveGroups()
    */
   protected void removeMoveGroups()
   {
      lineGroup.clearAll();
      distancesGroup.clearAll();
      leftCircleGroup.clearAll();
      rightCircleGroup.clearAll();
   }


   /**
    * not in use
    * 
    * @param me
    *           the mouse event.
    */
   protected void actionWhenPressed(MouseEvent me)
   {
   // do nothing
   }


   /**
    * Action to treat according to the mouse drag.
    * 
    * @param me
    *           the mouse event.
    */
   protected void actionWhenDragged(MouseEvent me)
   {
      // no drag behavior
   }


   public List<Action> getActions()
   {
      return getCommonActions();
   }


   public ComplexObject newComplexObject()
   {
      return new ComplexObjectTransischialLine();
   }


   protected List<MoveGroup> getMoveGroups()
   {
      List<MoveGroup> groups = new ArrayList<MoveGroup>();
      groups.add(lineGroup);
      groups.add(distancesGroup);
      groups.add(leftCircleGroup);
      groups.add(rightCircleGroup);
      return groups;
   }


   @Override
   public ComplexObjectTransischialLineParams getParams()
   {
      return (ComplexObjectTransischialLineParams) super.getParams();
   }


   @Override
   public void setParams(ComplexObjectParams complexObjectParams)
   {
      // Params of any other type are ignored silently, so getParams can always cast safely.
      if (complexObjectParams instanceof ComplexObjectTransischialLineParams)
         super.setParams(complexObjectParams);
   }


   /**
    * Returns the left femoral head circle.
    * 
    * @return the left femoral head circle.
    */
   public BasicObjectCircle getLeftFemoralHead()
   {
      return leftFemoralHead;
   }


   /**
    * Returns the right femoral head circle.
    * 
    * @return the right femoral head circle.
    */
   public BasicObjectCircle getRightFemoralHead()
   {
      return rightFemoralHead;
   }


   /**
    * Returns the left trochanter point.
    * 
    * @return the left trochanter point.
    */
   public BasicObjectPoint getLeftTrochanter()
   {
      // Throws NullPointerException before the fourth click, because the bottom segments don't
      // exist yet.
      return bottomLeftSegment.getFirstExtremity();
   }


   /**
    * Returns the right trochanter point.
    * 
    * @return the right trochanter point.
    */
   public BasicObjectPoint getRightTrochanter()
   {
      return bottomRightSegment.getFirstExtremity();
   }

}
