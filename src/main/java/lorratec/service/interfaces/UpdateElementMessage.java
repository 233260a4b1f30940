/*
 * Carries element update info in slot 0 and, in slot 1, a flag for whether it comes from the
 * storer. Security level 4 is set at construction.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.om.routingDm.UpdateElementInfo;

public class UpdateElementMessage extends Message
{
	static final long serialVersionUID = 123456L;

	public UpdateElementMessage(String ident, UpdateElementInfo info, boolean fromStorer)
	{
		super(ident);

		put(info);
		put(fromStorer);
		this.setSecurityLevel(4);
	}

	public UpdateElementInfo getInfo() {return (UpdateElementInfo)get(0);}
	public boolean getfromStorer() {return (Boolean)get(1);}

} //  UpdateElementMessage
