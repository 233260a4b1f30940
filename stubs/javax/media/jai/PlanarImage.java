// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.PlanarImage: a tiled RenderedImage
// with a bounds that may start anywhere, built on Java2D rasters.
package javax.media.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * Base of every image of the stand-in: it keeps the layout (bounds, tile grid, sample and colour
 * model) and builds whole-region copies from the tiles that subclasses deliver.
 */
public abstract class PlanarImage implements RenderedImage {

	protected int minX;
	protected int minY;
	protected int width;
	protected int height;
	protected int tileWidth;
	protected int tileHeight;
	protected int tileGridXOffset;
	protected int tileGridYOffset;
	protected SampleModel sampleModel;
	protected ColorModel colorModel;

	protected PlanarImage() {
	}

	/**
	 * Returns the image itself when it is a PlanarImage, otherwise a PlanarImage reading the tiles
	 * of the given image.
	 */
	public static PlanarImage wrapRenderedImage(RenderedImage image) {
		if (image == null) {
			throw new IllegalArgumentException("JAI: no image to wrap");
		}
		if (image instanceof PlanarImage) {
			return (PlanarImage) image;
		}
		// JAI wraps such images in a RenderedImageAdapter; this stub returns a private Wrapper, so
		// code that expects the adapter class will not get one.
		return new Wrapper(image);
	}

	@Override
	public int getMinX() {
		return minX;
	}

