/*
 * Carries report status update info in slot 0 and a fromTmr flag in slot 1, which the getters read
 * back. Security level 4 is set at construction.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.om.routingDm.UpdateReportStatusInfo;

public class UpdateReportStatusMessage extends Message
{
	static final long serialVersionUID = 123456L;

	public UpdateReportStatusMessage(String ident, UpdateReportStatusInfo info, boolean fromTmr)
	{
		super(ident);

		put(info);
		put(fromTmr);
		this.setSecurityLevel(4);
	}

	public UpdateReportStatusInfo getInfo() {return (UpdateReportStatusInfo)get(0);}
	public boolean getFromTmr() {return (Boolean)get(1);}

} //  UpdateReportStatusMessage
