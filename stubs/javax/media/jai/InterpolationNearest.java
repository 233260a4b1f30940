// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.InterpolationNearest: nearest
// neighbour resampling.
package javax.media.jai;

/**
 * Takes the value of the closest source pixel.
 */
public final class InterpolationNearest extends Interpolation {

	public InterpolationNearest() {
		super(1);
	}

	@Override
	public double interpolate(double s00, double s01, double s10, double s11, float xfrac, float yfrac) {
		return s00;
	}
}
