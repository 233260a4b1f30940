package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

import org.slf4j.Logger;

/**
 * Raster d'image sur 32 bits par pixel (couleur si 24 bits utiles).
 */
public class PixelRasterBImageInt extends PixelRasterBImage {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /** Bits per pixel. */
    private int bits = 0;

    /** Array of pixels. */
    private int[] pixels;

/**
 * constructeur prenant la largeur, la hauteur et le nombre de bits par pixel.
 *
 * @param wi : width
 * @param he : height
 * @param bits : nombre de bits par pixel
 */
    public PixelRasterBImageInt(final int wi, final int he, final int bits) {
        super(wi, he, bits);

        this.bits = bits;

        // Only a depth of 24 marks the raster as colour; 32 keeps it non-colour.
        if (bits == 24) { /* 24 bits : image couleur */
            setColor(true);
        }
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
        return bits;
    }

    private int[] getData() {
        // With a temporary image, nothing is allocated and null can be returned.
        if ((pixels == null) && !temporaryImage) {
            createImage(new int[width * height]);
        }

        return pixels;
    }

    private void createImage(int[] pix) {
        if (temporaryImage) { /* pas d'image temporaire */
            pixels = pix;
        } else {
            try {
                if (cm == null) { /* première fois qu'une image est créée */
                    ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    // The masks read red from the low byte and blue from the third byte, so red is
                    // stored lowest in each int.
                    cm = new DirectColorModel(cs, 24, 0x000000ff, 0x0000ff00, 0x00ff0000, 0x00000000, true,
                            DataBuffer.TYPE_INT);
                }

                SampleModel sm = cm.createCompatibleSampleModel(width, height);
                DataBuffer db = new DataBufferInt(pix, pix.length);
                WritableRaster r = Raster.createWritableRaster(sm, db, new Point(0, 0));
                bii = new BufferedImage(cm, r, false, new Hashtable());

                // pixels is assigned only once the image is built, so a failed creation keeps the
                // old array.
                pixels = pix;
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * remplace le tableau des pixels et recrée l'image en mémoire.
     *
     * @param pix   de nouveaux pixels
     */
    public void initArrayOfPixels(Object pix) { /* invalide l'image en mémoire */
        createImage((int[]) pix);
    } /* initPixels(int[]) */

    /**
     * Return the required pixel. <p/>
     *
     * @param x the column
     * @param y the line
     *
     * @return the pixel value
     */
    public int getPixel(int x, int y) {
        int pixel = getData()[x + (y * width)];
        // An int and 0xffffffff gives the same value back, so signed and unsigned give identical
        // results here.
        return (signed) ? (int) pixel : (int) (pixel & 0xffffffff);
    }

    /**
     * Define the value of A pixel.
     * <p/>
     *
     * @param x the column of the pixel
     * @param y the row of the pixel
     * @param p the pixel value
     */
    public void setPixel(int x, int y, int p) { /* invalide l'image en mémoire */
        getData()[x + (y * width)] = p;
        modified();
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
                // Like the byte raster, the wrap skips width * step entries so only every step-th
                // row is sampled.
                i += width * step - x;
                x = 0;
                if (i >= getData().length) {
                    return count;
                }
            }
            int pixel = getData()[i];
            if (condition.test((signed) ? pixel : pixel & 0xffffffff)) {
                count++;
            }
            i += step;
        }

        return count;
    } /* countPixels(ConditionOnPixel, int) */

    /**
     * Creation un clone de cette image. <p/>
     *
     * @return un raster bien distinct de la source
     */
    public PixelRaster cloneMe() {
        PixelRaster raster = new PixelRasterBImageInt(width, height, getDepth());
        raster.initArrayOfPixels(getData().clone());

        return raster;
    } /* clonePixelRaster() */

    /**
     * retourne le nombre de bits par pixel du raster.
     *
     * @return 32
     */
    public int getBitsPerPixel() {
        return 32;
    }

    /**
     * recherche des minimum et maximum des pixels de l'objet.
     *
     * @param header du dicom Sheet, peut être null pour des données non dicom.
     */
    public void computeMinMax(dicomHeader header) {
        if (getDepth() == 24) {
            minimumPixelValue = 0;
            maximumPixelValue = 255;
        } else {
            int value;
            // Starting at the extreme int values lets the first pixel set both bounds.
            int max = Integer.MIN_VALUE;
            int min = Integer.MAX_VALUE;

            for (int pixel : pixels) {
                // The mask has no effect, so values are compared as signed ints.
                value = pixel & 0xffffffff;

                if (value < min) {
                    min = value;
                }

                if (value > max) {
                    max = value;
                }
            }

            // tableau vide : min/max restés à Integer.MAX ou Integer.MIN
            if (min == Integer.MAX_VALUE) {
                min = 0;
            }

            if (max == Integer.MIN_VALUE) {
                max = 255;
            }

            minimumPixelValue = min;
            maximumPixelValue = max;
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
        long total = 0;

        if (area == null) {
            area = new Rectangle(0, 0, width, height);
        }

        int pixel;

        for (int y = area.y; y < area.y + area.height; y++) {
            int offset = y * width + area.x;
            int range = area.width;

            for (int x = 0; x < range; x++) {
                pixel = pixels[offset + x] & 0xFFFFFFFF;
                // histogr must cover every pixel value minus minValue; a negative or very large
                // pixel goes out of bounds.
                histogr[pixel - minValue]++;
            }
        }

        // The total is area width times height, worked out in int arithmetic before being widened
        // to long.
        total = area.width * area.height;

        return total;
    }

    /**
     * Taille des pixels en octets.
     */
    public long getByteSize() {
        return getData() != null ? getData().length * 4 : 0;
    }
} /* PixelRasterBImageInt */
