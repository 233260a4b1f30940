package lorratec.om.image;

import java.awt.Rectangle;

import lorratec.util.System_Out_Display;

/**
 * Raster d'image binaire : un bit par pixel, huit pixels par octet.
 */
public class PixelRasterBImageBit extends PixelRasterBImage {

    /** Array of pixels. */
    private byte[] pixels;

    /** Largeur en octets d'une ligne (largeur/8 arrondie au dessus). */
    private int widthDiv8 = -1;

    /**
     * constructeur prenant la largeur, la hauteur et le nombre de bits par pixel.
     *
     * @param wi : width
     * @param he : height
     * @param bits : nombre de bits par pixel
     */
    public PixelRasterBImageBit(final int wi, final int he, final int bits) {
        super(wi, he, bits);

        // widthDiv8 must be set before any pixel access, since getPixel and setPixel use it as the
        // row stride in bytes.
        computeWidthDiv8();
    }

    /**
     * Compute the Width Divided by 8.
     */
    private void computeWidthDiv8() {
        // Rounds up so a partial last byte still holds the row's trailing pixels: a width of 10
        // gives 2 bytes per row, 16 gives 2, 17 gives 3.
        widthDiv8 = (width + 7) / 8;
    }

    /**
     * retourne le tableau des pixels sous forme d'objet et appelle modified pour prévenir d'une modification.
     *
     * @return the pixel data
     */
    public Object getArrayOfPixels() {
        modified();
        return getData();
    }

    /**
     * Profondeur en bits de l'image.
     */
    public int getDepth() {
        return 1;
    }

    private byte[] getData() {
        if (pixels == null) {
            // Allocated lazily with the same rounded-up row stride as widthDiv8, so a 10x3 image
            // takes 2*3 = 6 bytes.
            createImage(new byte[height * ((width + 7) / 8)]);
        }

        return pixels;
    }

    private void createImage(byte[] pix) {
        pixels = pix;
    }

    /**
     * remplace le tableau des pixels et recalcule la largeur d'une ligne en octets.
     *
     * @param pix   de nouveaux pixels
     */
    public void initArrayOfPixels(Object pix) { /* cette image est remplacée par les pixels */
        createImage((byte[]) pix);
        // A replacement array is assumed to use the same (width + 7) / 8 row stride, since the
        // stride is recomputed from width, not from the array length.
        computeWidthDiv8();
    } /* initPixels(byte[]) */

    /**
     * Return the required pixel. <p/>
     *
     * @param x the column
     * @param y the line
     *
     * @return the pixel value
     */
    public int getPixel(int x, int y) {
        // Pixel x is bit x % 8 of byte x / 8 in its row, lowest bit first: x = 10 reads bit 2 of
        // the row's second byte.
        byte pixel = getData()[(x / 8) + y * widthDiv8];
        int shift = x % 8;
        // Shifting the masked bit back down gives exactly 0 or 1.
        return (pixel & (1 << shift)) >> shift;
    }

    /**
     * Define the value of A pixel.
     * <p/>
     *
     * @param x the column of the pixel
     * @param y the row of the pixel
     * @param p the pixel value (0 or 1)
     */
    public void setPixel(int x, int y, int p) {
        byte currentValue = getData()[(x / 8) + y * widthDiv8];
        int shift = x % 8;

        // Only zero clears the bit; any other value of p sets it to 1.
        if (p == 0) {
            currentValue = (byte) (currentValue & ~(1 << shift));
        } else {
            currentValue = (byte) (currentValue | (1 << shift));
        }

        // Byte operations are read, modify, write, so the other seven pixels sharing the byte keep
        // their values.
        getData()[(x / 8) + y * widthDiv8] = currentValue;
        modified();
    }

    /**
     * Compute the number of pixels matching the condition. Not implemented for this raster. <p/>
     *
     * @param condition the condition to test
     * @param step the sampling step
     *
     * @return always 0
     */
    public final long countPixels(ConditionOnPixel condition, int step) {
        // TODO Implements
        System_Out_Display.addSaveError("PixelRasterBImage1Bit.countPixels is not implemented");
        return 0;
    } /* countPixels(ConditionOnPixel, int) */

    /**
     * Creation un clone de cette image. <p/>
     *
     * @return un raster bien distinct de la source
     */
    public PixelRaster cloneMe() {
        PixelRaster raster = new PixelRasterBImageBit(width, height, getDepth());
        raster.initArrayOfPixels(getData().clone());

        return raster;
    } /* clonePixelRaster() */

    /**
     * retourne le nombre de bits par pixel du raster.
     *
     * @return 1
     */
    public int getBitsPerPixel() {
        return 1;
    }

    /**
     * recherche des minimum et maximum des pixels de l'objet.
     *
     * @param header du dicom Sheet, peut être null pour des données non dicom.
     */
    public void computeMinMax(dicomHeader header) {
        boolean minSet = false;
        boolean maxSet = false;
        // The starting values (min 1, max 0) are left in place when there are no pixels.
        minimumPixelValue = 1;
        maximumPixelValue = 0;

        if (pixels == null) {
            return;
        }

        // The loop stops as soon as both a set bit and a cleared bit have been seen, since a 1-bit
        // image can hold only 0 and 1.
        for (int i = 0; (i < pixels.length) && (!minSet || !maxSet);
                i++) { // evaluates if there is only 0 or only 1
            // Any nonzero byte holds at least one set bit, so the maximum is 1.
            if (pixels[i] != 0) {
                maximumPixelValue = 1;
                maxSet = true;
            }

            // Any byte other than 0xFF holds at least one cleared bit, so the minimum is 0;
            // padding bits at the end of a row count here too.
            if (pixels[i] != (byte) 0xFF) {
                minimumPixelValue = 0;
                minSet = true;
            }
        }
    } /* computeMinMax() */

    /**
     * remise en état de l'image à partir du tableau de pixels.
     */
    protected void resetImage() {
        createImage(pixels);

        modified();
    } /* resetImage() */

    public long getHistogram(Rectangle area, int[] histogr, int bitsStored, int minValue) {
        // TODO implements
        System_Out_Display.addSaveError("PixelRasterBImage1Bit.getHistogram is not implemented");
        // Callers get -1 rather than a pixel total from this raster.
        return -1;
    }

    /**
     * Taille des pixels en octets.
     */
    public long getByteSize() {
        return getData() != null ? getData().length : 0;
    }
} /* PixelRasterBImageBit */
