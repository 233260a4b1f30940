/*
 * Builds a three-click construct: a vertex, a point fixing a tangent line, and a point whose
 * distance to a horizontal line through the vertex is measured. Each click adds one painted point;
 * after the third, createComposition adds the tangent and horizontal lines, an arc angle between
 * them, the distance from the third point to the horizontal line, a line over that distance, and a
 * distance from the vertex to its far end. The measure is then recorded. Every built object except
 * the tangent line joins the single move group as an independent object.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * Implements Hilgenreiner Line complex object.
 */
public class ComplexObjectHilgenreinerLine extends ComplexObject {

  /**
   * Three clicks: vertex, tangent point, height point.
   */
  private static int nbOfClicks = 3;

  // Measures
  private static double tangentLineLengthFactor = 1.5;
  /**
   * The horizontal line is 1.5 times as long as the vertex-to-tangent distance.
   */
  private static double horizontalLineLengthFactor = 1.5;
  /**
   * Arc radius factor handed to the angle object.
   */
  private static double arcRadiusFactor = 0.3;

  // Basic Objects
  private BasicObjectPoint anglePoint;
  private BasicObjectPoint tangentPoint;
  private BasicObjectPoint horizontalPoint;
  private BasicObjectPoint heightPoint;
  private BasicObjectLine tangentLine;
  private BasicObjectAngle angle;
  private BasicObjectLine horizontalLine;

  /**
   * Distance from the height point to the horizontal line.
   */
  private BasicObjectDistance heightMeasure;
  /**
   * Distance from the vertex to the far end of heightMeasure.
   */
  private BasicObjectDistance distanceMeasure;


  private MoveGroup hilgenreinerGroup = new MoveGroup(this);

  @Override
  protected ComplexObjectParams initialiseParams() {
    return new ComplexObjectHilgenreinerLineParams();
  }

  protected int getNbOfClicks() {
    return nbOfClicks;
  }

  /**
   * Each click only adds a painted point; lines and measures wait until all three points exist.
   */
  protected void actionWhenClick(MouseEvent me) {

    ImagePoint meImagePoint = toImagePoint(
      new ScreenPoint(me.getX(), me.getY()),
      currentImageSlice);

    if (currentImageSlice != null) {

      if (this != null) {

        if (nbClicks == 1) {

          anglePoint = new BasicObjectPoint(meImagePoint, this);
          anglePoint.getParams().setPainted(true);
          addBasicObject(anglePoint, true, "normal/hide");
        } else if (nbClicks == 2) {

          tangentPoint = new BasicObjectPoint(meImagePoint, this);
          tangentPoint.getParams().setPainted(true);
          addBasicObject(tangentPoint, true, "normal/hide");
        } else if (nbClicks == 3) {

          heightPoint = new BasicObjectPoint(meImagePoint, this);
          heightPoint.getParams().setPainted(true);
          addBasicObject(heightPoint, true, "normal/hide");
          // createComposition needs all three points, so it runs only on the third click, before
          // actions are set and the measure recorded.
          createComposition();
          setBasicObjectsActionsProducer();
          recordMeasure("Hilgenreiner line");
        }
      }
    }
  }

