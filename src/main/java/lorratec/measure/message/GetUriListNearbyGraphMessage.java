/*
 * Message holding a URI list, an RDF syntax key and the fromTmr flag in slots 0, 1 and 2; each
 * getter casts its slot back to the type put there.
 */
package lorratec.measure.message;

import java.net.URI;
import java.util.List;

import lorratec.net.Message;

public class GetUriListNearbyGraphMessage extends Message {

	private static final long serialVersionUID = 2424190735933749967L;

	public GetUriListNearbyGraphMessage(List<URI> uriList, String rdfSyntaxKey, boolean fromTmr) {
		put(uriList);
		put(rdfSyntaxKey);
		put(fromTmr);
	}

	@SuppressWarnings("unchecked")
	public List<URI> getUriList() {
		return (List<URI>) get(0);
	}

	public String getRdfSyntaxKey() {
		return (String) get(1);
	}

	public boolean isFromTmr() {
		return (Boolean) get(2);
	}


}
