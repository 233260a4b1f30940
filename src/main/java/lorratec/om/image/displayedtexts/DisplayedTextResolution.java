/*
 * Shows the current image's dimensions as width x height x depth, for example "512x512x1". isValid
 * excludes mammography mode and the 3D viewer. isVisible hides the text when there is no slice
 * parameters or viewer, when no image or a pseudo image is shown, when window text is off, when
 * the slice is too small, and during navigation.
 */
package lorratec.om.image.displayedtexts;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.viewer.ViewerType;

public class DisplayedTextResolution extends DisplayedText {

    public DisplayedTextResolution (ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority)
    {
        super(imageSlice, corner, priority);
    }

    @Override
    public Object getText() {

       
        // During navigation a single space is returned instead of the dimensions, so the text
        // stays non-empty; isVisible hides the line then anyway.
        if (getImageSlice().isNavigating()) {
            return " ";
        }

        dicomImage image = getImageSlice().getCurrentlyDisplayedDicomImage();

        if (image != null)
            return image.getWidth()+"x"+image.getHeight()+"x"+image.getDepth();

        // Empty when no image is currently displayed.
        return "";
    }


	@Override
	public boolean isValid() {
		//
		//  Check parent
		//
		if (!super.isValid()) {
			return false;
		}
		if (!getImageSlice().getSliceParam().isTextDisplayed()) {
			return false;
		}
		ImageSliceViewer isv = getImageSlice().getImageSliceViewer();
        if (isv == null) {
            return false;
        }
		// Disabled in mammography mode and in the 3D viewer type.
		return isv.getImageWindowParam().getMode() != ViewerMode.MAMMO && isv.getImageWindowParam().getViewerType() != ViewerType.VIEWER_3D;
	}

    @Override
	public boolean isVisible() {

        ImageSliceViewer isv = getImageSlice().getImageSliceViewer();
        if (getImageSlice().getSliceParam() == null) {
            return false;
        }
        if (isv == null) {
            return false;
        }
        // Visibility is judged from getDicomImage, while the text comes from
        // getCurrentlyDisplayedDicomImage.
        dicomImage currentlyDisplayedImage = getImageSlice().getDicomImage();
        if (currentlyDisplayedImage == null ) {
            return false;
        }

        if (currentlyDisplayedImage.isPseudo()) {
            return false;
        }

        if (!isv.getImageWindowParam().getDisplayText()) {
            return false;
        }

        if (!isSliceLargeEnoughToDisplayText()) {
            return false;
        }

        if (getImageSlice().isNavigating()) {
            return false;
        }
        return true;
    }

}
