package lorratec.om.image.layer.fusion;

import java.awt.event.ActionEvent;

import lorratec.util.Language;

/** Change Fusion corregistration offset on Z axis (head) */
public class FusionCorregistrationIncrZAction extends FusionCorregistrationAction {

  /** ID */
  public static final String ID = "FusionCorregistrationIncrZ";

  /**
   * Creates a new FusionCorregistrationIncrZAction object.
   * 
   * @param controller
   *          the fusion corregistration controller
   */
  public FusionCorregistrationIncrZAction(final FusionCorregistrationModel controller) {
    // The label "H" and the up arrow are paired with an increment on Z.
    super(controller, ID, "H", "TriangleUp.png");
    super.setTooltip(Language.translate("Fusion coregistration") + " : " + Language.translate("Move to Head"));
  }

  /**
   * Shift takes the fast step. A null controller makes the click do nothing.
   */
  public void actionPerformed(final ActionEvent e) {
    if (controller != null) {
      if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
        // speedy cursor handled thru shift key
        controller.incrementFastZ();
      } else {
        controller.incrementZ();
      }
    }
  }

}
