// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.BorderExtender: fills the pixels of a
// raster that lie outside an image.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Says what an operation reads outside its source: zeros, or a copy of the nearest edge pixel.
 * The type numbers follow this project's use: 0 zeros, 1 edge copy.
 */
public abstract class BorderExtender {

	/** Pixels outside the image read 0. */
	public static final int BORDER_ZERO = 0;
	/** Pixels outside the image read the nearest edge pixel. */
	public static final int BORDER_COPY = 1;

	private static final BorderExtender ZERO = new BorderExtender() {
		@Override
		public void extend(WritableRaster raster, PlanarImage im) {
			Rectangle inside = raster.getBounds().intersection(im.getBounds());
			int bands = raster.getNumBands();
			double[] zeros = new double[raster.getWidth() * bands];
			for (int y = raster.getMinY(); y < raster.getMinY() + raster.getHeight(); y++) {
				if (inside.isEmpty() || y < inside.y || y >= inside.y + inside.height) {
					raster.setPixels(raster.getMinX(), y, raster.getWidth(), 1, zeros);
				} else {
					if (inside.x > raster.getMinX()) {
						raster.setPixels(raster.getMinX(), y, inside.x - raster.getMinX(), 1, zeros);
					}
					int right = raster.getMinX() + raster.getWidth() - (inside.x + inside.width);
					if (right > 0) {
						raster.setPixels(inside.x + inside.width, y, right, 1, zeros);
					}
				}
			}
		}
	};

	private static final BorderExtender COPY = new BorderExtender() {
		@Override
		public void extend(WritableRaster raster, PlanarImage im) {
			Rectangle b = im.getBounds();
			Rectangle r = raster.getBounds();
			// The edge rows and columns that the clamped coordinates can reach.
			int x0 = Math.max(b.x, Math.min(b.x + b.width - 1, r.x));
			int x1 = Math.max(b.x, Math.min(b.x + b.width - 1, r.x + r.width - 1));
			int y0 = Math.max(b.y, Math.min(b.y + b.height - 1, r.y));
			int y1 = Math.max(b.y, Math.min(b.y + b.height - 1, r.y + r.height - 1));
			Raster src = im.getData(new Rectangle(x0, y0, x1 - x0 + 1, y1 - y0 + 1));
			int bands = raster.getNumBands();
			double[] pixel = new double[bands];
			for (int y = r.y; y < r.y + r.height; y++) {
				int sy = Math.max(y0, Math.min(y1, y));
				for (int x = r.x; x < r.x + r.width; x++) {
					if (b.contains(x, y)) {
						continue;
					}
					int sx = Math.max(x0, Math.min(x1, x));
					src.getPixel(sx, sy, pixel);
					raster.setPixel(x, y, pixel);
				}
			}
		}
	};

	protected BorderExtender() {
	}

	/**
	 * Returns the extender of the given type, BORDER_ZERO or BORDER_COPY.
	 */
	public static BorderExtender createInstance(int extenderType) {
		// Only zero and edge-copy extenders exist here; JAI also has constant, reflect and wrap
		// extenders and numbers edge copy 2, not 1.
		switch (extenderType) {
			case BORDER_ZERO:
				return ZERO;
			case BORDER_COPY:
				return COPY;
			default:
				throw new IllegalArgumentException("JAI: unknown border extender type " + extenderType);
		}
	}

	/** Fills the pixels of raster that lie outside the bounds of im. */
	public abstract void extend(WritableRaster raster, PlanarImage im);
}
