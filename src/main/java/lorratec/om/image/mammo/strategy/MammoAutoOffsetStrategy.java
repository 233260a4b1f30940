/*
 * Computes and enforces the horizontal offset limit that keeps a mammography slice against the
 * image border for its breast side, and applies zoom changes to the slice. getLimitOffset turns
 * the slice width, current horizontal zoom and displayed image width into a signed pixel limit.
 * stickToBorder clamps a proposed offset against the limit the slice itself reports. setZoomFactor
 * records the previous ratio first, may recompute the ratio, then applies the zoom and only
 * afterwards recomputes offsets.
 */
package lorratec.om.image.mammo.strategy;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.imagemanager.HangingProtocolImageManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.om.image.enums.Side;

public class MammoAutoOffsetStrategy {
	private final ImageSlice imageSlice;
	
	public MammoAutoOffsetStrategy(ImageSlice imageSlice) {
		this.imageSlice = imageSlice;
	}

	/**
	 * Returns 0 when slice parameters, the image, its study or a non-empty index name are missing.
	 * Otherwise, for example, width 400 with zoom 2.0 and displayed width 400 gives a ratio of 0.5
	 * and a limit of 500 * 0.5 = 250.
	 */
	public int getLimitOffset() {
		dicomImage di = imageSlice.getDicomImage();
		
		if (imageSlice.getSliceParam() == null || di == null 
			|| di.getDicomStudy() == null 
			|| di.getDicomStudy().getIndexName() == null 
			|| di.getDicomStudy().getIndexName().isEmpty()) {
			return 0;
		}
		
		// the side is taken from the first character of the study index name
		Side side = Side.get(di.getDicomStudy().getIndexName().substring(0, 1));
		
		float temp = imageSlice.getWidth() / (imageSlice.getSliceParam().getCurrentZoomX() * di.getDisplayedDimension().width);
		float limit = 500 * (1 - temp);
		// The limit is negative for a right-side image and positive for any other side.
		return (int) (side == Side.RIGHT? -limit : limit);
	}
	
	public void setZoomFactor(float f) {
		boolean isZoom100Action = false;
		setZoomFactor(f, isZoom100Action);
	}
	
	public void setZoomFactor(float f, boolean isZoom100Action) {
		imageSlice.setLastRatio();
	
	    // recompute the ratio only when the image has its final dimensions
	    if (thisLorratecApplication.getBooleanProperty("protoMammoMV", false)
	            && imageSlice.getDicomImage().getWidth() == imageSlice.getDicomImage().getFinalWidth()
	            && imageSlice.getDicomImage().getHeight() == imageSlice.getDicomImage().getFinalHeight()) {
	        HangingProtocolImageManager.computeAndSetRatio(imageSlice, imageSlice.getDicomImage(), imageSlice.getSliceParam());
	    }
	
		imageSlice.setZoomInsideForGlobalZoom(f);
		imageSlice.setOffsets(isZoom100Action);
	}
	
	/**
	 * A right-side offset may not go below the limit and a left-side one may not go above it; for
	 * example, a right limit of -250 turns -300 into -250. The side here comes from getLeftRight,
	 * not from the study index name.
	 */
	public int stickToBorder(int offsetX) {
		// for mammo, stick to the border depending on the side (right or left)
		if (imageSlice.getSliceParam() != null &&
			 imageSlice.getDicomImage() != null) {
			
			Side side = imageSlice.getDicomImage().getLeftRight();
		    if (side != Side.UNKNOWN) {
		        int limit = imageSlice.getLimitOffset();
		        if (side == Side.RIGHT && offsetX < limit) {
		            offsetX = limit;
		        } else if (side == Side.LEFT && offsetX > limit) {
		            offsetX = limit;
		        }
		    }
		}
		return offsetX;
	}
}
