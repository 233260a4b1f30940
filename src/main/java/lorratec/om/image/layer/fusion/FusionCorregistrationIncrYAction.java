package lorratec.om.image.layer.fusion;

import java.awt.event.ActionEvent;

import lorratec.util.Language;

/** Change Fusion corregistration offset on Y axis (posterior) */
public class FusionCorregistrationIncrYAction extends FusionCorregistrationAction {

  /** ID */
  public static final String ID = "FusionCorregistrationIncrY";

  /**
   * Creates a new FusionCorregistrationIncrYAction object.
   * 
   * @param controller
   *          the fusion corregistration controller
   */
  public FusionCorregistrationIncrYAction(final FusionCorregistrationModel controller) {
    // The label "P" is paired with an increment on Y.
    super(controller, ID, "P", "TriangleRight.png");
    super.setTooltip(Language.translate("Fusion coregistration") + " : " + Language.translate("Move to Posterior"));
  }

  /**
   * Shift takes the fast step. A null controller makes the click do nothing.
   */
  public void actionPerformed(final ActionEvent e) {
    if (controller != null) {
      if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
        // speedy cursor handled thru shift key
        controller.incrementFastY();
      } else {
        controller.incrementY();
      }
    }
  }

}
