/*
 * Draws a two-click height measurement: a segment between two points kept on a common X, or on a
 * common Y when the image is rotated. Two guide lines run through its ends, spanning the
 * calibrated region or the image. The first click drops both extremities on one spot. Mouse moves
 * after that, and the second click, snap the second extremity through adaptExtremities. The second
 * click also finishes the lines, disables their extremities, fills the three move groups and
 * records the measure. loadFromDataModel rebuilds the same objects from stored points 1 and 2, and
 * getDataModel writes points, label, unit, value and colour back when the update flag is set.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.HeightDataModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.util.MathTools;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * Implements height measurement.
 */
public class ComplexObjectHeight extends ComplexObject {

  /**
   * Two clicks complete the measure: the first places both extremities and the second fixes the
   * second one.
   */
  private static int nbOfClicks = 2;
  /**
   * Guide line through the first extremity: horizontal across the region when not rotated,
   * vertical over the full image height when rotated.
   */
  private BasicObjectLine firstLine = null;
  private BasicObjectLine secondLine = null;
  /**
   * The segment whose length is measured, running from heightFirstExtremity to
   * heightSecondExtremity.
   */
  private BasicObjectLine heightLine = null;
  private BasicObjectPoint firstLineFirstExtremity = null;
  private BasicObjectPoint firstLineSecondExtremity = null;
  private BasicObjectPoint secondLineFirstExtremity = null;
  private BasicObjectPoint secondLineSecondExtremity = null;
  private BasicObjectPoint heightFirstExtremity = null;
  private BasicObjectPoint heightSecondExtremity = null;
  /**
   * Distance object built on heightLine; its measured length becomes the stored HEIGHT value.
   */
  private BasicObjectDistance basicDistance = null;
  /**
   * heightGroup holds the height line with the distance as an independent object, while
   * firstLineGroup and secondLineGroup each tie a guide line to its own height extremity.
   */
  private MoveGroup heightGroup = new MoveGroup(this);
  private MoveGroup firstLineGroup = new MoveGroup(this);
  private MoveGroup secondLineGroup = new MoveGroup(this);
  /**
   * Chooses the geometry: false keeps both extremities on one X with horizontal guides, true keeps
   * them on one Y with vertical guides.
   */
  private final boolean imageRotated;

  /**
   * Used for interactive creation; the slice is set later, and the data model is only created on
   * the second click if the measure is recorded.
   */
  public ComplexObjectHeight(boolean imageRotated) {
    this.imageRotated = imageRotated;
  }

  /**
   * Restores a stored measure, taking the rotation flag from the model so the reloaded measure
   * keeps its orientation; no drawn objects exist until loadFromDataModel runs.
   */
  public ComplexObjectHeight(HeightDataModel heightDataModel, ImageSlice slice) {

    this.imageRotated = heightDataModel.isImageRotated();
    this.dataModel = heightDataModel;
    currentImageSlice = slice;
  }

