/*
 * Narrows the coordinate text to 2D use. It is shown only when the image has both orientation and
 * position defined, and it is valid only in viewers that are neither in mammo mode nor a 3D
 * viewer.
 */
package lorratec.om.image.displayedtexts;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.viewer.ViewerType;

class DisplayedTextXYZ2D extends DisplayedTextXYZ {

	public DisplayedTextXYZ2D(final ImageSlice imageSlice, final DisplayedTextList.Corner corner, final float priority) {
		super(imageSlice, corner, priority);
	}

	@Override
	public boolean isVisible() {

		final dicomImage dicomImage = getImageSlice().getDicomImage();

		// Keeps the inherited text-flag check and adds the image geometry requirements.
		return super.isVisible() && dicomImage != null && dicomImage.isImageOrientationDefined() && dicomImage.isImagePositionDefined();
	}

	@Override
	public boolean isValid() {

		final ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
		// super.isValid is not called, so these viewer checks replace the ImageWindowSlice and
		// special paint mode tests rather than adding to them.
		return imageSliceViewer != null && imageSliceViewer.getImageWindowParam() != null && imageSliceViewer.getImageWindowParam().getMode() != ViewerMode.MAMMO && imageSliceViewer.getImageWindowParam().getViewerType() != ViewerType.VIEWER_3D;
	}
}
