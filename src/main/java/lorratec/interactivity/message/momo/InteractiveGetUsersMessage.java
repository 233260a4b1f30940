/*
 * Message subclass with no fields of its own beyond a serialVersionUID.
 */
package lorratec.interactivity.message.momo;

import lorratec.net.Message;

public class InteractiveGetUsersMessage extends Message
{
	static final long serialVersionUID = 230184;
}
