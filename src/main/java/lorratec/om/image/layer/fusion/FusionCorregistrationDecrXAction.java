package lorratec.om.image.layer.fusion;

import java.awt.event.ActionEvent;

import lorratec.util.Language;

/** Change Fusion corregistration offset on X axis (right) */
public class FusionCorregistrationDecrXAction extends FusionCorregistrationAction {

  /** ID */
  public static final String ID = "FusionCorregistrationDecrX";

  /**
   * Creates a new FusionCorregistrationDecrXAction object.
   * 
   * @param controller
   *          the fusion corregistration controller
   */
  public FusionCorregistrationDecrXAction(final FusionCorregistrationModel controller) {
    // The label "R" and the left arrow are paired with a decrement on X.
    super(controller, ID, "R", "TriangleLeft.png");
    super.setTooltip(Language.translate("Fusion coregistration") + " : " + Language.translate("Move to Right"));
  }

  /**
   * Shift takes the fast step. A null controller makes the click do nothing.
   */
  public void actionPerformed(final ActionEvent e) {
    if (controller != null) {
      if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
        // speedy cursor handled thru shift key
        controller.decrementFastX();
      } else {
        controller.decrementX();
      }
    }
  }

}
