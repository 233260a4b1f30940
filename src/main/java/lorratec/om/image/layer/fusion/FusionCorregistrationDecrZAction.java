package lorratec.om.image.layer.fusion;

import java.awt.event.ActionEvent;

import lorratec.util.Language;

/** Change Fusion corregistration offset on Z axis (foot) */
public class FusionCorregistrationDecrZAction extends FusionCorregistrationAction {

  /** ID */
  public static final String ID = "FusionCorregistrationDecrZ";

  /**
   * Creates a new FusionCorregistrationDecrZAction object.
   * 
   * @param controller
   *          the fusion corregistration controller
   */
  public FusionCorregistrationDecrZAction(final FusionCorregistrationModel controller) {
    // The label "F" and the down arrow are paired with a decrement on Z.
    super(controller, ID, "F", "TriangleDown.png");
    super.setTooltip(Language.translate("Fusion coregistration") + " : " + Language.translate("Move to Foot"));
  }

  /**
   * Shift takes the fast step. A null controller makes the click do nothing.
   */
  public void actionPerformed(final ActionEvent e) {
    if (controller != null) {
      if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
        // speedy cursor handled thru shift key
        controller.decrementFastZ();
      } else {
        controller.decrementZ();
      }
    }
  }

}
