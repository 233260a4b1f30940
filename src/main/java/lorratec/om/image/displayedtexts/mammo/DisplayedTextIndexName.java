/*
 * Shows, in MAMMO mode, the display form of the image's indexing name, which is built by
 * IndexNameBuilder and passed through InstanceDisplayLayout.getDisplayIndexName. It is drawn at
 * one and a half times the base font size. It is valid only when text display is on for the slice,
 * the slice is large enough and the window param is in MAMMO mode. It is visible whenever the
 * viewer's display-text flag is set and the slice is not navigating, and unlike the other mammo
 * texts here it does not require dev mode.
 */
package lorratec.om.image.displayedtexts.mammo;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.InstanceDisplayLayout;
import lorratec.om.image.dicomImage;
import lorratec.om.image.displayedtexts.DisplayedText;
import lorratec.om.image.displayedtexts.DisplayedTextBasicPainter;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.mammo.builder.IndexNameBuilder;

public class DisplayedTextIndexName extends DisplayedText {

    public DisplayedTextIndexName(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);
        setPainter(new DisplayedTextBasicPainter(this) {
            @Override
            public int getFontSize() {
                // The size is scaled and truncated like the other mammo labels, so a base size of
                // 10 becomes 15.
                return (int) (super.getFontSize() * 1.5);
            }
        });
    }

    @Override
    public Object getText() {
        dicomImage dicomImage = getImageSlice().getDicomImage();
        // A missing image or study returns null, the no-text value, before the builder is called.
        if (dicomImage == null || dicomImage.getDicomStudy() == null) {
            return null;
        }

        String indexingName = IndexNameBuilder.getInstance().build(dicomImage);
        return InstanceDisplayLayout.getDisplayIndexName(indexingName);
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) return false;
        if (!getImageSlice().getSliceParam().isTextDisplayed()) return false;
        if (!isSliceLargeEnoughToDisplayText()) return false;

        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
        // A missing viewer or window param falls through to false instead of being dereferenced.
        if (imageSliceViewer != null) {
            ImageWindowParam imageWindowParam = imageSliceViewer.getImageWindowParam();
            if (imageWindowParam != null) {
                return  imageWindowParam.getMode() == ViewerMode.MAMMO;
            }
        }
        return false;
    }

    @Override
    public boolean isVisible() {
        if (getImageSlice().isNavigating()) return false;

        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();

        // The slice param and the viewer are checked first, and then the display-text flag alone
        // decides visibility.
        if (getImageSlice().getSliceParam() == null) return false;

        if (imageSliceViewer == null) return false;

        return imageSliceViewer.getImageWindowParam().getDisplayText();
    }


    @Override
    public DisplayedTextList.Corner getCorner() {
        return getCornerForMammo(super.getCorner());
    }
}
