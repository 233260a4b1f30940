/*
 * Waveform tree node that hands all content item reading to a waveform reference value created in
 * its constructor.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.dicomHeader;

/**
 * Model of a Waveform tree node.
 */
public class DSRWaveformTreeNode extends DSRDocumentTreeNode {

	private DSRWaveformReferenceValue value;

	public DSRWaveformTreeNode(int type, String defType) {
		super(type, defType);

		value = new DSRWaveformReferenceValue();
	}

	protected boolean readContentItem(dicomHeader item) {
		return value.readSequence(item);
	}
}
