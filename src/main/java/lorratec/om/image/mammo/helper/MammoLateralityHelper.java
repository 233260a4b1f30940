package lorratec.om.image.mammo.helper;

import org.apache.commons.lang3.StringUtils;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.enums.Side;

public final class MammoLateralityHelper {

    private MammoLateralityHelper() {}

    /**
     * Return true if the image looks like a right mammo image.
     * 
     * @param imageSlice the image
     * @return true if the image is of right laterality.
     */
    public static boolean isMammoImageRightLaterality(ImageSlice imageSlice) {

        if (imageSlice != null) {
            // A missing DICOM image counts as unknown laterality.
            Side side = imageSlice.getDicomImage() != null ? imageSlice.getDicomImage().getLeftRight() : Side.UNKNOWN;
            if (side != Side.UNKNOWN) {
                return side == Side.RIGHT ^ imageSlice.isImageHorizontalFlipped();
            } else if (imageSlice.getDicomImage() != null && imageSlice.getDicomImage().getDicomStudy() != null) {
                // Fallback when the image has no laterality: the first letter of the study index
                // name, "R" or "L" in either case, decides, again inverted by a flip.
                String indexname = imageSlice.getDicomImage().getDicomStudy().getIndexName();

                if (StringUtils.isNotBlank(indexname)) {
                    return ("R".equalsIgnoreCase(indexname.substring(0, 1)) && !imageSlice.isImageHorizontalFlipped())
                            || ("L".equalsIgnoreCase(indexname.substring(0, 1)) && imageSlice.isImageHorizontalFlipped());
                }
            }
        }
        // Null slices, unknown sides and blank or other index names all count as not right.
        return false;
    }
}
