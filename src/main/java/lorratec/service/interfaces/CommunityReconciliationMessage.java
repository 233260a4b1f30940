package lorratec.service.interfaces;

import java.util.List;

import lorratec.db.UserParam;
import lorratec.net.Message;

/**
 * 
 * This message is used to transmit to the social worker the data that it should
 * compare aganinst the registry for each group.
 * 
 * Index 0 - current elIs on TM server for this group Index 1 - current elIds
 * on TM server for this group Index 2 - the groups
 * 
 * Observations: from a client point of view, elIs will probably be redundant
 */
public class CommunityReconciliationMessage extends Message
{

	private static final long serialVersionUID = -5974467744635037026L;

	@SuppressWarnings("rawtypes")
	public CommunityReconciliationMessage(List<Integer> elIs, List<String> elIds, List<UserParam> groups)
	{
		put(elIs);
		put(elIds);
		put(groups);
	}

	@SuppressWarnings("unchecked")
	public List<Integer> getElIs()
	{
		return (List<Integer>) get(0);
	}

	@SuppressWarnings( "unchecked" )
	public List<String> getElIds()
	{
		return (List<String>) get(1);
	}

	@SuppressWarnings( "unchecked" )
	public List<UserParam> getGroups()
	{
		return (List<UserParam>) get(2);
	}
}
