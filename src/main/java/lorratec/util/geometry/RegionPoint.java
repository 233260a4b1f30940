package lorratec.util.geometry;

/**
 * A point relative to the origin of an ultrasound calibration region, in the physical units of that region.
 */
public class RegionPoint extends Point3D<RegionPoint> {

	public RegionPoint(double x, double y, double z) {
		super(x, y, z);
	}

	/**
	 * A point with z = 0.
	 */
	public RegionPoint(double x, double y) {
		this(x, y, 0);
	}

	@Override
	public RegionPoint newPoint(double x, double y, double z) {
		// Generic geometry such as Rect2D builds its results through this method, so they stay
		// RegionPoint.
		return new RegionPoint(x, y, z);
	}
}
