/*
 * Event that the coregistration model fires when its mouse mode actually changes; it carries only
 * the model as its source.
 */
package lorratec.om.image.layer.fusion;

import lorratec.util.event.Event;

public class FusionCorregistrationMouseActivationEvent extends Event<FusionCorregistrationModel> {

	public FusionCorregistrationMouseActivationEvent(FusionCorregistrationModel source, boolean isUsingMouse) {

		super(source);
	}

}
