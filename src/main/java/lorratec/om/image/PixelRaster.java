package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

import org.slf4j.Logger;

/**
 * Represents an image raster.
 */
public abstract class PixelRaster {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** The width. */
	protected int width = 0;
	/** The height. */
	protected int height = 0;

	/**
	 * the current maximum pixel value, null when it has to be computed again.
	 */
	protected Integer maximumPixelValue = null;

	/** see {@link PixelRaster#maximumPixelValue} */
	protected Integer minimumPixelValue = null;

	/** Tells if this PixelRaster is in color or not. */
	protected boolean color = false;

	protected ColorModel cm;

	private VoiLut voiLut = null;

	/** Tells if this PixelRaster is signed or not. */
	protected boolean signed = false;

	/**
	 * Starts at the wall-clock time, so stamps taken from different instances are unlikely to
	 * collide.
	 */
	private long modificationTimeStamp = System.currentTimeMillis();

	/** draw a border around the picture */
	public static boolean drawBorders = false;

	/**
	 * Instantiates a new pixel raster.
	 */
	protected PixelRaster() {
	}

	/**
	 * Instantiates a new pixel raster.
	 *
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param bitsPerPixel
	 *            the depth
	 */
	protected PixelRaster(int width, int height, int bitsPerPixel) {
		init(width, height);
	}

	public abstract BufferedImage getImage();

	public abstract void setImage(BufferedImage bi);

	/**
	 * Inits the pixel raster.
	 *
	 * @param pWidth
	 *            the width
	 * @param pHeight
	 *            the height
	 */
	protected void init(int pWidth, int pHeight) {
		width = pWidth;
		height = pHeight;
	}

	/**
	 * Gets the width.
	 *
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Gets the height.
	 *
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Gets the pixel count.
	 *
	 * @return the pixel count
	 */
	public int getNumberOfPixels() {
		return width * height;
	}

	/**
	 * Gets the array of pixels, this object must be Cast to the type corresponding to the depth.<br>
	 * 
	 * For instance in case of a BITS_32 this object must be cast to int[]
	 * 
	 * @return the array of pixels
	 * 
	 * @see {@link #getDepth()}
	 */
	public abstract Object getArrayOfPixels();

	/**
	 * Gets the depth in bits (8, 16, ...) of this image.
	 * 
	 * 
	 * @return the depth bits
	 * @see BufferedImage#TYPE_USHORT_GRAY
	 */
	public abstract int getDepth();

	/**
	 * Gets the bits per pixel (usefull for 1, 8, 16, 24 & 32)
	 */
	public abstract int getBitsPerPixel();

	/**
	 * Inits the array of pixels.
	 * 
	 * Here, pix has to be a reference of an array corresponding to the depth of this raster.
	 * 
	 * 
	 * @param pix
	 *            the pix
	 */
	public abstract void initArrayOfPixels(Object pix);

	/**
	 * Set a new array of pixel.
	 * 
	 * here, the depth remains the same.
	 * 
	 * calls {@link #modified()}
	 * 
	 */
	public void setArrayOfPixels(Object pix, int width, int height) {
		this.width = width;
		this.height = height;
		// Width and height must be set before the subclass takes the array, which may size itself
		// from them.
		initArrayOfPixels(pix);
		modified();
	}

	/**
	 * Gets the pixel at the coordinates x and y<br>
	 * 
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * 
	 * @return the pixel
	 */
	public abstract int getPixel(int x, int y);

	/**
	 * Sets a pixel
	 * 
	 * 
	 * 
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param value
	 *            the value
	 */
	public abstract void setPixel(int x, int y, int value);

	/**
	 * Counts the pixels having the condition {@link ConditionOnPixel}
	 */
	public abstract long countPixels(ConditionOnPixel pc, int treshold);

	public interface ConditionOnPixel {
		public boolean test(int pixelValue);
	}

	/** Copies this raster. */
	public PixelRaster copy() {
		PixelRaster result = cloneMe();
		result.setColor(isColor());
		result.setColorModel(getColorModel());
		result.setSigned(isSigned());
		return result;
	}

	protected abstract PixelRaster cloneMe();

