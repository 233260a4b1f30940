/*
 * Sends worklist data under the given ident, stored in slot 0.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.worklist.WorklistData;

public class SendWorklistMessage extends Message
{
	static final long serialVersionUID = 123456L;

	public SendWorklistMessage(String ident, WorklistData worklistData)
	{
		super(ident);

		put(worklistData);
	} //  SendWorklistMessage(String,WorklistData)

	public WorklistData getWorklistData()
	{
		// The size check covers an empty message, returning null instead of reading a missing
		// slot.
		if(size() > 0)
			return (WorklistData)get(0);
		else
			return null;
	} //  getWorklistData()

} //  SendWorklistMessage
