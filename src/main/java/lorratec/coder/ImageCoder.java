package lorratec.coder;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * Class that provides helpers to manipulate an image.
 */
public final class ImageCoder {

    private ImageCoder() {
    }

    /**
     * Computes the ratio needed to fit a dimension into a maximum dimension, 0 if the maximum dimension is empty
     */
    public static double getRescaleRatio(Dimension fromDimension, Dimension toMaxDimension) {
        double maxWidth = toMaxDimension.getWidth();
        double maxHeight = toMaxDimension.getHeight();

        double ratioW = 1;
        double ratioH = 1;

        double width = fromDimension.getWidth();
        double height = fromDimension.getHeight();

        // The empty check comes before any division, so a zero maximum returns 0 instead of
        // dividing.
        if (maxWidth == 0 || maxHeight == 0) {
            return 0;
        }

        if (width > maxWidth) {
            ratioW = maxWidth / width;
        }

        if (height > maxHeight) {
            ratioH = maxHeight / height;
        }

        return Math.min(ratioH, ratioW);
    }

    /**
     * Change dimension of an image according to a ratio
     *
     * @param image
     * @param toMaxDimension
     * @param ratio
     * @return the scaled image, or the original one if a scaled side would be 0
     */
    public static BufferedImage rescale(BufferedImage image, Dimension toMaxDimension, double ratio) {
        double height = image.getHeight() * ratio;
        double width = image.getWidth() * ratio;

        int w = (int) Math.round(width);
        int h = (int) Math.round(height);

        // A very small ratio can round a side to 0, and a BufferedImage cannot have a zero side,
        // so the input is returned unchanged.
        if (w == 0 || h == 0) {
            return image;
        }

        // The image type is copied from the source; a source of TYPE_CUSTOM is replaced by a
        // standard RGB or ARGB type, which this constructor accepts.
        int type = image.getType() != BufferedImage.TYPE_CUSTOM ? image.getType()
                : (image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        BufferedImage scaledImage = new BufferedImage(w, h, type);
        Graphics2D graphics2D = scaledImage.createGraphics();
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics2D.drawImage(image, 0, 0, w, h, null);
        graphics2D.dispose();
        return scaledImage;
    }

    /**
     * Recalculate a point, calculate the real coordinate of the point according rescaled size of image
     *
     * @param toMaxDimension
     * @param point
     * @return
     */
    public static Point translatePoint(Dimension fromDimension, Dimension toMaxDimension, Point point) {
        double maxWidth = toMaxDimension.getWidth();
        double maxHeight = toMaxDimension.getHeight();
        double width = fromDimension.getWidth();
        double height = fromDimension.getHeight();
        double ratioW = 1;
        double ratioH = 1;

        // With an empty maximum the point is returned without scaling.
        if (maxWidth == 0 || maxHeight == 0) {
            return point;
        }

        if (width > maxWidth) {
            ratioW = maxWidth / width;
        }

        if (height > maxHeight) {
            ratioH = maxHeight / height;
        }

        double ratio = Math.min(ratioH, ratioW);
        point.x = (int) Math.round(point.x * ratio);
        point.y = (int) Math.round(point.y * ratio);
        return point;
    }

    /**
     * Paints a component into a new RGB image of the same size
     */
    public static BufferedImage getBufferedImageFromJPanel(JComponent panel) {
        int w = panel.getWidth();
        int h = panel.getHeight();
        // A component of zero width or height makes this constructor throw.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        panel.paint(g);
        return bi;
    }

    /**
     * Draw an image on a buffereImage, if ratio <> 1, scale the point ( this case appear where the image displayed <>
     * image to resize)
     *
     * @param bi
     * @param ratio
     * @param point
     * @param image
     * @return
     */
    public static BufferedImage drawImageInBufferedImage(BufferedImage bi, double ratio, Point point, Image image) {
        Graphics2D gc = bi.createGraphics();
        // Only the position is scaled, not the drawn image. The Graphics2D is not disposed.
        gc.drawImage(image, (int) Math.round(point.x * ratio), (int) Math.round(point.y * ratio), null);
        return bi;
    }

    /**
     * Transform buffereimage in JPEG binary
     *
     * @param img
     * @return
     * @throws IOException
     */
    public static byte[] bufferedImageToByteArrayJPEGEncoding(BufferedImage img) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // JPEG has no alpha, so an image that no JPEG writer accepts is reported as an IOException.
        if (!ImageIO.write(img, "jpg", os)) {
            throw new IOException("No JPEG writer accepts this image");
        }
        byte[] result = os.toByteArray();
        os.close();
        return result;
    }

    /**
     * To transform JPEG binary to bufferedimage
     *
     * @param by
     * @return
     * @throws IOException
     */
    public static BufferedImage byteArrayToBufferedImageJPEGEncoding(byte[] by) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(by);
        // Returns null when no registered reader recognises the bytes.
        return ImageIO.read(is);
    }

    /**
     * To compare if two byte[] are equals
     *
     * @param b1
     * @param b2
     * @return
     */
    public static boolean equals(byte[] b1, byte[] b2) {
        // Two null arrays count as equal, and a null is never equal to a non-null array.
        if ((b1 == null) && (b2 == null)) {
            return true;
        }
        if (((b1 == null) && (b2 != null)) || ((b1 != null) && (b2 == null))) {
            return false;
        }
        if (b1.length != b2.length) {
            return false;
        }

        for (int i = 0; i < b1.length; i++) {
            if (b1[i] != b2[i]) {
                return false;
            }

        }
        return true;
    }
}