	public static PixelRaster createImagePixels(int width, int height, int bitsPerPixel) {

		// Only these depths are accepted; 24 and 32 both map to the int-backed raster.
		if (bitsPerPixel != 1 && bitsPerPixel != 8 && bitsPerPixel != 16 && bitsPerPixel != 24 && bitsPerPixel != 32) {
			throw new IllegalArgumentException("Unsupported image depth (" + bitsPerPixel + ")");
		}

		return PixelRasterBImage.createImagePixels(width, height, bitsPerPixel);
	}

	/**
	 * Instantiates a new pixel raster.
	 *
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param bitsPerPixel
	 *            the depth bits
	 * @param pix
	 *            the pix
	 * @param signed
	 *            the signed status
	 */
	public static PixelRaster createImagePixels(int width, int height, int bitsPerPixel, Object pix, boolean signed) {
		PixelRaster pixelRaster = createImagePixels(width, height, bitsPerPixel);
		if (pixelRaster != null) {
			pixelRaster.setSigned(signed);
			pixelRaster.initArrayOfPixels(pix);
		}
		// Debug aid that overwrites pixel values after the data is loaded.
		if (drawBorders) {
			drawBorders(pixelRaster);
		}
		return pixelRaster;
	}

	private static void drawBorders(PixelRaster pixelRaster) {
		// borders
		for (int x = 0; x < pixelRaster.width; x++) {
			// MAX_VALUE is passed as is; how it is stored depends on the subclass's depth.
			pixelRaster.setPixel(x, 0, Integer.MAX_VALUE);
			pixelRaster.setPixel(x, pixelRaster.height - 1, Integer.MAX_VALUE);
		}
		for (int y = 0; y < pixelRaster.height; y++) {
			pixelRaster.setPixel(0, y, Integer.MAX_VALUE);
			pixelRaster.setPixel(pixelRaster.width - 1, y, Integer.MAX_VALUE);
		}

		// center lines
		for (int x = 0; x < pixelRaster.width; x++) {
			// A height below 2 gives row -1 here; width has the same limit on the next loop.
			pixelRaster.setPixel(x, pixelRaster.height / 2 - 1, Integer.MAX_VALUE);
		}
		for (int y = 0; y < pixelRaster.height; y++) {
			pixelRaster.setPixel(pixelRaster.width / 2 - 1, y, Integer.MAX_VALUE);
		}
	}

