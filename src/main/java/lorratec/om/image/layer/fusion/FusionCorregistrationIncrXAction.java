package lorratec.om.image.layer.fusion;

import java.awt.event.ActionEvent;

import lorratec.util.Language;

/** Change Fusion corregistration offset on X axis (left) */
public class FusionCorregistrationIncrXAction extends FusionCorregistrationAction {
  /** ID */
  public static final String ID = "FusionCorregistrationIncrX";

  /**
   * Creates a new FusionCorregistrationIncrXAction object.
   * 
   * @param controller
   *          the fusion corregistration controller
   */
  public FusionCorregistrationIncrXAction(final FusionCorregistrationModel controller) {
    // The label "L" and the right arrow are paired with an increment on X.
    super(controller, ID, "L", "TriangleRight.png");
    super.setTooltip(Language.translate("Fusion coregistration") + " : " + Language.translate("Move to Left"));
  }

  /**
   * Shift takes the fast step. A null controller makes the click do nothing.
   */
  public void actionPerformed(final ActionEvent e) {
    if (controller != null) {
      if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
        // speedy cursor handled thru shift key
        controller.incrementFastX();
      } else {
        controller.incrementX();
      }
    }
  }

}
