/*
 * Registers the Telos distance measure as a single-object drawing action, and getNewComplexObject
 * supplies a new ComplexObjectTelosDistance for each drawing. The true passed to the superclass
 * matches the stop-after-one-object flag named in the transischial action's constructor.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectTelosDistance;
import lorratec.util.Language;

public class ActionObjectMeasureTelosDistance extends ActionObjectDrawOrMeasure {

  /**
   * Creates a new ActionObjectMeasureTelosDistance object.
   */
  public ActionObjectMeasureTelosDistance() {
    this("TelosDistance");
  }

  public ActionObjectMeasureTelosDistance(final String actionName) {
    super(actionName, true);
    displayName = Language.translate("Telos distance");
    super.setIconName("telos.gif");
    instructions = Language
        .translate("Click to mark the two extremities of the lines, and the position of the two perpendicular lines") + ","
        + Language.translate("Right mouse click to stop");
  }

  @Override
  public ComplexObject getNewComplexObject(final ImageSlice imageSlice) {
    // Returns a fresh object on each call; the image slice argument is not used.
    return new ComplexObjectTelosDistance();
  }

  @Override
  public boolean isValidOnlyForTMRHE() {
    // Marks this measure as valid only for TMRHE, as reported to callers of isValidOnlyForTMRHE.
    return true;
  }

}
