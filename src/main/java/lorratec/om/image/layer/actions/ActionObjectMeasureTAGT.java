/*
 * Builds an AT-TG measurement from three clicks taken in a fixed order, chosen by the inherited
 * drawnObjectsCount. The first click places a reference point, the second starts a base line on a
 * parallel slice of the same study, and the third places a point on the base line's slice. The
 * three objects and a clone of the first slice's image are then combined into one
 * ComplexObjectTAGT, which is recorded as the measure. All steps share the msobj container created
 * at the first click.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectLine;
import lorratec.om.image.layer.ComplexObjectPoint;
import lorratec.om.image.layer.ComplexObjectTAGT;
import lorratec.om.image.layer.ObjectReferences;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class ActionObjectMeasureTAGT extends ActionObjectDrawOrMeasureWithManyObjects {

  private ComplexObject baseLine;

  /**
   * Point from the first step; its references are the basis for the parallel-slice and same-study
   * checks of the second step.
   */
  private ComplexObject pointOnFirstSlice;

  private ComplexObject pointOnSecondSlice;

  /**
   * Clone of the image displayed when the first point was placed, handed to ComplexObjectTAGT
   * along with the geometry.
   */
  private dicomImage firstImage;

  /**
   * Three objects (point, line, point) must be drawn before the combined object is built; returned
   * by getObjectsCount.
   */
  private static int objectsCount = 3;

  /**
   * Creates a new ActionObjectMeasureTAGT object.
   */
  public ActionObjectMeasureTAGT() {
    this("TAGT");
  }

  public ActionObjectMeasureTAGT(final String actionName) {
    super(actionName, true);
    setName(Language.translate("AT-TG"));
    setIconName("distance_lines.gif");
    setInstructions(
        Language.translate("Click to mark the first reference point, the two extremities of the base line, and the second reference tool") + ","
            + Language.translate("Right mouse click to stop"));
  }

  @Override
  protected void createObject(final ImageSlice is) {
    setLastImageSliceViewer(is);

    // The measurement container is created only on the first click; later clicks attach their
    // objects to the same msobj. If creation yields null, none of the branches below run and
    // nothing is drawn.
    if (drawnObjectsCount == 0) {
      final StudyLayerObjects slo = (StudyLayerObjects) is.getImageSliceViewer().getStudyLayers()
          .getCurrentLayer(StudyLayerList.LayerCategory.OBJECTS);
      msobj = slo.createObject(true, "TAGT");
    }

    if (msobj != null && drawnObjectsCount == 0) {
      myObject = new ComplexObjectPoint();
      myObject.setReference(is, msobj);
      pointOnFirstSlice = myObject;
      firstImage = is.getCurrentlyDisplayedDicomImage().clone();
    }

    else if (msobj != null && drawnObjectsCount == 1) {
      // On failure the method returns before myObject is replaced, so no line is started on a
      // non-parallel slice.
      if (!is.getObjectReferences().areParallel(pointOnFirstSlice.getObjectOverlayParams().getObjectReferences())) {
        LorratecDialog.okDialog(Language.translate("AT-TG"), Language.translate("AT-TG measure has to be drawn on parallel slices."), is.getImageSliceViewer(),
            LorratecDialog.ICON_ERROR);
        return;
      } else if (is.getObjectReferences().getDicomImage().getDicomStudy() != pointOnFirstSlice.getObjectOverlayParams().getObjectReferences()
          .getDicomImage().getDicomStudy()) {
        LorratecDialog.okDialog(Language.translate("AT-TG"), Language.translate("AT-TG measure has to be drawn on slices in a same exam."),
            is.getImageSliceViewer(), LorratecDialog.ICON_ERROR);
        return;
      }
      myObject = new ComplexObjectLine(false, true);
      myObject.setReference(is, msobj);
      baseLine = myObject;
    }

    else if (msobj != null && drawnObjectsCount == 2) {
      // The second point is accepted only if this slice passes the reference check against the
      // base line; otherwise only the error dialog is shown.
      if (ObjectReferences.areReferencesOK(is, baseLine)) {
        myObject = new ComplexObjectPoint();
        myObject.setReference(is, msobj);
        pointOnSecondSlice = myObject;

      } else {
        LorratecDialog.okDialog(Language.translate("AT-TG"), Language.translate("This point has to be drawn on the same slice as the line."),
            is.getImageSliceViewer(), LorratecDialog.ICON_ERROR);
      }
    }

  }

  @Override
  protected void toDoWhenAllObjectsAreCreated() {
    // The casts depend on the creation order: baseLine is always built as a ComplexObjectLine and
    // both points as ComplexObjectPoint.
    myObject = new ComplexObjectTAGT(((ComplexObjectLine) baseLine).getParams().getBasicLine(),
        ((ComplexObjectPoint) pointOnFirstSlice).getParams().getBasicPoint(),
        ((ComplexObjectPoint) pointOnSecondSlice).getParams().getBasicPoint(), firstImage);
    // The combined object is attached to the base line's slice, which is also the slice of the
    // second point.
    myObject.setReference(baseLine.getImageSlice(), msobj);
    recordMeasure("AT-TG");
  }

  @Override
  protected int getObjectsCount() {
    return objectsCount;
  }

}
