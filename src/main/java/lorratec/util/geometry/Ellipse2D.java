package lorratec.util.geometry;

/**
 * An ellipse of the plane z = 0 with axes parallel to x and y: a center and the two semi-axes a
 * (along x) and b (along y). The semi-axes may be given signed; their absolute values count.
 *
 * @param <P> the kind of the points
 */
public class Ellipse2D<P extends Point3D<P>> {

	private final P center;

	private final double a;

	private final double b;

	public Ellipse2D(P center, double a, double b) {
		this.center = center;
		this.a = a;
		this.b = b;
	}

	public double getCx() {
		return center.getX();
	}

	public double getCy() {
		return center.getY();
	}

	public double getA() {
		return a;
	}

	public double getB() {
		return b;
	}

	public double getSurface() {
		// The area uses the absolute semi-axes, so signs do not change it.
		return Math.PI * Math.abs(a) * Math.abs(b);
	}

	/**
	 * Ramanujan's approximation of the perimeter.
	 */
	public double getApproximativeCircumference() {
		final double x = Math.abs(a);
		final double y = Math.abs(b);
		// For a circle (x = y = r) this gives PI * (6r - 4r) = 2 * PI * r, the exact perimeter.
		return Math.PI * (3 * (x + y) - Math.sqrt((3 * x + y) * (x + 3 * y)));
	}

	/**
	 * True when the point lies inside the ellipse or on it.
	 */
	public boolean insidePoint(P point) {
		// Signed semi-axes make no difference here since the quotients are squared. With a = 2, b
		// = 1, the point (2,0) from the center gives 1 and lies on the ellipse.
		final double dx = (point.getX() - center.getX()) / a;
		final double dy = (point.getY() - center.getY()) / b;
		return dx * dx + dy * dy <= 1;
	}
}
