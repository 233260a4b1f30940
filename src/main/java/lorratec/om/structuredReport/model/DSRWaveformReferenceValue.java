/*
 * Reads the inherited composite reference fields from an item first, and fills the channel list
 * from the same item only if that succeeds.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.dicomHeader;

public class DSRWaveformReferenceValue extends DSRCompositeReferenceValue {

	private DSRWaveformChannelList channelList;

	public DSRWaveformReferenceValue() {
		channelList = new DSRWaveformChannelList();
	}

	protected boolean readItem(dicomHeader item) {
		if (!super.readItem(item)) {
			return false;
		}

		channelList.read(item);
		return true;
	}

}
