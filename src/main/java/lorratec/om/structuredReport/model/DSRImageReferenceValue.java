package lorratec.om.structuredReport.model;

import lorratec.om.image.dicomHeader;

/**
 * Reference to an image, with an optional frame list and an optional
 * presentation state.
 */
public class DSRImageReferenceValue extends DSRCompositeReferenceValue {
	DSRCompositeReferenceValue presentationState = new DSRCompositeReferenceValue();
	DSRImageFrameList frameList = new DSRImageFrameList();

	public DSRImageReferenceValue() {	}

	@Override
	protected boolean readItem(dicomHeader header) {
		// The SOP class and instance are mandatory; when they fail, the frame list and
		// presentation state are left unread.
		if (!super.readItem(header)) {
			return false;
		}

		// The result is ignored, so an image reference without a frame list still reads as valid.
		frameList.read(header); // optional

		// The presentation state is optional too; when absent it stays empty, and toString leaves
		// it out.
		presentationState.readSequence(header);
		return true;
	}

	@Override
	public String toString() {
		String s = super.toString();
		if (!presentationState.isEmpty()) {
			s += " pres. state:" + presentationState;
		}
		if (!frameList.isEmpty()) {
      s += ", " + frameList;
    }
		return s;
	}

	/**
	 * Referenced presentation state, empty if none was present.
	 */
	public DSRCompositeReferenceValue getPresentationState() {
		return presentationState;
	}

	/**
	 * This attribute specifies which frames are actually referenced within an SOP
	 * Instance. The individual frames are identified by non-zero frame numbers.
	 */
	public DSRImageFrameList getFrameList() {
		return frameList;
	}

}
