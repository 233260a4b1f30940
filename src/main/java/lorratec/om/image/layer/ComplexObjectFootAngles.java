/*
 * Builds a foot-angle measurement from four clicked corner points and keeps it up to date.
 * actionWhenClick stores the corners, and the fourth click calls createComposition. That method
 * derives four more points, connects them with lines and registers this object as a listener on
 * most lines and their end points. drawLines then intersects the lines and places the dashed guide
 * lines and five angles. Any event from a watched line or point, and every paint of a complete
 * object, runs drawLines again. All points, lines and angles share one move group.
 */
package lorratec.om.image.layer;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectFootAngles extends ComplexObject implements
    IEventListener
{

  /**
   * Static, so every instance shares it; copy resets it to 4.
   */
  private static int nbOfClicks = 4;

  private BasicObjectLine leftUpperLine;
  private BasicObjectLine leftBottomLine;
  private BasicObjectLine rightLine;
  private BasicObjectLine internalLine;
  private BasicObjectLine externalLine;
  private BasicObjectLine bottomLeftLine;
  private BasicObjectLine bottomRightLine;
  private BasicObjectLine angleLeftLine;
  private BasicObjectLine angleInternalLine;
  private BasicObjectLine angleRightLine;
  private BasicObjectLine leftProjectedBottomLine;

  private BasicObjectPoint upperLeftPoint;
  private BasicObjectPoint upperRightPoint;
  private BasicObjectPoint bottomLeftPoint;
  private BasicObjectPoint bottomRightPoint;
  private BasicObjectPoint upperMiddlePoint;
  private BasicObjectPoint bottomMiddlePoint;
  private BasicObjectPoint leftMiddlePoint;
  private BasicObjectPoint externalUpperLeftPoint;
  private BasicObjectPoint projectedLeftPoint;

  private BasicObjectAngle angleLeftRight;
  private BasicObjectAngle angleLeftInternal;
  private BasicObjectAngle angleLeft;
  private BasicObjectAngle angleBottom;
  private BasicObjectAngle angleExternal;

  private ComplexObject.MoveGroup myMoveGroup;
  /**
   * Sign (+1 or -1) set in createComposition from the first two clicks; it flips the rotation used
   * by computeInternalPoint and computeExternalPoint and the side chosen in computeExternalPoint.
   */
  private int horzFlip;
  private int vertFlip;

  /**
   * True only on an object returned by copy: the derived points then already exist and
   * createComposition must not rebuild them.
   */
  private boolean buildComposition;

  public ComplexObjectFootAngles()
  {
    super();
    myMoveGroup = new ComplexObject.MoveGroup(this);
    horzFlip = 1;
    vertFlip = 1;
    buildComposition = false;
  }

  protected ComplexObjectParams initialiseParams()
  {
    return new ComplexObjectFootAnglesParams();
  }

  protected int getNbOfClicks()
  {
    return nbOfClicks;
  }

  protected void actionWhenClick(MouseEvent me)
  {
    // The superclass keeps nbClicks counted from 1, so the clicks give upper-left, bottom-left,
    // upper-right and bottom-right in that order.
    ImagePoint meImagePoint = toImagePoint((new ScreenPoint(me.getX(), me.getY())), currentImageSlice);

    if (currentImageSlice != null && this != null)
    {
      if (this.nbClicks == 1)
      {
        upperLeftPoint = new BasicObjectPoint(meImagePoint, this);
        upperLeftPoint.getParams().setPainted(true);
        addBasicObject(upperLeftPoint, true);
      }
      else if (this.nbClicks == 2)
      {
        bottomLeftPoint = new BasicObjectPoint(meImagePoint, this);
        bottomLeftPoint.getParams().setPainted(true);
        addBasicObject(bottomLeftPoint, true);
      }
      else if (this.nbClicks == 3)
      {
        upperRightPoint = new BasicObjectPoint(meImagePoint, this);
        upperRightPoint.getParams().setPainted(true);
        addBasicObject(upperRightPoint, true);
      }
      else if (this.nbClicks == 4)
      {
        bottomRightPoint = new BasicObjectPoint(meImagePoint, this);
        bottomRightPoint.getParams().setPainted(true);
        addBasicObject(bottomRightPoint, true);

        // Composition needs all four corners, so it starts only after the last click.
        createComposition();

        setBasicObjectsActionsProducer();
        recordMeasure("Foot angle");
      }
    }
  }

  /**
   * Linear interpolation where percent runs 0..100; for example (0,0) to (10,20) at 33 gives (3.3,
   * 6.6). Values outside 0..100 extrapolate past the end points.
   */
  public ImagePoint computePartialDistance(ImagePoint one, ImagePoint two, double percent)
  {
    ImagePoint result = null;

    double x = one.getPoint().getX() + ((percent * (two.getPoint().getX() - one.getPoint().getX())) / 100);
    double y = one.getPoint().getY() + ((percent * (two.getPoint().getY() - one.getPoint().getY())) / 100);
    result = new ImagePoint(x, y);
    return result;
  }

  /**
   * Interpolates both side edges down by vPercent, then goes across between those two points by
   * hPercent. With the arguments 30 and 85 used for bottomMiddlePoint, it goes 85% down each side
   * and then 30% of the way from left to right.
   */
  public ImagePoint computePartialPosition(ImagePoint upperLeft, ImagePoint upperRight, ImagePoint bottomRight, ImagePoint bottomLeft, double hPercent, double vPercent)
  {
    ImagePoint result;
    ImagePoint left = computePartialDistance(upperLeft, bottomLeft, vPercent);
    ImagePoint right = computePartialDistance(upperRight, bottomRight, vPercent);
    result = computePartialDistance(left, right, hPercent);

    return result;
  }

  /**
   * Draws the perpendicular to one→two through the point at 60% of that edge. It then cuts that
   * perpendicular with a ray from one turned by PI/30 (6 degrees). The turn's sign is
   * horzFlip*vertFlip, so the point sits slightly off the edge on a side set by the click layout.
   */
  public ImagePoint computeInternalPoint(ImagePoint one, ImagePoint two)
  {
    ImagePoint result;
    Line2D<ImagePoint> edge1 = new Line2D<ImagePoint>(one, two);
    ImagePoint projection = computePartialDistance(one, two, 60);
    Line2D<ImagePoint> edge2 = new Line2D<ImagePoint>(one, edge1.getSlopeInRadians() + (Math.PI / 30) * horzFlip * vertFlip);
    Line2D<ImagePoint> height = edge1.getOrthogonalLine(projection);
    result = edge2.computeIntersection(height);

    return result;
  }

  /**
   * Returns the foot of the perpendicular from three onto the infinite line through one and two.
   */
  public ImagePoint computeProjection(ImagePoint one, ImagePoint two, ImagePoint three)
  {
    ImagePoint result;
    Line2D<ImagePoint> edge1 = new Line2D<ImagePoint>(one, two);
    Line2D<ImagePoint> height = edge1.getOrthogonalLine(three);
    result = edge1.computeIntersection(height);
    return result;
  }

  /**
   * Turns the direction one→two by a fixed radian offset, against the flip signs, and takes the
   * two points on that line at 30% of the segment length from one. Only the first candidate's y is
   * tested against one's y, scaled by horzFlip: if it is smaller it is used, otherwise the second
   * one is.
   */
  public ImagePoint computeExternalPoint(ImagePoint one, ImagePoint two)
  {
    ImagePoint result;
    LineSegment<ImagePoint> segment = new LineSegment<ImagePoint>(one, two);
    Line2D<ImagePoint> line = new Line2D<ImagePoint>(one, segment.getLine().getSlopeInRadians() - 0.2617993877991494 * horzFlip * vertFlip);
    List<ImagePoint> points = line.getPointsAt(one, segment.getLength() * 0.3);
    result = points.get(points.get(0).getY() * horzFlip < one.getY() * horzFlip ? 0 : 1);
    return result;
  }

  private void createComposition()
  {
    // Example: upper-left (100,50) and bottom-left (90,200) give vertFlip 1 (x difference 10 > 0)
    // and horzFlip 1 (y difference -150 < 0). Equal x gives vertFlip -1, and equal y gives
    // horzFlip -1.
    vertFlip = (((upperLeftPoint.getParams().getImagePoint().getX()) - (bottomLeftPoint.getParams().getImagePoint().getX())) > 0) ? 1 : -1;
    horzFlip = (((upperLeftPoint.getParams().getImagePoint().getY()) - (bottomLeftPoint.getParams().getImagePoint().getY())) < 0) ? 1 : -1;

    if (!buildComposition)
    {
      // 33% of the way along the top edge from upper-left to upper-right.
      upperMiddlePoint = new BasicObjectPoint(computePartialDistance(getPt(upperLeftPoint), getPt(upperRightPoint), 33), this);
      bottomMiddlePoint = new BasicObjectPoint(computePartialPosition(getPt(upperLeftPoint), getPt(upperRightPoint), getPt(bottomRightPoint), getPt(bottomLeftPoint), 30, 85), this);
      leftMiddlePoint = new BasicObjectPoint(computeInternalPoint(upperLeftPoint.getParams().getImagePoint(), bottomLeftPoint.getParams().getImagePoint()), this);
      externalUpperLeftPoint = new BasicObjectPoint(computeExternalPoint(upperLeftPoint.getParams().getImagePoint(), bottomLeftPoint.getParams().getImagePoint()), this);

      addBasicObject(upperMiddlePoint, false);
      addBasicObject(bottomMiddlePoint, false);
      addBasicObject(leftMiddlePoint, false);
      addBasicObject(externalUpperLeftPoint, false);
    }

    // Lines are built on every call, including after a copy. They take the point objects
    // themselves, so moving a point moves them.
    leftUpperLine = new BasicObjectLine(upperLeftPoint, leftMiddlePoint, this);
    leftUpperLine.finishLine();
    listenLine(leftUpperLine);
    addBasicObject(leftUpperLine, false);

    leftBottomLine = new BasicObjectLine(leftMiddlePoint, bottomLeftPoint, this);
    leftBottomLine.finishLine();
    listenLine(leftBottomLine);
    addBasicObject(leftBottomLine, false, "dashed/thin_dashed");

    rightLine = new BasicObjectLine(upperRightPoint, bottomRightPoint, this);
    rightLine.finishLine();
    listenLine(rightLine);
    addBasicObject(rightLine, false);

    internalLine = new BasicObjectLine(upperMiddlePoint, bottomMiddlePoint, this);
    internalLine.finishLine();
    listenLine(internalLine);
    addBasicObject(internalLine, false);

    // externalLine is not passed to listenLine, so edits to it do not trigger drawLines.
    externalLine = new BasicObjectLine(upperLeftPoint, externalUpperLeftPoint, this);
    externalLine.finishLine();
    addBasicObject(externalLine, false, "dashed/thin_dashed");

    bottomRightLine = new BasicObjectLine(bottomMiddlePoint, bottomRightPoint, this);
    bottomRightLine.finishLine();
    listenLine(bottomRightLine);
    addBasicObject(bottomRightLine, false, "dashed/thin_dashed");

    bottomLeftLine = new BasicObjectLine(leftMiddlePoint, bottomMiddlePoint, this);
    bottomLeftLine.finishLine();
    listenLine(bottomLeftLine);
    addBasicObject(bottomLeftLine, false, "dashed/thin_dashed");

    // Must run before the move group is filled, because the five angle fields are null until
    // drawLines creates them.
    drawLines(false);

    myMoveGroup.addIndependentBasicObject(upperLeftPoint);
    myMoveGroup.addIndependentBasicObject(upperRightPoint);
    myMoveGroup.addIndependentBasicObject(bottomLeftPoint);
    myMoveGroup.addIndependentBasicObject(bottomRightPoint);
    myMoveGroup.addIndependentBasicObject(leftMiddlePoint);
    myMoveGroup.addIndependentBasicObject(externalUpperLeftPoint);
    myMoveGroup.addIndependentBasicObject(upperMiddlePoint);
    myMoveGroup.addIndependentBasicObject(bottomMiddlePoint);
    myMoveGroup.addIndependentBasicObject(leftUpperLine);
    myMoveGroup.addIndependentBasicObject(leftBottomLine);
    myMoveGroup.addIndependentBasicObject(rightLine);
    myMoveGroup.addIndependentBasicObject(internalLine);
    myMoveGroup.addIndependentBasicObject(angleLeftRight);
    myMoveGroup.addIndependentBasicObject(angleLeftInternal);
    myMoveGroup.addIndependentBasicObject(angleLeft);
    myMoveGroup.addIndependentBasicObject(angleExternal);
    myMoveGroup.addIndependentBasicObject(angleBottom);

    // Cleared so a later setImageSlice does not rebuild the composition again.
    buildComposition = false;
  }

  protected void drawLines(boolean fromPaint)
  {

    // A new point object is made on each call; it is the foot of the perpendicular from
    // bottomLeftPoint onto the line through upperLeftPoint and leftMiddlePoint.
    projectedLeftPoint = new BasicObjectPoint(computeProjection(upperLeftPoint.getParams().getImagePoint(), leftMiddlePoint.getParams().getImagePoint(), bottomLeftPoint.getParams().getImagePoint()), this);

    if (leftProjectedBottomLine == null)
    {
      leftProjectedBottomLine = new BasicObjectLine(leftMiddlePoint, projectedLeftPoint, this);
      addBasicObject(leftProjectedBottomLine, false);
    }
    else
    {
      leftProjectedBottomLine.setFirstExtremity(leftMiddlePoint);
      leftProjectedBottomLine.setSecondExtremity(projectedLeftPoint);
    }
    leftProjectedBottomLine.finishLine();

    Line2D<ImagePoint> line2D1 = new Line2D<ImagePoint>(leftUpperLine.getFirstExtremity().getParams().getImagePoint(), leftUpperLine.getSecondExtremity().getParams().getImagePoint());
    Line2D<ImagePoint> line2D2 = new Line2D<ImagePoint>(rightLine.getFirstExtremity().getParams().getImagePoint(), rightLine.getSecondExtremity().getParams().getImagePoint());
    Line2D<ImagePoint> line2D3 = new Line2D<ImagePoint>(internalLine.getFirstExtremity().getParams().getImagePoint(), internalLine.getSecondExtremity().getParams().getImagePoint());

    // intersection1 is the apex of the left line with the right line, and intersection2 is the
    // apex of the left line with the internal line. Each is also clamped to the image's top or
    // bottom edge along each of its two lines, and the clamped forms are used only for the dashed
    // guide lines.
    ImagePoint intersection1 = line2D1.computeIntersection(line2D2);
    ImagePoint intersection11 = adjustForScreen(intersection1, line2D1);
    ImagePoint intersection12 = adjustForScreen(intersection1, line2D2);
    ImagePoint intersection2 = line2D1.computeIntersection(line2D3);
    ImagePoint intersection21 = adjustForScreen(intersection2, line2D1);
    ImagePoint intersection22 = adjustForScreen(intersection2, line2D3);

    // When the left line's first end has the smaller y, intersection11 is used if its y is smaller
    // than intersection21's; the mirrored test applies otherwise. With equal y values
    // intersection21 is used.
    boolean useIntersection11 = (getPt(leftUpperLine.getFirstExtremity()).getY() < getPt(leftUpperLine.getSecondExtremity()).getY() && intersection11.getY() < intersection21.getY()) ||
        (getPt(leftUpperLine.getFirstExtremity()).getY() > getPt(leftUpperLine.getSecondExtremity()).getY() && intersection11.getY() > intersection21.getY());

    angleLeftLine = updateAngleLine(angleLeftLine, useIntersection11 ? intersection11 : intersection21, getPt(leftUpperLine.getFirstExtremity()));
    angleInternalLine = updateAngleLine(angleInternalLine, intersection22, getPt(internalLine.getFirstExtremity()));
    angleRightLine = updateAngleLine(angleRightLine, intersection12, getPt(rightLine.getFirstExtremity()));
    BasicObjectPoint intersection1Point = new BasicObjectPoint(this);
    // The apex may lie outside the image, so its position is set through setImagePointWithoutFit.
    intersection1Point.setImagePointWithoutFit(intersection1);

    angleLeftRight = updateAngle(angleLeftRight, leftUpperLine.getFirstExtremity(), intersection1Point, rightLine.getFirstExtremity());
    BasicObjectPoint intersection2Point = new BasicObjectPoint(intersection2, this);
    intersection2Point.setImagePointWithoutFit(intersection2);

    angleLeftInternal = updateAngle(angleLeftInternal, leftUpperLine.getFirstExtremity(), intersection2Point, internalLine.getFirstExtremity());
    angleLeft = updateAngle(angleLeft, projectedLeftPoint, leftMiddlePoint, bottomLeftPoint);
    // Set after updateAngle, which gives new angles the COBB_NOCOMPLEMENTARY style; this overrides
    // that for the left angle, and the same is done for angleExternal below.
    angleLeft.getParams().setTextStyle(BasicObjectAngleParams.AngleTextStyle.USUAL);
    angleBottom = updateAngle(angleBottom, leftMiddlePoint, bottomMiddlePoint, bottomRightPoint);
    angleExternal = updateAngle(angleExternal, externalUpperLeftPoint, upperLeftPoint, intersection1Point);
    angleExternal.getParams().setTextStyle(BasicObjectAngleParams.AngleTextStyle.USUAL);

    // Labels are re-placed only on a non-paint call (the end of createComposition or a received
    // event); paint passes true.
    if (!fromPaint)
    {
      angleLeftRight.computeLabelPosition();
      angleLeftInternal.computeLabelPosition();
      angleLeft.computeLabelPosition();
      angleBottom.computeLabelPosition();
      angleExternal.computeLabelPosition();
    }
  }

  /**
   * Creates a dashed line on the first call; later calls move the existing end points. Callers
   * must store the returned line back in their field.
   */
  protected BasicObjectLine updateAngleLine(BasicObjectLine angleLine, ImagePoint firstExtremity, ImagePoint secondExtremity)
  {
    if (angleLine == null)
    {
      angleLine = new BasicObjectLine(firstExtremity, secondExtremity, this);
      angleLine.finishLine();
      addBasicObject(angleLine, false, "dashed/thin_dashed");
    }
    else
    {
      angleLine.getFirstExtremity().setImagePoint(firstExtremity);
      angleLine.getSecondExtremity().setImagePoint(secondExtremity);
      angleLine.finishLine();
    }

    return angleLine;
  }

  /**
   * On first use, the two sides of the angle are hidden with the "normal/hide" strategy. Later
   * calls point both sides at the given objects with the apex first, because drawLines passes new
   * apex point objects on each call.
   */
  protected BasicObjectAngle updateAngle(BasicObjectAngle angleLine, BasicObjectPoint firstLineExtremity, BasicObjectPoint anglePoint, BasicObjectPoint secondLineExtremity)
  {
    if (angleLine == null)
    {
      angleLine = new BasicObjectAngle(firstLineExtremity, anglePoint, secondLineExtremity, this);
      angleLine.getParams().setTextStyle(BasicObjectAngleParams.AngleTextStyle.COBB_NOCOMPLEMENTARY);
      addBasicObject(angleLine, false);
      angleLine.getFirstLine().setRenderingStrategy(renderingStrategies.get("normal/hide"));
      angleLine.getSecondLine().setRenderingStrategy(renderingStrategies.get("normal/hide"));
    }
    else
    {
      angleLine.getFirstLine().setFirstExtremity(anglePoint);
      angleLine.getFirstLine().setSecondExtremity(firstLineExtremity);
      angleLine.getSecondLine().setFirstExtremity(anglePoint);
      angleLine.getSecondLine().setSecondExtremity(secondLineExtremity);
    }
    //Display the arc only if the angle point lies roughly within the image height
    angleLine.getParams().setDisplayArc(getPt(anglePoint).getY() > -10 && getPt(anglePoint).getY() < (getDicomImage().getHeight() + 10));

    return angleLine;
  }

  /**
   * Registers for events from the line and from both its end points, so dragging any of them
   * reaches eventReceived.
   */
  protected void listenLine(BasicObjectLine line)
  {
    line.getEventProducer().addEventListener(this);
    line.getFirstExtremity().getEventProducer().addEventListener(this);
    line.getSecondExtremity().getEventProducer().addEventListener(this);
  }

  /**
   * If y is outside 0..height, returns where the line crosses y=0 (point above) or y=height (point
   * below); for example height 512 and y=-40 give the line's crossing with y=0. The horizontal
   * edge is built from x=0 and x=100 at that y.
   */
  protected ImagePoint adjustForScreen(ImagePoint point, Line2D<ImagePoint> line)
  {
    ImagePoint result;
    int height = getImageSlice().getDicomImage().getHeight();
    if ((point.getY() < 0) || point.getY() > height)
    {
      Line2D<ImagePoint> upperHorLimit = new Line2D<ImagePoint>(new ImagePoint(0, (point.getY() < 0) ? 0 : height), (new ImagePoint(100, (point.getY() < 0) ? 0 : height)));
      result = line.computeIntersection(upperHorLimit);
    }
    else
      result = point;

    return result;
  }

  protected ImagePoint getPt(BasicObjectPoint pt)
  {
    return pt.getParams().getImagePoint();
  }

  protected void actionWhenMove(MouseEvent me)
  {
  }

  protected void removeMoveGroups()
  {
    myMoveGroup.clearAll();
  }

  protected void actionWhenPressed(MouseEvent me)
  {
  }

  protected void actionWhenDragged(MouseEvent me)
  {
  }

  public List<Action> getActions()
  {
    return getCommonActions();
  }

  public ComplexObject newComplexObject()
  {
    return new ComplexObjectFootAngles();
  }

  /**
   * Returns a new list on each call, holding only the shared move group.
   */
  protected List<MoveGroup> getMoveGroups()
  {
    List<MoveGroup> groups = new ArrayList<MoveGroup>();
    groups.add(myMoveGroup);
    return groups;
  }

  public ComplexObjectFootAnglesParams getParams()
  {
    return (ComplexObjectFootAnglesParams)super.getParams();
  }

  public void setParams(ComplexObjectParams complexObjectParams)
  {
    // Params of any other type are ignored without error.
    if (complexObjectParams instanceof ComplexObjectFootAnglesParams)
    {
      super.setParams(complexObjectParams);
    }
  }

  public void eventReceived(Event event)
  {
    // Any event from a watched line or point causes a full recomputation, labels included.
    drawLines(false);
  }

  public ComplexObject copy(MultiSliceObject msobj, dicomImage di)
  {
    ComplexObjectFootAngles copy = (ComplexObjectFootAngles)newComplexObject();
    ComplexObjectParams paramsCopy = getParams().getCopy();
    paramsCopy.getObjectReferences().setDicomImage(di);
    copy.setParams(paramsCopy);

    // Only the nine points are copied. Lines and angles are rebuilt by createComposition once the
    // copy gets an image slice.
    copy.upperLeftPoint = (BasicObjectPoint)upperLeftPoint.getCopyAndAddToOverlay(copy, true, null);
    copy.bottomLeftPoint = (BasicObjectPoint)bottomLeftPoint.getCopyAndAddToOverlay(copy, true, null);
    copy.upperRightPoint = (BasicObjectPoint)upperRightPoint.getCopyAndAddToOverlay(copy, true, null);
    copy.bottomRightPoint = (BasicObjectPoint)bottomRightPoint.getCopyAndAddToOverlay(copy, true, null);
    copy.upperMiddlePoint = (BasicObjectPoint)upperMiddlePoint.getCopyAndAddToOverlay(copy, true, null);
    copy.bottomMiddlePoint = (BasicObjectPoint)bottomMiddlePoint.getCopyAndAddToOverlay(copy, true, null);
    copy.leftMiddlePoint = (BasicObjectPoint)leftMiddlePoint.getCopyAndAddToOverlay(copy, true, null);
    copy.externalUpperLeftPoint = (BasicObjectPoint)externalUpperLeftPoint.getCopyAndAddToOverlay(copy, true, null);
    copy.projectedLeftPoint = (BasicObjectPoint)projectedLeftPoint.getCopyAndAddToOverlay(copy, true, null);


    copy.setBasicObjectsActionsProducer();
    copy.recordMeasure("Foot angle");
    copy.renderingStrategies = renderingStrategies;
    copy.setReference(paramsCopy.getObjectReferences(), msobj);
    copyData(copy);

    nbOfClicks = 4;
    // Makes the copy's next setImageSlice run createComposition with the copied points.
    copy.buildComposition = true;
    return copy;
  }

  public void setImageSlice(ImageSlice imageSlice)
  {
    super.setImageSlice(imageSlice);
    if (buildComposition)
      createComposition();
  }

  public void paint(Graphics g, ImageSlice imageSlice, boolean isLabelsDisplayed)
  {
    // isComplete guards drawLines, which reads the lines set by createComposition.
    if (isComplete())
      drawLines(true);
    createBasicObjectActorsOnImageSlice(imageSlice);
  }
}
