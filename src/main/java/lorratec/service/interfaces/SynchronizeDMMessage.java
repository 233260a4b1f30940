/*
 * Sends one dm document for synchronization under the given ident, stored in slot 0, with security
 * level 4.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.om.dm;

public class SynchronizeDMMessage extends Message
{
	static final long serialVersionUID = 123456L;

	public SynchronizeDMMessage(String ident, dm toSend)
	{
		super(ident);

		put(toSend);
		this.setSecurityLevel(4);
	} //  SynchronizeDMMessage(String,dm)

	public dm getDoc  () {return (dm)get(0);}

} //  SynchronizeDMMessage
