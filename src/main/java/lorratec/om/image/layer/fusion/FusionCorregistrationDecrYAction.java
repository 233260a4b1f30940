package lorratec.om.image.layer.fusion;

import java.awt.event.ActionEvent;

import lorratec.util.Language;

/** Change Fusion corregistration offset on Y axis (anterior) */
public class FusionCorregistrationDecrYAction extends FusionCorregistrationAction {

  /** ID */
  public static final String ID = "FusionCorregistrationDecrY";

  /**
   * Creates a new FusionCorregistrationDecrYAction object.
   * 
   * @param controller
   *          the fusion corregistration controller
   */
  public FusionCorregistrationDecrYAction(final FusionCorregistrationModel controller) {
    // The label "A" is paired with a decrement on Y.
    super(controller, ID, "A", "TriangleLeft.png");
    super.setTooltip(Language.translate("Fusion coregistration") + " : " + Language.translate("Move to Anterior"));
  }

  /**
   * Shift takes the fast step. A null controller makes the click do nothing.
   */
  public void actionPerformed(final ActionEvent e) {
    if (controller != null) {
      if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
        // speedy cursor handled thru shift key
        controller.decrementFastY();
      } else {
        controller.decrementY();
      }
    }
  }

}
