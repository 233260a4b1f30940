// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.InterpolationBilinear: bilinear
// resampling.
package javax.media.jai;

/**
 * Weights the four surrounding source pixels by their distance to the sampled position.
 */
public final class InterpolationBilinear extends Interpolation {

	public InterpolationBilinear() {
		super(2);
	}

	@Override
	public double interpolate(double s00, double s01, double s10, double s11, float xfrac, float yfrac) {
		double top = s00 + (s01 - s00) * xfrac;
		double bottom = s10 + (s11 - s10) * xfrac;
		return top + (bottom - top) * yfrac;
	}
}
