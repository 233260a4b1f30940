/*
 * Shows an orange "CAL" tag in black text when the slice's image is calibrated or its pixel
 * spacing differs from its imager pixel spacing.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Color;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;

public class DisplayedTextCal extends DisplayedTextActor {
    public DisplayedTextCal(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);
        setPainter(new DisplayedTextBasicPainter(this) {
            @Override
            protected Color getBackgroundColor() {
                return Color.ORANGE;
            }

            @Override
            public Color getColor() {
                return Color.BLACK;
            }
        });
    }

    @Override
    public Object getText() {
        return "CAL";
    }

    @Override
    public boolean isVisible() {
        // Hidden while the slice is navigating, and also when the slice has no image.
        if (getImageSlice().isNavigating()) {
            return false;
        } else {
            dicomImage image = getImageSlice().getDicomImage();
            return image != null && (image.isCalibrated() || image.isPixelSpacingAndImagerPixelSpacingDifferent());
        }

    }

}
