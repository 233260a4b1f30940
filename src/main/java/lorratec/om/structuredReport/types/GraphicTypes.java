package lorratec.om.structuredReport.types;

/**
 * Model of graphic types (Graphic Type).
 */
public class GraphicTypes extends TypeMap {
	private static final int invalid = 0;

	/**
	 * unknown graphic type
	 */
	public static final int unknown = 0;

	/**
	 * graphic type point
	 */
	public static final int Point = 1;

	/**
	 * graphic type multi point
	 */
	public static final int Multipoint = 2;

	/**
	 * graphic type poly line
	 */
	public static final int Polyline = 3;

	/**
	 * graphic type circle
	 */
	public static final int Circle = 4;

	/**
	 * graphic type ellipse
	 */
	public static final int Ellipse = 5;

	protected GraphicTypes() {
		// The empty defined term maps back to invalid, and so does an unknown term.
		super(new MapElement[] {
				new MapElement(invalid, "", "invalid/unknown graphic type")
				, new MapElement(Point, "POINT", "Point")
				, new MapElement(Multipoint, "MULTIPOINT", "Multiple Points")
				, new MapElement(Polyline, "POLYLINE", "Polyline")
				, new MapElement(Circle, "CIRCLE", "Circle")
				, new MapElement(Ellipse, "ELLIPSE", "Ellipse")
		}, invalid);
	}
}