  @Override
  public void loadFromDataModel() {

    // Points 1 and 2 of the model are the height extremities, the same indexes getDataModel
    // writes.
    heightFirstExtremity = new BasicObjectPoint(
      toImagePoint(dataModel.getPointAt(1)), this);
    heightSecondExtremity = new BasicObjectPoint(
      toImagePoint(dataModel.getPointAt(2)), this);
    heightLine = new BasicObjectLine(heightFirstExtremity, heightSecondExtremity, this);
    // Bounds of the calibrated region, or of the whole image when no region module is set.
    Rectangle bounds = newRectFromRegion();

    if (!imageRotated) {

      // Guides start at the region's left edge and run its full width at each extremity's Y; e.g.
      // region x 20, width 300 and extremity Y 140 give a guide from (20,140) to (320,140).
      firstLineFirstExtremity = new BasicObjectPoint(
        new ImagePoint(
          bounds.x,
          heightFirstExtremity.getParams().getImagePoint().getY()),
        this);
      firstLineSecondExtremity = new BasicObjectPoint(
        firstLineFirstExtremity.getParams().getImagePoint().plus(
          new ImagePoint(bounds.width, 0.0)),
        this);
      secondLineFirstExtremity = new BasicObjectPoint(
        new ImagePoint(
          bounds.x,
          heightSecondExtremity.getParams().getImagePoint().getY()),
        this);
      secondLineSecondExtremity = new BasicObjectPoint(
        secondLineFirstExtremity.getParams().getImagePoint().plus(
          new ImagePoint(bounds.width, 0.0)),
        this);
      heightLine.setDirection(BasicObjectLineParams.BasicObjectLineDirection.HORIZONTAL);
    } else {

      // Rotated case: guides are vertical at each extremity's X, from Y 0 to the image height,
      // without using the region bounds.
      firstLineFirstExtremity = new BasicObjectPoint(
        new ImagePoint(heightFirstExtremity.getParams().getImagePoint().getX(), 0.0),
        this);
      firstLineSecondExtremity = new BasicObjectPoint(
        firstLineFirstExtremity.getParams().getImagePoint().plus(
          new ImagePoint(
            0.0,
            currentImageSlice.getObjectReferences().getDicomImage().getHeight())),
        this);
      secondLineFirstExtremity = new BasicObjectPoint(
        new ImagePoint(heightSecondExtremity.getParams().getImagePoint().getX(), 0.0),
        this);
      secondLineSecondExtremity = new BasicObjectPoint(
        secondLineFirstExtremity.getParams().getImagePoint().plus(
          new ImagePoint(
            0.0,
            currentImageSlice.getObjectReferences().getDicomImage().getHeight())),
        this);
      heightLine.setDirection(BasicObjectLineParams.BasicObjectLineDirection.VERTICAL);
    }
    firstLine = new BasicObjectLine(firstLineFirstExtremity, firstLineSecondExtremity, this);
    secondLine = new BasicObjectLine(
      secondLineFirstExtremity,
      secondLineSecondExtremity,
      this);
    basicDistance = new BasicObjectDistance(heightLine, this);
    // The computed label position is overwritten right after by the stored one, so a reloaded
    // label sits where it was saved.
    basicDistance.adaptLabelPosition();

    basicDistance.getParams().getLabelPosition().getParams().setImagePoint(
      toImagePoint(dataModel.getLabelPosition()));
    addBasicObject(heightFirstExtremity, true);
    addBasicObject(heightSecondExtremity, true);
    addBasicObject(heightLine, false);
    addBasicObject(firstLine, false);
    addBasicObject(secondLine, false);
    addBasicObject(basicDistance, false);
    firstLine.finishLine();
    secondLine.finishLine();
    heightLine.finishLine();
    basicDistance.finishDistance();
    // Same finishing steps as the second click of interactive creation, so a reloaded measure ends
    // in the same state as a freshly drawn one.
    firstLine.getFirstExtremity().setEnabled(false);
    firstLine.getSecondExtremity().setEnabled(false);
    secondLine.getFirstExtremity().setEnabled(false);
    secondLine.getSecondExtremity().setEnabled(false);
    heightLine.getFirstExtremity().setEnabled(false);
    heightLine.getSecondExtremity().setEnabled(false);

    firstLineGroup.addMovedBasicObject(firstLine);
    firstLineGroup.addMovedBasicObject(heightFirstExtremity);
    secondLineGroup.addMovedBasicObject(secondLine);
    secondLineGroup.addMovedBasicObject(heightSecondExtremity);
    heightGroup.addMovedBasicObject(heightLine);
    heightGroup.addIndependentBasicObject(basicDistance);

    // Colour comes from the "r,g,b" text written by getDataModel.
    ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
    this.setColor(colorRGB.getColor());

    setBasicObjectsActionsProducer();
  }

  @Override
  protected ComplexObjectParams initialiseParams() {
    return new ComplexObjectHeightParams();
  }

