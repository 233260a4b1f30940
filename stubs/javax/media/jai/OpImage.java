// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.OpImage: the rendering of an operation,
// computed tile by tile from its sources and kept in the tile cache.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * An immutable result of one operation on fixed source renderings. Subclasses fill a raster of
 * any region with computeRect.
 */
abstract class OpImage extends PlanarImage {

	/**
	 * Unless the layout hint sets a size, tiles are 512 square, cut down to the image size.
	 */
	private static final int DEFAULT_TILE_SIZE = 512;

	protected final PlanarImage[] sources;
	private final TileCache cache;
	private final TileScheduler scheduler;

	OpImage(PlanarImage[] sources, Rectangle bounds, SampleModel template, ColorModel cm, RenderingHints hints,
			JAI jai) {
		this.sources = sources;
		if (bounds.isEmpty()) {
			throw new IllegalArgumentException("JAI: operation gives an empty image " + bounds);
		}
		minX = bounds.x;
		minY = bounds.y;
		width = bounds.width;
		height = bounds.height;
		int tw = DEFAULT_TILE_SIZE;
		int th = DEFAULT_TILE_SIZE;
		Object layout = hints == null ? null : hints.get(JAI.KEY_IMAGE_LAYOUT);
		if (layout instanceof ImageLayout) {
			if (((ImageLayout) layout).getTileWidth() > 0) {
				tw = ((ImageLayout) layout).getTileWidth();
			}
			if (((ImageLayout) layout).getTileHeight() > 0) {
				th = ((ImageLayout) layout).getTileHeight();
			}
		}
		tileWidth = Math.min(tw, width);
		tileHeight = Math.min(th, height);
		tileGridXOffset = minX;
		tileGridYOffset = minY;
		sampleModel = template.createCompatibleSampleModel(tileWidth, tileHeight);
		colorModel = cm != null && cm.isCompatibleSampleModel(sampleModel) ? cm : createColorModel(sampleModel);
		cache = jai == null ? null : jai.getTileCache();
		scheduler = jai == null ? null : jai.getTileScheduler();
	}

	/** Fills dst, whose bounds lie inside the image, with the result of the operation. */
	protected abstract void computeRect(WritableRaster dst);

	@Override
	public Raster getTile(int tileX, int tileY) {
		// With no JAI instance there is no cache, so each call computes the tile again.
		Raster tile = cache == null ? null : cache.getTile(this, tileX, tileY);
		if (tile == null) {
			Rectangle r = new Rectangle(tileGridXOffset + tileX * tileWidth, tileGridYOffset + tileY * tileHeight,
					tileWidth, tileHeight).intersection(getBounds());
			WritableRaster dst = createRaster(sampleModel, r);
			computeRect(dst);
			tile = dst;
			if (cache != null) {
				cache.add(this, tileX, tileY, tile);
			}
		}
		return tile;
	}

	/** Copies the tiles that overlap raster, computing the missing ones on the tile scheduler. */
	@Override
	public WritableRaster copyData(WritableRaster raster) {
		if (raster == null) {
			raster = createRaster(sampleModel, getBounds());
		}
		Rectangle r = raster.getBounds().intersection(getBounds());
		if (r.isEmpty()) {
			return raster;
		}
		int tx0 = Math.floorDiv(r.x - tileGridXOffset, tileWidth);
		int ty0 = Math.floorDiv(r.y - tileGridYOffset, tileHeight);
		int tx1 = Math.floorDiv(r.x + r.width - 1 - tileGridXOffset, tileWidth);
		int ty1 = Math.floorDiv(r.y + r.height - 1 - tileGridYOffset, tileHeight);
		List<int[]> tiles = new ArrayList<>();
		for (int ty = ty0; ty <= ty1; ty++) {
			for (int tx = tx0; tx <= tx1; tx++) {
				tiles.add(new int[] {tx, ty});
			}
		}
		int[][] list = tiles.toArray(new int[0][]);
		// Without a scheduler the tiles are computed one by one on this thread.
		Raster[] computed = scheduler == null ? null : scheduler.computeTiles(this, list);
		for (int i = 0; i < list.length; i++) {
			copyTile(computed == null ? getTile(list[i][0], list[i][1]) : computed[i], raster, r);
		}
		return raster;
	}

	@Override
	public Vector<RenderedImage> getSources() {
		Vector<RenderedImage> v = new Vector<>();
		for (PlanarImage s : sources) {
			v.add(s);
		}
		return v;
	}

	/** Drops the cached tiles of this rendering once it is replaced. */
	void dispose() {
		if (cache != null) {
			cache.removeTiles(this);
		}
	}
}
