// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.Interpolation: how a resampling
// operation computes a pixel that falls between source pixels.
package javax.media.jai;

/**
 * Interpolation over a neighbourhood of getWidth() source columns. The instances
 * returned by getInstance are shared, so they can be compared by reference.
 */
public abstract class Interpolation {

	/** Nearest neighbour: the value of the closest source pixel. */
	public static final int INTERP_NEAREST = 0;
	/** Bilinear: a weighted mean of the four surrounding source pixels. */
	public static final int INTERP_BILINEAR = 1;

	private static final Interpolation NEAREST = new InterpolationNearest();
	private static final Interpolation BILINEAR = new InterpolationBilinear();

	private final int width;

	protected Interpolation(int width) {
		this.width = width;
	}

	/** Returns the shared instance of INTERP_NEAREST or INTERP_BILINEAR. */
	public static Interpolation getInstance(int type) {
		// Bicubic types, which JAI also offers, throw here.
		switch (type) {
			case INTERP_NEAREST:
				return NEAREST;
			case INTERP_BILINEAR:
				return BILINEAR;
			default:
				throw new IllegalArgumentException("JAI: unknown interpolation type " + type);
		}
	}

	/** Number of source columns the interpolation reads. */
	public int getWidth() {
		return width;
	}

	/**
	 * Interpolates between the pixel s00 at the top left, s01 at its right, s10 below and s11 below
	 * right, at the fractional position (xfrac, yfrac) from s00.
	 */
	public abstract double interpolate(double s00, double s01, double s10, double s11, float xfrac, float yfrac);
}
