package lorratec.om.image;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

import lorratec.util.System_Out_Display;

/**
 * Raster d'image en nuances de gris sur 16 bits par pixel.
 */
public class PixelRasterBImageShort extends PixelRasterBImage {

    /** Array of pixels. */
    private short[] pixels;

/**
 * constructeur prenant la largeur, la hauteur et le nombre de bits par pixel.
 *
 * @param wi : width
 * @param he : height
 * @param bits : nombre de bits par pixel
 */
    public PixelRasterBImageShort(final int wi, final int he, final int bits) {
        super(wi, he, bits);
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
        return 16;
    }

    private short[] getData() {
        // Allocation depends on bii, not pixels, so an image that exists with a null array is
        // never reallocated here.
        if ((bii == null) && !temporaryImage) {
            createImage(new short[width * height]);
        }

        return pixels;
    }

    private void createImage(short[] pix) {
        if (temporaryImage) { /* pas d'image temporaire */
            pixels = pix;
        } else {
            try {
                if (cm == null) { /* première fois qu'une image est créée */
                    ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                    cm = new ComponentColorModel(cs, new int[] { 16 }, false, false, Transparency.OPAQUE,
                            DataBuffer.TYPE_USHORT);
                }

                SampleModel sm = cm.createCompatibleSampleModel(width, height);
                // DataBufferUShort wraps the given array, so writes through setPixel show up in
                // the image.
                DataBuffer db = new DataBufferUShort(pix, pix.length);
                WritableRaster r = Raster.createWritableRaster(sm, db, new Point(0, 0));
                bii = new BufferedImage(cm, r, false, new Hashtable());

                pixels = pix;
            } catch (Throwable e) {
                System_Out_Display.addSaveError(e, "PixelRasterBImageShort.createImage: " + e);
            }
        }
    }

    /**
     * remplace le tableau des pixels et recrée l'image en mémoire.
     *
     * @param pix   de nouveaux pixels
     */
    public void initArrayOfPixels(Object pix) { /* invalide l'image en mémoire */
        createImage((short[]) pix);
    } /* initPixels(short[]) */

    /**
     * Return the required pixel. <p/>
     *
     * @param x the column
     * @param y the line
     *
     * @return the pixel value
     */
    public int getPixel(int x, int y) {
        // The checks use > rather than >=, so x == width and y == height pass these tests and rely
        // on the array bounds.
        if ((x < 0) || (x > width)) {
            throw new ArrayIndexOutOfBoundsException(x); /* index en colonne invalide */
        }

        if ((y < 0) || (y > height)) {
            throw new ArrayIndexOutOfBoundsException(y); /* index en ligne invalide */
        }

        int pixel = getData()[x + (y * width)];
        // Unsigned rasters mask to 0..65535.
        return (signed) ? (int) pixel : (int) (pixel & 0xffff);
    }

    /**
     * Compute the number of pixels matching the condition. <p/>
     *
     * @param condition the condition to test
     * @param step the sampling step
     *
     * @return the number of pixels matching the condition
     */
    public final long countPixels(ConditionOnPixel condition, int step) {
        long count = 0;

        for (int i = 0, x = 0; i < getData().length; x += step) {
            if (x >= width) {
                i += width * step - x;
                x = 0;
                if (i >= getData().length) {
                    return count;
                }
            }
            int pixel = getData()[i];
            if (condition.test((signed) ? pixel : pixel & 0xffff)) {
                count++;
            }
            i += step;
        }

        return count;
    } /* countPixels(ConditionOnPixel, int) */

    /**
     * Define the value of A pixel.
     * <p/>
     *
     * @param x the column of the pixel
     * @param y the row of the pixel
     * @param p the pixel value
     */
    public void setPixel(int x, int y, int p) { /* invalide l'image en mémoire */
        getData()[x + (y * width)] = (short) p;
        modified();
    }

    /**
     * Creation un clone de cette image. <p/>
     *
     * @return un raster bien distinct de la source
     */
    public PixelRaster cloneMe() {
        PixelRaster raster = new PixelRasterBImageShort(width, height, getDepth());
        raster.initArrayOfPixels(getData().clone());

        return raster;
    } /* clonePixelRaster() */

    /**
     * retourne le nombre de bits par pixel du raster.
     *
     * @return 16
     */
    public int getBitsPerPixel() {
        return 16;
    }

    /**
     * recherche des minimum et maximum des pixels de l'objet. Pour des pixels non signés, les valeurs sont masquées
     * sur le nombre de bits stockés indiqué par l'entête dicom.
     *
     * @param header l'entête dicom
     */
    public void computeMinMax(dicomHeader header) {
        int conv = 0xffff;

        if (!signed) {
            /* (0028,0101) Bits Stored */
            Integer nbBits = (Integer) header.getTlvValue(2621697);
            if (nbBits != null) {
                // With 12 bits stored, conv = 4095 keeps only the low 12 bits of each pixel.
                conv = (int) Math.pow(2, nbBits) - 1;
            }
        }

        // Choix pour ''max'' du premier pixel comme valeur de départ
        int max = (signed) ? (int) pixels[0] : pixels[0] & conv;
        int min = max;

        int p;
        int value;

        // pixels non signés : masquage sur les bits stockés
        for (p = 1; p < pixels.length; p++) {
            value = (signed) ? (int) pixels[p] : pixels[p] & conv;
            // Because of the else-if, a value that lowers min is not also checked against max;
            // this is fine since max starts from the first pixel.
            if (value < min) {
                min = value;
            } else if (value > max) {
                max = value;
            }
        }

        minimumPixelValue = min;
        maximumPixelValue = max;
    } /* computeMinMax() */

    /**
     * remise en état de l'image à partir du tableau de pixels.
     */
    protected void resetImage() {
        createImage(pixels);
        modified();
    } /* resetImage() */

    public long getHistogram(Rectangle area, int[] histogr, int bitsStored, int minValue) {
        long total = 0;

        if (area == null) {
            area = new Rectangle(0, 0, width, height);
        }

        int conv = 0;

        if (!signed) {
            // bitsStored = 12 gives a mask of 4095, so histogr needs 4096 - minValue entries.
            conv = (int) Math.pow(2, bitsStored) - 1;
        }

        int pixel;

        for (int y = area.y; y < area.y + area.height; y++) {
            int offset = y * width + area.x;
            int range = area.width;

            for (int x = 0; x < range; x++) {
                // Signed pixels are not masked, so histogr must cover the signed range offset by
                // minValue.
                pixel = (signed) ? pixels[offset + x] - minValue : (pixels[offset + x] & conv) - minValue;
                histogr[pixel]++;
            }
        }

        total = area.width * area.height;

        return total;
    }

    /**
     * Taille des pixels en octets.
     */
    public long getByteSize() {
        return getData() != null ? getData().length * 2 : 0;
    }
} /* PixelRasterBImageShort */
