package lorratec.service.interfaces;

import lorratec.net.Message;

/**
 * This message is used to retrieve the user groups available
 */
public class RetrieveUserGroupsMessage extends Message
{

	/** The Constant serialVersionUID. */
	private static final long	serialVersionUID	= 6809012066715301722L;

}
