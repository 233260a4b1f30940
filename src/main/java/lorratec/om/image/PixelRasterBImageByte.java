package lorratec.om.image;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

import lorratec.util.System_Out_Display;

/**
 * Raster d'image sur 8 bits par pixel, en nuances de gris ou en couleurs indexées.
 */
public class PixelRasterBImageByte extends PixelRasterBImage {

    /** Array of pixels. */
    private byte[] pixels;

/**
 * constructeur prenant la largeur, la hauteur et le nombre de bits par pixel.
 *
 * @param wi : width
 * @param he : height
 * @param bits : nombre de bits par pixel
 */
    public PixelRasterBImageByte(final int wi, final int he, final int bits) {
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
     * Profondeur en bits de l'image : 24 en couleur, 8 sinon.
     */
    public int getDepth() {
        if (isColor()) {
            return 24;
        }

        return 8;
    }

    private byte[] getData() {
        if (pixels == null) {
            createImage(new byte[width * height]);
        }

        return pixels;
    }

    private void createImage(byte[] pix) {
        // This condition is always false, so the BufferedImage path below always runs.
        if (temporaryImage && !temporaryImage) { /* pas d'image temporaire, pixel seulement */
            pixels = pix;
        } else {
            try {
                if (cm == null) { /* première fois qu'une image est créée */

                    if (!isColor()) { /* image en nuances de gris */
                        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                        cm = new ComponentColorModel(cs, new int[] { 8 }, false, false, Transparency.OPAQUE,
                                DataBuffer.TYPE_BYTE);
                    } else { /* image couleur */
                        // The table holds 6 levels per channel (0, 51, ..., 255), giving 6*6*6 =
                        // 216 colour entries.
                        int[] cmap = new int[256]; /* end of CM loops on 0-255 values */
                        int i = 0;

                        for (int r = 0; r < 256; r += 51) {
                            for (int g = 0; g < 256; g += 51) {
                                for (int b = 0; b < 256; b += 51) {
                                    cmap[i++] = (r << 16) | (g << 8) | b;
                                }
                            }
                        }

                        // The 40 remaining entries are filled with grays: 256 / 40 = 6 per step,
                        // starting at 18 and ending at 252.
                        int grayIncr = 256 / (256 - i);
                        int gray = grayIncr * 3; /* le reste de la table est rempli de nuances de gris */

                        for (; i < 256; i++) {
                            cmap[i] = (gray << 16) | (gray << 8) | gray;
                            gray += grayIncr;
                        }

                        // The colour table has 256 entries with no transparent index, so every
                        // byte value maps to a colour.
                        cm = new IndexColorModel(8, 256, cmap, 0, false, -1, DataBuffer.TYPE_BYTE);
                    }
                }

                SampleModel sm = cm.createCompatibleSampleModel(width, height);
                // The BufferedImage wraps the same array, so pixel writes through setPixel show up
                // in the image without copying.
                DataBuffer db = new DataBufferByte(pix, pix.length);
                WritableRaster r = Raster.createWritableRaster(sm, db, new Point(0, 0));
                bii = new BufferedImage(cm, r, false, new Hashtable());

                // pixels is assigned only once the image is built; if creation fails, the previous
                // array stays in place.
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
        createImage((byte[]) pix);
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
        byte pixel = getData()[x + (y * width)];
        // Unsigned rasters mask the byte to 0..255; signed ones keep -128..127.
        return (signed) ? (int) pixel : (int) (pixel & 0xff);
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
        getData()[x + (y * width)] = (byte) p;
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
            // x is tested with >=, so the x counter wraps as soon as it reaches width.
            if (x >= width) {
                // On wrap, i moves width * step entries past the start of the current row, which
                // skips step - 1 rows for row sampling.
                i += width * step - x;
                x = 0;
                if (i >= getData().length) {
                    return count;
                }
            }
            int pixel = getData()[i];
            if (condition.test((signed) ? pixel : pixel & 0xff)) {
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
        PixelRaster raster = new PixelRasterBImageByte(width, height, getDepth());
        raster.initArrayOfPixels(getData().clone());

        return raster;
    } /* clonePixelRaster() */

    /**
     * retourne le nombre de bits par pixel du raster.
     *
     * @return 8
     */
    public int getBitsPerPixel() {
        return 8;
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
            // pixels is read directly here, so it must already exist and hold at least one byte.
            int temp = (pixels[0] & 0xff);

            if (temp < 0) {
                temp += 256;
            }

            int value;
            int min = temp;
            int max = temp;

            for (byte pixel : pixels) {
                // Adding 256 to negative bytes gives the unsigned value 0..255, whatever signed is
                // set to.
                value = pixel;

                if (value < 0) { /* petite pirouette pour fonctionner en java non signé, byte */
                    value += 256;
                }

                if (value < min) {
                    min = value;
                }

                if (value > max) {
                    max = value;
                }
            }

            minimumPixelValue = (int) min;
            maximumPixelValue = (int) max;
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

        for (int y = area.y; y < area.y + area.height; y++) {
            int offset = y * width + area.x;
            int range = area.width;

            for (int x = 0; x < range; x++) {
                // histogr must hold an entry for each value from minValue to 255, and area must
                // lie within the image.
                histogr[(pixels[offset + x] & 0xFF) - minValue]++;
            }
        }

        // The total is the area size, not the number of pixels that were counted.
        total = area.width * area.height;

        return total;
    }

    /**
     * Taille des pixels en octets.
     */
    public long getByteSize() {
        return getData() != null ? getData().length : 0;
    }
} /* PixelRasterBImageByte */
