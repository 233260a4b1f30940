/*
 * Tree node for an image content item that hands reading to an embedded DSRImageReferenceValue and
 * exposes that value's SOP UIDs, frame list and presentation state through getters that only
 * forward the call.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.DicomUids;
import lorratec.om.image.dicomHeader;

public class DSRImageTreeNode extends DSRDocumentTreeNode {
	DSRImageReferenceValue value = new DSRImageReferenceValue();

	public DSRImageTreeNode(int nodeType, String location) {
		super(nodeType, location);
	}

	@Override
	protected boolean readContentItem(dicomHeader header) {
		return value.readSequence(header);
	}

	@Override
	public String toString() {
		return super.toString() + " " + value;
	}

	public DSRImageFrameList getFrameList() {
		return value.getFrameList();
	}

	public DSRCompositeReferenceValue getPresentationState() {
		return value.getPresentationState();
	}

	public String getSOPClassUID() {
		return value.getSOPClassUID();
	}

	public String getSOPInstanceUID() {
		return value.getSOPInstanceUID();
	}

	public DSRImageReferenceValue getValue() {
		return value;
	}

	/**
	 * @return the modality derived from the referenced SOP class UID
	 */
	public String getReferencedModality() {
		String modality;
		// The result depends only on the SOP class UID stored in value, so it is meaningful only
		// after readContentItem has run.
		String sopClassUid = getSOPClassUID();
		modality = DicomUids.getModalityFromSopClassUid(sopClassUid);
		return modality;
	}

}
