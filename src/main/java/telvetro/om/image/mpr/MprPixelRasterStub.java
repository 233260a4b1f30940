/*
 * Presents voxel-derived slice data through the PixelRaster interface without holding any pixels
 * itself: it keeps only the dimensions, bits per pixel, depth and the minimum and maximum pixel
 * values. Every read (pixel array, single pixel, histogram, pixel count, buffered image) asks the
 * voxel data source again for a raster matching its image and its current width, height and depth,
 * and forwards the call to that raster. Operations that would write pixels or build a scaled or
 * transposed raster throw IllegalStateException instead.
 */
package telvetro.om.image.mpr;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.media.jai.operator.TransposeType;

import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;

public class MprPixelRasterStub extends PixelRaster {
	private int bitsPerPixel;
	private int depth;
	private final AbstractVoxelData voxelDataSource;
	private final dicomImage dicomImage;

	public MprPixelRasterStub(final AbstractVoxelData voxelDataSource, final dicomImage di, final int bitsPerPixel,
			final int depth, final int width, final int height, final int minimumPixelValue,
			final int maximumPixelValue) {
		// Bits per pixel go to the superclass and are also kept here, because getBitsPerPixel is
		// overridden to answer from this field.
		super(width, height, bitsPerPixel);
		this.voxelDataSource = voxelDataSource;
		this.dicomImage = di;
		this.depth = depth;
		this.bitsPerPixel = bitsPerPixel;
		this.minimumPixelValue = minimumPixelValue;
		this.maximumPixelValue = maximumPixelValue;
	}

	/**
	 * A clone is another stub over the same voxel source and image, so it shares the source and
	 * carries over the current bounds rather than any pixel data.
	 */
	@Override
	protected PixelRaster cloneMe() {
		return new MprPixelRasterStub(voxelDataSource, dicomImage, bitsPerPixel, depth, getWidth(), getHeight(),
				minimumPixelValue, maximumPixelValue);
	}

	/**
	 * Refreshes the stored bounds from the source raster for the given header; when the source
	 * returns null, the values set by the constructor or by a previous call are kept.
	 */
	@Override
    public void computeMinMax(final dicomHeader dicomHeader) {
		   final PixelRaster originalPixelRaster = retrieveOriginalPixelRaster();
		   if (originalPixelRaster != null) {
                    minimumPixelValue = originalPixelRaster.getMinimumPixelValue(dicomHeader);
                    maximumPixelValue = originalPixelRaster.getMaximumPixelValue(dicomHeader);
            }
	}

	@Override
	public Object getArrayOfPixels() {
		final PixelRaster originalPixelRaster = retrieveOriginalPixelRaster();
		return originalPixelRaster.getArrayOfPixels();
	}

	@Override
	public int getBitsPerPixel() {
		return bitsPerPixel;
	}

	@Override
	public int getDepth() {
		return depth;
	}

	@Override
	public long getHistogram(final Rectangle area, final int[] histogr, final int bitsStored, final int minValue) {
		final PixelRaster originalPixelRaster = retrieveOriginalPixelRaster();
		return originalPixelRaster.getHistogram(area, histogr, bitsStored, minValue);
	}

	@Override
	public int getPixel(final int x, final int y) {
		final PixelRaster originalPixelRaster = retrieveOriginalPixelRaster();
		return originalPixelRaster.getPixel(x, y);
	}

	@Override
	public final long countPixels(final PixelRaster.ConditionOnPixel condition, final int step) {
		final PixelRaster originalPixelRaster = retrieveOriginalPixelRaster();
		return originalPixelRaster.countPixels(condition, step);
	}

	@Override
    public BufferedImage getImage() {
		final PixelRaster originalPixelRaster = retrieveOriginalPixelRaster();
		return originalPixelRaster.getImage();
	}

	@Override
    public void setImage(final BufferedImage image) {

	}

	@Override
    public void initArrayOfPixels(final Object pix) {
		throw new IllegalStateException("Function cannot be used on this pixel raster");
	}

	@Override
	protected PixelRaster scale(final float factorX, final float factorY) {
		throw new IllegalStateException("Function cannot be used on this pixel raster");
	}

	@Override
	public void setPixel(final int x, final int y, final int p) {
		throw new IllegalStateException("Function cannot be used on this pixel raster");
	}

    @Override
    protected PixelRaster transpose(final TransposeType type) {
        throw new IllegalStateException("Function cannot be used on this pixel raster");
	}

	/**
	 * Nothing is cached, so each delegating method triggers a new lookup and a change of width,
	 * height or depth is reflected on the next read.
	 */
	private PixelRaster retrieveOriginalPixelRaster() {
		return voxelDataSource.getOriginalPixelRaster(dicomImage, getWidth(), getHeight(), getDepth());
	}

}
