/*
 * Carries element status update info in slot 0 and, in slot 1, a flag for whether it comes from
 * the scheduler. Security level 4 is set at construction.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.om.routingDm.UpdateElementStatusInfo;

public class UpdateElementStatusMessage extends Message
{
	static final long serialVersionUID = 123456L;

	public UpdateElementStatusMessage(String ident, UpdateElementStatusInfo info, boolean fromScheduler)
	{
		super(ident);

		put(info);
		put(fromScheduler);
		this.setSecurityLevel(4);
	}

	public UpdateElementStatusInfo getInfo() {return (UpdateElementStatusInfo)get(0);}
	public boolean getfromScheduler() {return (Boolean)get(1);}

} //  UpdateElementStatusMessage