  /**
   * Works in image coordinates and does nothing while no slice is set; the click counter selects
   * creation (1) or completion (2).
   */
  @Override
  public void actionWhenClick(MouseEvent me) {

    if (currentImageSlice != null) {

      ImagePoint meImagePoint = toImagePoint(
        new ScreenPoint(me.getX(), me.getY()),
        currentImageSlice);

      if (nbClicks == 1) {

        // First click: both extremities start on the click point, giving a zero-length height
        // until the mouse moves.
        heightFirstExtremity = new BasicObjectPoint(meImagePoint, this);
        heightSecondExtremity = new BasicObjectPoint(
          heightFirstExtremity.getParams().getImagePoint(),
          this);
        heightLine = new BasicObjectLine(heightFirstExtremity, heightSecondExtremity, this);
        Rectangle bounds = newRectFromRegion();

        if (!imageRotated) {

          firstLineFirstExtremity = new BasicObjectPoint(
            new ImagePoint(
              bounds.x,
              heightFirstExtremity.getParams().getImagePoint().getY()),
            this);
          firstLineSecondExtremity = new BasicObjectPoint(
            firstLineFirstExtremity.getParams().getImagePoint().plus(
              new ImagePoint(bounds.width, 0.0)),
            this);

          // Both guides start on the first extremity's Y; adaptExtremities moves the second guide
          // later.
          secondLineFirstExtremity = new BasicObjectPoint(
            new ImagePoint(
              bounds.x,
              heightFirstExtremity.getParams().getImagePoint().getY()),
            this);
          secondLineSecondExtremity = new BasicObjectPoint(
            secondLineFirstExtremity.getParams().getImagePoint().plus(
              new ImagePoint(bounds.width, 0.0)),
            this);
          heightLine.setDirection(BasicObjectLineParams.BasicObjectLineDirection.HORIZONTAL);
        } else {

          firstLineFirstExtremity = new BasicObjectPoint(
            new ImagePoint(heightFirstExtremity.getParams().getImagePoint().getX(), 0.0),
            this);
          firstLineSecondExtremity = new BasicObjectPoint(
            firstLineFirstExtremity.getParams().getImagePoint().plus(
              new ImagePoint(
                0.0,
                currentImageSlice.getObjectReferences().getDicomImage().getHeight())),
            this);
          // heightSecondExtremity still equals the first point here, so both vertical guides start
          // on the same X.
          secondLineFirstExtremity = new BasicObjectPoint(
            new ImagePoint(heightSecondExtremity.getParams().getImagePoint().getX(), 0.0),
            this);
          secondLineSecondExtremity = new BasicObjectPoint(
            secondLineFirstExtremity.getParams().getImagePoint().plus(
              new ImagePoint(
                0.0,
                currentImageSlice.getObjectReferences().getDicomImage().getHeight())),
            this);
          heightLine.setDirection(BasicObjectLineParams.BasicObjectLineDirection.VERTICAL);
        }
        firstLine = new BasicObjectLine(firstLineFirstExtremity, firstLineSecondExtremity, this);
        secondLine = new BasicObjectLine(
          secondLineFirstExtremity,
          secondLineSecondExtremity,
          this);
        // The distance is created now but only finished on the second click.
        basicDistance = new BasicObjectDistance(heightLine, this);
        addBasicObject(heightFirstExtremity, true);
        addBasicObject(heightSecondExtremity, true);
        addBasicObject(heightLine, false);
        addBasicObject(firstLine, false);
        addBasicObject(secondLine, false);
        addBasicObject(basicDistance, false);
      } else if (nbClicks == 2) {

        // Second click: snap the second extremity to the click point, then finish every line and
        // the distance.
        adaptExtremities(meImagePoint);
        basicDistance.setSecondExtremity(heightSecondExtremity);
        basicDistance.adaptLabelPosition();
        firstLine.finishLine();
        secondLine.finishLine();
        heightLine.finishLine();
        basicDistance.finishDistance();

        // Guides take the direction opposite to heightLine's: VERTICAL unless heightLine is
        // VERTICAL, then HORIZONTAL.
        BasicObjectLineParams.BasicObjectLineDirection parallelLinesDirection =
          BasicObjectLineParams.BasicObjectLineDirection.VERTICAL;

        if (heightLine.getParams().getDirection() == BasicObjectLineParams.BasicObjectLineDirection.VERTICAL) {
          parallelLinesDirection = BasicObjectLineParams.BasicObjectLineDirection.HORIZONTAL;
        }
        firstLine.getParams().setDirection(parallelLinesDirection);
        secondLine.getParams().setDirection(parallelLinesDirection);

        firstLine.getFirstExtremity().setEnabled(false);
        firstLine.getSecondExtremity().setEnabled(false);
        secondLine.getFirstExtremity().setEnabled(false);
        secondLine.getSecondExtremity().setEnabled(false);
        heightLine.getFirstExtremity().setEnabled(false);
        heightLine.getSecondExtremity().setEnabled(false);

        firstLineGroup.addMovedBasicObject(firstLine);
        firstLineGroup.addMovedBasicObject(heightFirstExtremity);
        secondLineGroup.addMovedBasicObject(secondLine);
        secondLineGroup.addMovedBasicObject(heightSecondExtremity);
        heightGroup.addMovedBasicObject(heightLine);
        heightGroup.addIndependentBasicObject(basicDistance);

        setBasicObjectsActionsProducer();

        // Only recorded measures touch the data model; a model passed to the restoring constructor
        // is reused rather than replaced.
        if (notRecorded == false) {

          if (dataModel == null) {

            // The rotation flag goes into the new model so reloading rebuilds the same
            // orientation.
            dataModel = new HeightDataModel(false);
            ((HeightDataModel) dataModel).setImageRotated(imageRotated);
            this.initiateMeasureDataModel(dataModel);
          }
          measureCompleted(true);
        }
      }
    }
  }

