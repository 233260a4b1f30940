package lorratec.om.label;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import lorratec.om.image.displayedtexts.DisplayedText;
import lorratec.om.image.displayedtexts.DisplayedTextBasicPainter;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.displayedtexts.DisplayedTextPainter;

/**
 * Displays an image, or falls back to the basic text painter if no image is available.
 */
public class DisplayedTextImagePainter implements DisplayedTextPainter {
    private final ImageProvider imageProvider;
    private final DisplayedTextBasicPainter basicPainter;

    /**
     * Sets the provider used to get the image and the painter used if no image is provided.
     */
    public DisplayedTextImagePainter(ImageProvider imageProvider, DisplayedText displayedText) {
        this.imageProvider = imageProvider;
        this.basicPainter = new DisplayedTextBasicPainter(displayedText);
    }

    /**
     * Anchors the image at the given corner: for right or bottom corners the position is its right
     * or bottom edge, e.g. x 500 and width 40 give bounds.x 460.
     */
    public Rectangle paint(Graphics g, Color color, DisplayedTextList.Corner corner, Point position, Object value) {
        Image image = getImage();
        if (image != null) {
            Rectangle bounds = new Rectangle();
            // Size is read with no observer, so an image not yet loaded reports -1 and yields
            // empty bounds.
            bounds.height = image.getHeight(null);
            bounds.width = image.getWidth(null);
            if (corner.isLeft()) {
                bounds.x = position.x;
            } else {
                bounds.x = position.x - bounds.width;
            }
            if (corner.isTop()) {
                bounds.y = position.y;
            } else {
                bounds.y = position.y - bounds.height;
            }
            g.drawImage(image, bounds.x, bounds.y, null);
            return bounds;
        } else {
            // The fallback paints an empty string, never the given value.
            return basicPainter.paint(g, color, corner, position, "");
        }
    }

    /**
     * Gets the image to be displayed.
     */
    public Image getImage() {
        return imageProvider.getImage();
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * Provides the image to be displayed.
     */
    public interface ImageProvider {
        /**
         * Gets the image to be displayed.
         */
        Image getImage();

    }
}
