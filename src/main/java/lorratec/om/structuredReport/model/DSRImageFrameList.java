/*
 * Holds the referenced frame numbers of an image reference as one raw string, which stays null
 * until read finds the element.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.properties.IFunctionProperties;

/**
 * Frame number list, encoded as (0008,1160) Referenced Frame Number (multiple
 * values separated by \)
 * 
 */
public class DSRImageFrameList implements IFunctionProperties {
	String value;

	public DSRImageFrameList() {}

	/**
	 * Returns false and leaves value untouched when the header has no frame-number element;
	 * otherwise stores that element's string as is, without splitting it into numbers.
	 */
	public boolean read(dicomHeader header) {
		// (0008,1160) Referenced Frame Number
		dicomTLV treferencedFrameNumber = header.getTLV(528736);
		if (treferencedFrameNumber == null) {
			return false;
		}
		value = treferencedFrameNumber.getString();
		return true;
	}

	@Override
  public String toString() {
		return getClass().getName() + " Frame list: " + value;
	}

	public boolean isEmpty() {
		return value == null || value.isEmpty();
	}

	public String getValue() {
		return value;
	}

	@Override
	public String getCategory() {
		return "DSRFrameList";
	}
}
