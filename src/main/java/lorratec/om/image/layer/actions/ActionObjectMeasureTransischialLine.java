/*
 * Registers the transischial line measure: a single-object drawing action whose object comes from
 * getNewComplexObject. The instructions ask for the two ends of the line, then two left points.
 * The action also reports a 200 by 100 help image size and marks itself valid only for TMRHE.
 */
package lorratec.om.image.layer.actions;

import java.awt.Dimension;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectTransischialLine;
import lorratec.util.Language;

public class ActionObjectMeasureTransischialLine extends ActionObjectDrawOrMeasure {

  /**
   * Creates a new ActionObjectMeasureTransischialLine object.
   */
  public ActionObjectMeasureTransischialLine() {
    this("TransischialLine");
  }

  public ActionObjectMeasureTransischialLine(final String actionName) {
    // Passes the fixed name "TransischialLine" and stops after one line, whatever actionName the
    // caller gave.
    this("TransischialLine", true);
  }

  /**
   * Sole constructor that sets the display name, icon and instructions; the other two reach it
   * through chained this(...) calls.
   */
  public ActionObjectMeasureTransischialLine(final String actionName, final boolean stopAfterOneLine) {
    super(actionName, stopAfterOneLine);

    setName(Language.translate("Transischial line"));
    setIconName("transischial_line.gif");
    setInstructions(Language.translate("Click to mark the two extremities of the transischial line, then the first left point and the second left point") + ","
        + Language.translate("Right mouse click to stop"));
  }

  @Override
  public ComplexObject getNewComplexObject(final ImageSlice imageSlice) {
    return new ComplexObjectTransischialLine();
  }

  @Override
  public Dimension getHelpImageDimension() {
    // Gives the help image a fixed 200 by 100 size.
    return new Dimension(200, 100);
  }

  @Override
  public boolean isValidOnlyForTMRHE() {
    return true;
  }

}
