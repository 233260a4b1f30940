/*
 * Event fired by the coregistration model after all three offsets are set back to zero.
 */
package lorratec.om.image.layer.fusion;

import lorratec.util.event.Event;

public class FusionCorregistrationResetEvent extends Event<FusionCorregistrationModel> {

	public FusionCorregistrationResetEvent(FusionCorregistrationModel source) {
		super(source);
	}
}