  /**
   * Keeps the height axis-aligned and drags the second guide with it. Not rotated: X stays and Y
   * becomes the mouse Y truncated to int; e.g. first (50.3, 80), mouse (70, 140.7), region x 10
   * width 200 give second extremity (50.3, 140) and guide (10,140) to (210,140). Rotated: Y stays
   * and X becomes the truncated mouse X.
   */
  private void adaptExtremities(ImagePoint meImagePoint) {

    Rectangle r = newRectFromRegion();

    if (!imageRotated) {

      heightSecondExtremity.getParams().setImagePoint(
        new ImagePoint(
          heightFirstExtremity.getParams().getImagePoint().getX(),
          (int) meImagePoint.getY()));
      secondLineFirstExtremity.getParams().setImagePoint(
        new ImagePoint(r.x, heightSecondExtremity.getParams().getImagePoint().getY()));
      secondLineSecondExtremity.getParams().setImagePoint(
        secondLineFirstExtremity.getParams().getImagePoint().plus(new ImagePoint(r.width, 0.0)));
    } else {

      heightSecondExtremity.getParams().setImagePoint(
        new ImagePoint((int) meImagePoint.getX(), heightFirstExtremity.getParams().getImagePoint().getY()));
      secondLineFirstExtremity.getParams().setImagePoint(
        new ImagePoint(heightSecondExtremity.getParams().getImagePoint().getX(), 0.0));
      secondLineSecondExtremity.getParams().setImagePoint(
        secondLineFirstExtremity.getParams().getImagePoint().plus(
          new ImagePoint(
            0.0,
            currentImageSlice.getObjectReferences().getDicomImage().getHeight())));
    }

    // Hands the updated points back to the height line and the second guide.
    heightLine.setSecondExtremity(heightSecondExtremity);
    secondLine.setFirstExtremity(secondLineFirstExtremity);
    secondLine.setSecondExtremity(secondLineSecondExtremity);
  }

  /**
   * Only while one click is placed does the height follow the mouse and the label get
   * repositioned; later moves change nothing here.
   */
  @Override
  public void actionWhenMove(MouseEvent me) {

    if (currentImageSlice != null) {

      ImagePoint meImagePoint = toImagePoint(
        new ScreenPoint(me.getX(), me.getY()),
        currentImageSlice);

      if (nbClicks == 1) {

        adaptExtremities(meImagePoint);

        basicDistance.setSecondExtremity(heightSecondExtremity);
        basicDistance.adaptLabelPosition();
      }
    }
  }


