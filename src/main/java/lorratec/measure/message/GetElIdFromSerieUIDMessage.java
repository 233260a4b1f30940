/*
 * Message holding a series UID string in slot 0 and the isFromTmr flag in slot 1, read back in
 * that order.
 */
package lorratec.measure.message;

import lorratec.net.Message;

public class GetElIdFromSerieUIDMessage extends Message {

	private static final long serialVersionUID = -1916357854194443176L;

	public GetElIdFromSerieUIDMessage(String serieUID, boolean isFromTmr) {
		put(serieUID);
		put(isFromTmr);
	}

	public String getSerieUID() {
		return (String) get(0);
	}

	public boolean isFromTmr() {
		return (Boolean) get(1);
	}
}
