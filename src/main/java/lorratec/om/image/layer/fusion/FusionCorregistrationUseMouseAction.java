/*
 * Toggle action bound to a coregistration model, with no state of its own: it reads and writes the
 * model's mouse flag. Setting a new value therefore fires the model's activation event when the
 * flag changes.
 */
package lorratec.om.image.layer.fusion;

import lorratec.awt.actions.ToggleAction;
import lorratec.util.Language;

public class FusionCorregistrationUseMouseAction extends ToggleAction {

	public static final String ID = "FusionCorregistrationUseMouse";
	protected FusionCorregistrationModel controller;

	public FusionCorregistrationUseMouseAction(FusionCorregistrationModel controller) {

		super(ID, Language.translate("Enable mouse fusion coregistration"), "mover.gif");
		setSelectedLayout("M", Language.translate("Enable mouse fusion coregistration"));
		this.controller = controller;
	}

	@Override
	public boolean getValue() {

		return controller.isUsingMouse();
	}

	@Override
	public void setValue(boolean newValue) {

		controller.setUsingMouse(newValue);
	}
}
