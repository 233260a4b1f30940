/*
 * Prints a date in double-size font, visible only in slices drawn through a filmer objects
 * provider and always enabled for filmer printing. The constructor starts from the image-date
 * comment and switches to the first date the header actually holds, trying acquisition, then
 * series, then study date.
 */
package lorratec.om.image.displayedtexts;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.dicomprint.image.FilmerObjectsProvider;

public class DisplayedTextCommentDateFilmer extends DisplayedTextComment {

    public DisplayedTextCommentDateFilmer(ImageSlice imageSlice) {
        super(imageSlice, new ImageWindowParam.ImageComments("0x00080023").get(0), DisplayedTextList.Corner.TOPRIGHT,
                50);

        // A tag whose group is 0 is treated as absent. The slice must already have an image and
        // header when constructed. If no date tag is present, the image-date comment is kept.
        dicomTLV tlv = imageSlice.getDicomImage().getDicomHeader().getTLV(524323); // 0x00080023 image date
        if (tlv.getGroup() == 0) {
            tlv = imageSlice.getDicomImage().getDicomHeader().getTLV(524322); // 0x00080022 acquisition date
            if (tlv.getGroup() != 0) {
                setImageComment(new ImageWindowParam.ImageComments("0x00080022").get(0));
            } else {
                tlv = imageSlice.getDicomImage().getDicomHeader().getTLV(524321); // 0x00080021 series date
                if (tlv.getGroup() != 0) {
                    setImageComment(new ImageWindowParam.ImageComments("0x00080021").get(0));
                } else {
                    tlv = imageSlice.getDicomImage().getDicomHeader().getTLV(524320); // 0x00080020 study date
                    if (tlv.getGroup() != 0) {
                        setImageComment(new ImageWindowParam.ImageComments("0x00080020").get(0));
                    }
                }
            }
        }
        setPainter(new DisplayedTextBasicPainter(this) {
            @Override
            public int getFontSize() {
                return super.getFontSize() * 2;
            }
        });
    }

    @Override
    public boolean isVisible() {
        return isDrawnInAFilmer();
    }

    @Override
    public boolean isFilmerPrintEnabled() {
        return true;
    }

    /**
     * The objects provider's type decides whether the slice is being rendered for film.
     */
    private boolean isDrawnInAFilmer() {
        return (imageSlice != null)
                && (imageSlice.getObjectsProvider() != null)
                && (imageSlice.getObjectsProvider() instanceof FilmerObjectsProvider);
    }

}