  @Override
  public int getNbOfClicks() {
    // Shared by every instance since the field is static.
    return nbOfClicks;
  }

  /**
   * Empties all three groups that getMoveGroups returns.
   */
  @Override
  protected void removeMoveGroups() {
    firstLineGroup.clearAll();
    secondLineGroup.clearAll();
    heightGroup.clearAll();
  }

  @Override
  protected void actionWhenPressed(MouseEvent me) {
  }

  @Override
  protected void actionWhenDragged(MouseEvent me) {
  }

  @Override
  public List<Action> getActions() {
    return getCommonActions();
  }

  @Override
  public ComplexObject newComplexObject() {
    // The new object keeps the rotation flag, so the next measure uses the same orientation.
    return new ComplexObjectHeight(imageRotated);
  }

  @Override
  protected List<MoveGroup> getMoveGroups() {

    List<MoveGroup> result = new ArrayList<MoveGroup>();
    result.add(heightGroup);
    result.add(firstLineGroup);
    result.add(secondLineGroup);
    return result;
  }

  @Override
  public ComplexObjectHeightParams getParams() {
    return (ComplexObjectHeightParams) super.getParams();
  }

  /**
   * Params of any other type are ignored and the current ones stay in place.
   */
  @Override
  public void setParams(ComplexObjectParams complexObjectParams) {

    if (complexObjectParams instanceof ComplexObjectHeightParams) {

      super.setParams(complexObjectParams);
    }
  }

  /**
   * Returns null until both the model and the distance exist. The model is refreshed only while
   * measureisBeingUpdated is set, and the flag is then cleared, so later calls return the model
   * unchanged.
   */
  @Override
  public MeasureDataModel getDataModel() {

    if ((dataModel != null) && (basicDistance != null)) {

      if (measureisBeingUpdated == true) {

        // Caption and description are read back from the model so the value is re-added with the
        // same texts.
        String caption = dataModel.getCaption(MeasureValueType.HEIGHT);
        String description = dataModel.getDescription(MeasureValueType.HEIGHT);
        dataModel.setPoint(
          buildContextualPoint(heightFirstExtremity.getParams().getPoint()),
          1);
        dataModel.setPoint(
          buildContextualPoint(heightSecondExtremity.getParams().getPoint()),
          2);
        dataModel.setLabelPosition(
          buildContextualPoint(basicDistance.getParams().getLabelPosition().getParams().getPoint()));

        dataModel.setUnit(getObjectOverlayParams().getMeasureDisplayUnit());
        // The length is cast to float and limited to one decimal place by MathTools before being
        // stored as HEIGHT.
        dataModel.addValue(
          MathTools.limitDecimals((float) basicDistance.measureDistance(), 1),
          caption,
          MeasureValueType.HEIGHT,
          description);
        dataModel.setColorRGB(getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());

        measureisBeingUpdated = false;
      }
      return dataModel;
    }
    return null;
  }

  /**
   * Region corners are min and max coordinates, so width is MaxX1 minus MinX0; e.g. 20 and 320
   * give x 20, width 300. With no module the rectangle is the whole image from (0,0).
   */
  protected Rectangle newRectFromRegion() {

    Rectangle rect = new Rectangle();

    if (usRegionCalibrationModule == null) {

      rect.setLocation(0, 0);
      rect.setSize(
        currentImageSlice.getObjectReferences().getDicomImage().getWidth(),
        currentImageSlice.getObjectReferences().getDicomImage().getHeight());
    } else {

      rect.setLocation(
        usRegionCalibrationModule.getRegionLocationMinX0(),
        usRegionCalibrationModule.getRegionLocationMinY0());
      rect.setSize(
        (usRegionCalibrationModule.getRegionLocationMaxX1() - usRegionCalibrationModule.getRegionLocationMinX0()),
        (usRegionCalibrationModule.getRegionLocationMaxY1() - usRegionCalibrationModule.getRegionLocationMinY0()));
    }
    return rect;
  }
}