	/**
	 * Draw calibration center.
	 * 
	 * A white square is drawn around the center of the images.
	 * 
	 * 
	 * @param picture
	 *            the picture
	 * @param size
	 *            the size of the drawn square
	 */
	public static void drawCalibrationCenter(PixelRaster picture, int size) {
		// all pixels to the minimum value
		for (int x = 0; x < picture.width; x++) {
			for (int y = 0; y < picture.height; y++) {
				picture.setPixel(x, y, Integer.MIN_VALUE);
			}
		}

		// The size is clamped to one less than half of the smaller side so the four quadrants stay
		// inside the image.
		if (size > picture.width / 2 - 1) {
			size = picture.width / 2 - 1;
		}
		if (size > picture.height / 2 - 1) {
			size = picture.height / 2 - 1;
		}

		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				// The four calls mirror the square around the centre point (width/2 - 1, height/2
				// - 1), one quadrant each.
				picture.setPixel(picture.width / 2 + x - 1, picture.height / 2 + y, Integer.MAX_VALUE);
				picture.setPixel(picture.width / 2 - x - 2, picture.height / 2 + y, Integer.MAX_VALUE);
				picture.setPixel(picture.width / 2 + x - 1, picture.height / 2 - y - 2, Integer.MAX_VALUE);
				picture.setPixel(picture.width / 2 - x - 2, picture.height / 2 - y - 2, Integer.MAX_VALUE);
			}
		}
	}

	/**
	 * Checks if this {@link PixelRaster} is in color or not.
	 * 
	 * @return true, if is color
	 */
	public boolean isColor() {
		return color;
	}

	/**
	 * Sets the color status. Tells if this picture is in color or not.
	 * 
	 * calls {@link #modified()}
	 * 
	 * @param c
	 *            the c
	 */
	public void setColor(boolean c) {
		color = c;
		modified();
	}

	public void setColorModel(ColorModel cm) {

		// Reference comparison, so an equal but distinct model still counts as a change and bumps
		// the stamp.
		if (this.cm != cm) {
			this.cm = cm;
			modified();
		}
	}

	public ColorModel getColorModel() {
		return cm;
	}

	public abstract long getHistogram(Rectangle selection, int[] histogram, int lowValue, int highValue);

	/**
	 * Rotate.
	 * 
	 * 
	 * @param angle
	 *            (negative for trigonometric rotation)
	 */
	public void rotate(int angle) {
		try {
			// Example: -90 becomes 270, and 450 becomes 90 after the modulo; other angles are
			// logged and ignored.
			if (angle < 0) {
				angle += 360;
			}
			angle = angle % 360;
			TransposeType transposeType = null;
			if (angle == 90) {
				transposeType = TransposeDescriptor.ROTATE_90;
			} else if (angle == 180) {
				transposeType = TransposeDescriptor.ROTATE_180;
			} else if (angle == 270) {
				transposeType = TransposeDescriptor.ROTATE_270;
			} else if (angle != 0) {
				LOGGER.error("non supported rotate angle :" + angle);
			}
			if (transposeType != null) {
				PixelRaster pixels = transpose(transposeType);
				setArrayOfPixels(pixels.getArrayOfPixels(), pixels.width, pixels.height);
			}
		} catch (Throwable e) {
			LOGGER.error(angle + ": " + e.getMessage(), e);
		}
	}

	public void rescale(float factorX, float factorY) {
		try {
			PixelRaster pixels = scale(factorX, factorY);
			setArrayOfPixels(pixels.getArrayOfPixels(), pixels.width, pixels.height);
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public VoiLut getVoiLut() {
		return voiLut;
	}

	public void setVoiLut(VoiLut voiLut) {
		this.voiLut = voiLut;
		modified();
	}

	/**
	 * Copies values pixel by pixel into a new raster; values that do not fit the new depth are
	 * handled by the target's setPixel. Signed state and color model are not carried over.
	 */
	public PixelRaster modifyDepth(int depth) {
		PixelRaster p = PixelRaster.createImagePixels(width, height, depth);
		for (int w = 0; w < width; w++) {
			for (int h = 0; h < height; h++) {
				p.setPixel(w, h, getPixel(w, h));
			}
		}
		return p;
	}

	/** Set the signed status for this {@link PixelRaster}. */
	public void setSigned(boolean signed) {
		this.signed = signed;
		modified();
	}

	/** Tells if this {@link PixelRaster} is signed or not. */
	public boolean isSigned() {
		return signed;
	}

	protected abstract PixelRaster transpose(TransposeType transposeType);

	protected abstract PixelRaster scale(float factorX, float factorY);

	/**
	 * Returns a boxed Long; isModified expects the same type back and throws ClassCastException
	 * otherwise.
	 */
	public Object getModificationTimeStamp() {
		return modificationTimeStamp;
	}

	/**
	 * Every change clears the cached min and max so the next query recomputes them.
	 */
	protected void modified() {
		modificationTimeStamp++;
		minimumPixelValue = null;
		maximumPixelValue = null;
	}

	public boolean isModified(Object timeStampObject) {
		long timeStamp = ((Long) timeStampObject).longValue();
		return timeStamp != modificationTimeStamp;
	}

	public int getMaximumPixelValue(dicomHeader dicomHeader) {
		if (maximumPixelValue == null) {
			computeMinMax(dicomHeader);
		}
		// Relies on computeMinMax filling both fields; if it leaves them null, unboxing throws.
		return (maximumPixelValue);
	}

	public int getMinimumPixelValue(dicomHeader dicomHeader) {
		if (minimumPixelValue == null) {
			computeMinMax(dicomHeader);
		}
		return (minimumPixelValue);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// ABSTRACT METHODS
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	public abstract void computeMinMax(dicomHeader dicomHeader);

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("PixelRaster: ");
		result.append(getWidth());
		result.append("x");
		result.append(getHeight());
		result.append("x");
		result.append(getBitsPerPixel());
		result.append(" (depth: " + getDepth() + ")");
		return result.toString();
	}

	public static void setDrawBorders(boolean drawBorders) {
		PixelRaster.drawBorders = drawBorders;
	}

	public static boolean isDrawBorders() {
		return drawBorders;
	}
}
