/*
 * Creates an open-file adapter owned by the application's reference frame and registers it.
 */
package lorratec.entity.tmrgp.opentdf;

import lorratec.generic.thisLorratecApplication;

public class AppleEventListener
{
	public void execute()
	{
		AppleEventAdapter adapter = new AppleEventAdapter(thisLorratecApplication
						.getReferenceFrame());
		adapter.register();
	}
}