  private void createComposition() {

    // Creation and paint of the tangent line
    tangentLine = new BasicObjectLine(anglePoint, tangentPoint, this);
    tangentLine.getParams().setDisplayedLineLengthFactor(tangentLineLengthFactor);
    tangentLine.finishLine();
    addBasicObject(tangentLine, false);

    // Creation of horizontal complements of tangent line
    double horizontalLineLength = anglePoint.getParams().getImagePoint().computeDistanceTo(
      tangentPoint.getParams().getImagePoint())
      * horizontalLineLengthFactor;

    // The sign of vertex X minus tangent X makes the subtraction place the horizontal point on the
    // tangent point's side. E.g. vertex (100,50) and tangent (60,80): distance 50, length 75, sign
    // +1, point at X 25 before post-processing. Equal X values give sign 0 and a point on the
    // vertex.
    horizontalLineLength *= Math.signum(
      anglePoint.getParams().getImagePoint().getX() - tangentPoint.getParams().getImagePoint().getX());

    horizontalPoint = new BasicObjectPoint(
      BasicObjectActor.postProcessedMinus(
        anglePoint.getParams().getImagePoint(),
        new ImagePoint(horizontalLineLength, 0.0),
        currentImageSlice),
      this);
    addBasicObject(horizontalPoint, false, "normal/hide");
    horizontalLine = new BasicObjectLine(anglePoint, horizontalPoint, this);
    horizontalLine.finishLine();
    addBasicObject(horizontalLine, false);

    // Creation and parametrage of the angle
    angle = new BasicObjectAngle(tangentPoint, anglePoint, horizontalPoint, this);
    angle.getParams().setTextStyle(BasicObjectAngleParams.AngleTextStyle.USUAL);
    angle.setDisplayLines(false);
    angle.setExtremitiesEnabled(true);
    angle.getParams().setArcRadiusFactor(arcRadiusFactor);
    angle.getParams().setDisplayArc(true);
    addBasicObject(angle, false);

    // Creation of measures
    heightMeasure = new BasicObjectDistance(heightPoint, horizontalLine, this);
    heightMeasure.finishDistance();
    addBasicObject(heightMeasure, false);

    // Line drawn over the height distance, between its two extremities.
    BasicObjectLine heightMeasureLine = new BasicObjectLine(
      heightMeasure.getFirstExtremity(),
      heightMeasure.getSecondExtremity(),
      this);
    heightMeasureLine.finishLine();
    heightMeasureLine.setDirection(BasicObjectLineParams.BasicObjectLineDirection.HORIZONTAL);
    addBasicObject(heightMeasureLine, false);

    // Ends at heightMeasure's second extremity, the same point heightMeasureLine ends on.
    distanceMeasure = new BasicObjectDistance(anglePoint, heightMeasure.getSecondExtremity(), this);
    distanceMeasure.finishDistance();
    addBasicObject(distanceMeasure, false);

    // Other Parametrage
    heightPoint.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CIRCLE);
    tangentPoint.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CIRCLE);
    horizontalPoint.getParams().setPainted(true);
    horizontalPoint.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CIRCLE);

    // Moves
    hilgenreinerGroup.addIndependentBasicObject(anglePoint);
    hilgenreinerGroup.addIndependentBasicObject(tangentPoint);
    hilgenreinerGroup.addIndependentBasicObject(horizontalPoint);
    hilgenreinerGroup.addIndependentBasicObject(horizontalLine);
    hilgenreinerGroup.addIndependentBasicObject(angle);
    hilgenreinerGroup.addIndependentBasicObject(heightPoint);
    hilgenreinerGroup.addIndependentBasicObject(heightMeasure);
    hilgenreinerGroup.addIndependentBasicObject(heightMeasureLine);
    hilgenreinerGroup.addIndependentBasicObject(distanceMeasure);
  }

  protected void actionWhenMove(MouseEvent me) {
  }

  protected void removeMoveGroups() {
    hilgenreinerGroup.clearAll();
  }

  protected void actionWhenPressed(MouseEvent me) {
  }

  protected void actionWhenDragged(MouseEvent me) {
  }

  @Override
  public List<Action> getActions() {

    return getCommonActions();
  }

  @Override
  public ComplexObject newComplexObject() {
    return new ComplexObjectHilgenreinerLine();
  }

  protected List<MoveGroup> getMoveGroups() {

    List<MoveGroup> result = new ArrayList<MoveGroup>();
    result.add(hilgenreinerGroup);
    return result;
  }

  @Override
  public ComplexObjectHilgenreinerLineParams getParams() {
    return (ComplexObjectHilgenreinerLineParams) super.getParams();
  }

  @Override
  public void setParams(ComplexObjectParams complexObjectParams) {

    if (complexObjectParams instanceof ComplexObjectHilgenreinerLineParams) {

      super.setParams(complexObjectParams);
    }
  }
}