	@Override
	public int getMinY() {
		return minY;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getTileWidth() {
		return tileWidth;
	}

	@Override
	public int getTileHeight() {
		return tileHeight;
	}

	@Override
	public int getTileGridXOffset() {
		return tileGridXOffset;
	}

	@Override
	public int getTileGridYOffset() {
		return tileGridYOffset;
	}

	@Override
	public SampleModel getSampleModel() {
		return sampleModel;
	}

	@Override
	public ColorModel getColorModel() {
		return colorModel;
	}

	public Rectangle getBounds() {
		return new Rectangle(getMinX(), getMinY(), getWidth(), getHeight());
	}

	@Override
	public int getMinTileX() {
		return Math.floorDiv(getMinX() - getTileGridXOffset(), getTileWidth());
	}

	@Override
	public int getMinTileY() {
		return Math.floorDiv(getMinY() - getTileGridYOffset(), getTileHeight());
	}

	@Override
	public int getNumXTiles() {
		return Math.floorDiv(getMinX() + getWidth() - 1 - getTileGridXOffset(), getTileWidth()) - getMinTileX() + 1;
	}

	@Override
	public int getNumYTiles() {
		return Math.floorDiv(getMinY() + getHeight() - 1 - getTileGridYOffset(), getTileHeight()) - getMinTileY() + 1;
	}

	@Override
	public Object getProperty(String name) {
		return Image.UndefinedProperty;
	}

	@Override
	public String[] getPropertyNames() {
		return null;
	}

	@Override
	public Vector<RenderedImage> getSources() {
		return new Vector<>();
	}

	/** Returns a copy of the whole image, located at the image bounds. */
	@Override
	public Raster getData() {
		return getData(getBounds());
	}

	/** Returns a copy of the part of the region that lies inside the image. */
	@Override
	public Raster getData(Rectangle region) {
		Rectangle r = region.intersection(getBounds());
		if (r.isEmpty()) {
			throw new IllegalArgumentException("JAI: region " + region + " is outside the image " + getBounds());
		}
		WritableRaster dst = createRaster(getSampleModel(), r);
		copyData(dst);
		return dst;
	}

	/** Copies into raster the pixels of the image that fall inside its bounds. */
	@Override
	public WritableRaster copyData(WritableRaster raster) {
		if (raster == null) {
			raster = createRaster(getSampleModel(), getBounds());
		}
		Rectangle r = raster.getBounds().intersection(getBounds());
		if (r.isEmpty()) {
			return raster;
		}
		int tx0 = Math.floorDiv(r.x - getTileGridXOffset(), getTileWidth());
		int ty0 = Math.floorDiv(r.y - getTileGridYOffset(), getTileHeight());
		int tx1 = Math.floorDiv(r.x + r.width - 1 - getTileGridXOffset(), getTileWidth());
		int ty1 = Math.floorDiv(r.y + r.height - 1 - getTileGridYOffset(), getTileHeight());
		for (int ty = ty0; ty <= ty1; ty++) {
			for (int tx = tx0; tx <= tx1; tx++) {
				copyTile(getTile(tx, ty), raster, r);
			}
		}
		return raster;
	}

	/** Copies the overlap of tile and area into dst. */
	static void copyTile(Raster tile, WritableRaster dst, Rectangle area) {
		Rectangle overlap = tile.getBounds().intersection(area);
		if (!overlap.isEmpty()) {
			dst.setRect(tile.createChild(overlap.x, overlap.y, overlap.width, overlap.height, overlap.x, overlap.y,
					null));
		}
	}

	/**
	 * Returns a copy of region; the pixels of region outside the image are filled by the extender
	 * (left at zero when it is null).
	 */
	public Raster getExtendedData(Rectangle region, BorderExtender extender) {
		WritableRaster dst = createRaster(getSampleModel(), region);
		copyData(dst);
		if (extender != null && !getBounds().contains(region)) {
			extender.extend(dst, this);
		}
		return dst;
	}

	/**
	 * Returns the image as a BufferedImage of the image size, its top left pixel at (0, 0).
	 */
	public BufferedImage getAsBufferedImage() {
		ColorModel cm = getColorModel();
		if (cm == null) {
			cm = createColorModel(getSampleModel());
		}
		WritableRaster raster = Raster.createWritableRaster(
				getSampleModel().createCompatibleSampleModel(getWidth(), getHeight()), new Point(0, 0));
		copyData(raster.createWritableTranslatedChild(getMinX(), getMinY()));
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
	}

	/** A writable raster laid out like template, covering r. */
	static WritableRaster createRaster(SampleModel template, Rectangle r) {
		return Raster.createWritableRaster(template.createCompatibleSampleModel(r.width, r.height),
				new Point(r.x, r.y));
	}

	/** A pixel-interleaved sample model of the given type and band count. */
	static SampleModel createSampleModel(int dataType, int w, int h, int bands) {
		int[] offsets = new int[bands];
		for (int b = 0; b < bands; b++) {
			offsets[b] = b;
		}
		return new PixelInterleavedSampleModel(dataType, w, h, bands, w * bands, offsets);
	}

	/**
	 * A component colour model for the sample model: gray for one band, gray and alpha for two, RGB
	 * for three, RGB and alpha for four; null for other band counts.
	 */
	static ColorModel createColorModel(SampleModel sm) {
		int bands = sm.getNumBands();
		if (bands < 1 || bands > 4) {
			return null;
		}
		ColorSpace cs = ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		boolean alpha = bands == 2 || bands == 4;
		int[] bits = new int[bands];
		for (int b = 0; b < bands; b++) {
			bits[b] = DataBuffer.getDataTypeSize(sm.getDataType());
		}
		return new ComponentColorModel(cs, bits, alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE,
				sm.getDataType());
	}

	/**
	 * Smallest and largest value that each band of sm can hold: the sample size for unsigned
	 * integer data, the type range for signed data, unbounded for floating point data.
	 */
	static double[][] sampleRanges(SampleModel sm) {
		int bands = sm.getNumBands();
		double[][] ranges = new double[bands][2];
		for (int b = 0; b < bands; b++) {
			switch (sm.getDataType()) {
				case DataBuffer.TYPE_SHORT:
					ranges[b][0] = Short.MIN_VALUE;
					ranges[b][1] = Short.MAX_VALUE;
					break;
				case DataBuffer.TYPE_INT:
					if (sm.getSampleSize(b) >= 32) {
						ranges[b][0] = Integer.MIN_VALUE;
						ranges[b][1] = Integer.MAX_VALUE;
					} else {
						ranges[b][1] = (1L << sm.getSampleSize(b)) - 1;
					}
					break;
				case DataBuffer.TYPE_FLOAT:
				case DataBuffer.TYPE_DOUBLE:
					ranges[b][0] = Double.NEGATIVE_INFINITY;
					ranges[b][1] = Double.POSITIVE_INFINITY;
					break;
				default:
					ranges[b][1] = (1L << sm.getSampleSize(b)) - 1;
					break;
			}
		}
		return ranges;
	}

	/**
	 * Writes values (pixel-interleaved, one row of dst width after the other) into dst, rounded
	 * and clamped to the range of each band when the data are integers.
	 */
	static void storePixels(WritableRaster dst, double[] values) {
		SampleModel sm = dst.getSampleModel();
		int bands = sm.getNumBands();
		int type = sm.getDataType();
		if (type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE) {
			dst.setPixels(dst.getMinX(), dst.getMinY(), dst.getWidth(), dst.getHeight(), values);
			return;
		}
		double[][] ranges = sampleRanges(sm);
		int[] ints = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			double[] range = ranges[i % bands];
			double v = Math.floor(values[i] + 0.5);
			ints[i] = (int) Math.max(range[0], Math.min(range[1], v));
		}
		dst.setPixels(dst.getMinX(), dst.getMinY(), dst.getWidth(), dst.getHeight(), ints);
	}

	/** Reads a RenderedImage that is not a PlanarImage through its own tiles. */
	private static final class Wrapper extends PlanarImage {
		private final RenderedImage image;

		Wrapper(RenderedImage image) {
			this.image = image;
			minX = image.getMinX();
			minY = image.getMinY();
			width = image.getWidth();
			height = image.getHeight();
			tileWidth = image.getTileWidth();
			tileHeight = image.getTileHeight();
			tileGridXOffset = image.getTileGridXOffset();
			tileGridYOffset = image.getTileGridYOffset();
			sampleModel = image.getSampleModel();
			colorModel = image.getColorModel();
			if (colorModel == null) {
				colorModel = createColorModel(sampleModel);
			}
		}

		@Override
		public Raster getTile(int tileX, int tileY) {
			return image.getTile(tileX, tileY);
		}

		@Override
		public Vector<RenderedImage> getSources() {
			Vector<RenderedImage> v = new Vector<>();
			v.add(image);
			return v;
		}

		@Override
		public Object getProperty(String name) {
			return image.getProperty(name);
		}

		@Override
		public String[] getPropertyNames() {
			return image.getPropertyNames();
		}
	}
}
