/*
 * Acknowledgement message holding an elID, its recipients, the sender, a CommunityStatus and a
 * forward-hop sender in fields 0 to 4, each read back by position.
 */
package lorratec.service.interfaces;

import java.util.Collection;

import lorratec.community.enums.CommunityStatus;
import lorratec.net.Message;

public class CommunityAcknowledgementMessage extends Message
{
    private static final long serialVersionUID = -5676050045882104628L;
	public CommunityAcknowledgementMessage(String elID,  Collection<String> recipients, String sender, CommunityStatus status, String forwardHopSender)
	{
		put(elID);
		put(recipients);
		put(sender);
		put(status);
        put(forwardHopSender); // we need to keep this information up to here
	}
	
	public String getElID()
	{
		return (String) get(0);
	}
	
	
	@SuppressWarnings("unchecked")
	public Collection<String> getRecipients()
	{
		return (Collection<String>) get(1);
	}
	
	public String getSender()
	{
		return (String) get(2);
	}
	
	public CommunityStatus getStatus()
	{
		return (CommunityStatus) get(3);
	}
	
	public String getForwardHopSender()
	{
		String retValue = "";
		// A message with only four fields yields an empty string instead of an index error, while
		// a stored null is returned as null.
		if (size() > 4)
			retValue = (String) get(4);
		return retValue;
	}

}
