/*
 * Starts editing an existing curve shape from one of its point handles. A click counts only when
 * the slice's current actor is a point actor whose basic point belongs to a complex object
 * implementing IComplexCurveShape. In that case the point and its curve are stored, and the click
 * is passed to the inherited creation. getNewComplexObject builds a
 * ComplexObjectPolylineModification from that stored pair. Any other click is ignored.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.BasicObjectPoint;
import lorratec.om.image.layer.BasicObjectPointActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectPolylineModification;
import lorratec.om.image.layer.IComplexCurveShape;
import lorratec.util.Language;

public class ActionObjectModifyPolyline extends ActionObjectDrawOrMeasure {

  /** point where the modification starts */
  private BasicObjectPoint basePoint;

  /** polyline to modify */
  private IComplexCurveShape basePolyline;

  /**
   * Creates the polyline modification action.
   */
  public ActionObjectModifyPolyline() {
    this("ModifyPoly");
  }

  public ActionObjectModifyPolyline(final String actionName) {
    super(actionName, true);
    setName(Language.translate("Modify polygon"));
    setIconName("draw-polygonal_32.png");
    /** double click to stop intructions text */
    instructions = Language.translate("Click near an item extremity to start modification") + ",  " + Language.translate("Click to add point") + ". "
        + Language.translate("Double click near the item extremity to end modification") + ".  " + Language.translate("Right mouse click to stop");
  }

  @Override
  protected void createObject(final ImageSlice is) {

    // A click on anything but a point handle of a curve shape creates nothing and leaves the
    // previous basePoint and basePolyline as they were.
    if (is.getActorsList().getCurrentActor() instanceof BasicObjectActor) {
      final BasicObjectActor basicObjectActor = (BasicObjectActor) is.getActorsList().getCurrentActor();

      if (basicObjectActor instanceof BasicObjectPointActor) {

        // basePoint is assigned as soon as a point actor is found, even if its owner later fails
        // the curve-shape test.
        basePoint = (BasicObjectPoint) basicObjectActor.getRelatedBasicObject();
        if (basePoint.getComplexObject() instanceof IComplexCurveShape) {
          basePolyline = (IComplexCurveShape) basePoint.getComplexObject();

          // Both fields are set before delegating, because getNewComplexObject builds the
          // modification object from them.
          super.createObject(is);

        }

      }

    }

  }

  @Override
  public ComplexObject getNewComplexObject(final ImageSlice imageSlice) {
    return new ComplexObjectPolylineModification(basePolyline, basePoint);
  }

}
