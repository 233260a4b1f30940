/*
 * Message holding one annotation URI in slot 0 and the fromTmr flag in slot 1, read back by
 * position with casts matching the constructor's order.
 */
package lorratec.measure.message;

import java.net.URI;

import lorratec.net.Message;

public class GetAnnotationSerializedDataTextMessage extends Message {

	private static final long serialVersionUID = -2911481110849794032L;

	public GetAnnotationSerializedDataTextMessage(URI annotationUri, boolean fromTmr) {
		put(annotationUri);
		put(fromTmr);
	}

	public URI getAnnotationUri() {
		return (URI) get(0);
	}

	public boolean isFromTmr() {
		return (Boolean) get(1);
	}


}
