/*
 * Message holding JSON text in slot 0 and the fromTmr flag in slot 1; getters read them back by
 * position.
 */
package lorratec.measure.message;

import lorratec.net.Message;

public class GetDocumentJsonMessage extends Message {

	private static final long serialVersionUID = -1916357854194443176L;

	public GetDocumentJsonMessage(String json, boolean fromTmr) {
		put(json);
		put(fromTmr);
	}

	public String getJson() {
		return (String) get(0);
	}

	public boolean isFromTmr() {
		return (Boolean) get(1);
	}
}
