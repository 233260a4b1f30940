/*
 * Message holding a list of series UIDs in slot 0 and the isFromTmr flag in slot 1.
 */
package lorratec.measure.message;

import java.util.List;

import lorratec.net.Message;

public class GetMeasuresFromSeriesMessage extends Message {

	private static final long serialVersionUID = -1916357854194443176L;

	public GetMeasuresFromSeriesMessage(List<String> seriesUID, boolean isFromTmr) {
		put(seriesUID);
		put(isFromTmr);
	}


	@SuppressWarnings("unchecked")
	public List<String> getSeriesUID() {
		return (List<String>) get(0);
	}

	public boolean isFromTmr() {
		return (Boolean) get(1);
	}
}
