/*
 * Common base of the upgrade messages: a Vector whose element positions hold each message's
 * fields, sent as a RemoteServiceMessage.
 */
package lorratec.upgrade;

import java.util.Vector;

import lorratec.entity.tms.remoteService.RemoteServiceMessage;

public class BEUMessage
	extends Vector
	implements RemoteServiceMessage
{
	private static final long serialVersionUID = -1506570237777912126L;
}
