/*
 * Shows the playback speed of a dynamic image sequence in images per second, derived from the
 * sequence's per-frame display delay. isValid requires slice text display to be on, no special
 * paint mode, and a special dynamic viewer type. isVisible requires slice parameters, a viewer,
 * and the viewer's display-text flag.
 */
package lorratec.om.image.displayedtexts;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;

import telvetro.om.image.dynamic.DynamicImageWindowSlice;

public class DisplayedTextFrameRate extends DisplayedText {

	public DisplayedTextFrameRate(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
		super(imageSlice, corner, priority);
	}

	@Override
	public Object getText() {
		if(!(getImageSlice() instanceof DynamicImageWindowSlice)) {
			return null;
		}
		
		// Converts milliseconds per frame to frames per second, truncated: 40 ms gives 25, and 300
		// ms gives 3.
		int frameRate = (int) (1000f/((DynamicImageWindowSlice)getImageSlice()).getImageSequence().getDisplayRateInMillis());
		return frameRate + " im/s";
	}
	
	@Override
	public boolean isValid() {
		if(!super.isValid()) {
			return false;
		}

		if (!getImageSlice().getSliceParam().isTextDisplayed()) {
			return false;
		}

		return !getImageSlice().specialPaintMode
				&& getImageSlice().getImageSliceViewer().getImageWindowParam().isSpecialDynamicViewerType();
	}
	

	@Override
	public boolean isVisible() {
		ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
		if (getImageSlice().getSliceParam() == null)
			return false;

		if (imageSliceViewer == null)
			return false;
		return imageSliceViewer.getImageWindowParam().getDisplayText();
	}

	@Override
	protected boolean isDisplayOnAllSlices() {
		return true;
	}
	
	
}
