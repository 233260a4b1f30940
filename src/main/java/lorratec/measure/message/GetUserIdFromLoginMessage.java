/*
 * Message holding a login name in slot 0 and the isFromTmr flag in slot 1, read back in that
 * order.
 */
package lorratec.measure.message;

import lorratec.net.Message;

public class GetUserIdFromLoginMessage extends Message {
	
	private static final long serialVersionUID = -1916357854194443176L;

	public GetUserIdFromLoginMessage(String loginName, boolean isFromTmr) {
		put(loginName);
		put(isFromTmr);
	}

	public String getLoginName() {
		return (String) get(0);
	}

	public boolean isFromTmr() {
		return (Boolean) get(1);
	}
}
