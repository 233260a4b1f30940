/*
 * Reads a waveform reference's channel values from a DICOM header as a list of (multiplex group
 * number, channel number) pairs. Each pair is appended to the items Vector. Read never clears the
 * Vector, so calling it again on the same instance adds more pairs.
 */
package lorratec.om.structuredReport.model;

import java.util.Enumeration;
import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.structuredReport.types.Types;

/**
 * Model of a Waveform reference channel list.
 */
public class DSRWaveformChannelList {

	public static class DSRWaveformChannelItem {
		private int multiplexGroupNumber;
		private int channelNumber;

		public DSRWaveformChannelItem(int multiplexGroupNumber,
				int channelNumber) {
			this.multiplexGroupNumber = multiplexGroupNumber;
			this.channelNumber = channelNumber;
		}

	}

	private Vector items = new Vector();

	public DSRWaveformChannelList() {
	}

	/**
	 * Values are taken two at a time, in order. An odd trailing value is dropped, and a pair is
	 * kept only if both values are Integer. Always returns true, even when the tag is missing or
	 * has no values. Example: values 1,2,1,3,5 give the items (1,2) and (1,3), and the 5 is
	 * ignored.
	 */
	public boolean read(dicomHeader header) {
		// tag (0040,A0B0): values come as pairs of multiplex group number and channel number
		dicomTLV valueTlv = header.findATLV(4235440);
		Vector values = Types.getValuesFromVR(valueTlv);
		if (values != null) {
			for (Enumeration enumeration = values.elements(); enumeration
					.hasMoreElements();) {
				Object multiplexGroupNumberObj = enumeration.nextElement();
				if (enumeration.hasMoreElements()) {
					Object channelNumberObj = enumeration.nextElement();
					if (channelNumberObj instanceof Integer && multiplexGroupNumberObj instanceof Integer) {
						Integer multiplexGroupNumber = (Integer)multiplexGroupNumberObj;
						Integer channelNumber = (Integer)channelNumberObj;
						items.addElement(new DSRWaveformChannelItem(
								multiplexGroupNumber, channelNumber));
					}
				}
			}
		}

		return true;
	}
}
