package lorratec.om.structuredReport.types;

/**
 * Model of temporal types (Temporal Range Type).
 */
public class TemporalRanges extends TypeMap {
	private static final int invalid = 0;

	/**
	 * unknown temporal range
	 */
	public static final int unknown = 0;

	/**
	 * temporal point range
	 */
	public static final int Point = 1;

	/**
	 * temporal multi point range
	 */
	public static final int Multipoint = 2;

	/**
	 * temporal segment range
	 */
	public static final int Segment = 3;

	/**
	 * temporal multi segement range
	 */
	public static final int Multisegment = 4;

	/**
	 * temporal begin range
	 */
	public static final int Begin = 5;

	/**
	 * temporal end range
	 */
	public static final int End = 6;

	protected TemporalRanges() {
		// The invalid entry has an empty nickname, so getNickname for an unknown type gives "".
		super(new MapElement[] {
				new MapElement(invalid, "", "")
				, new MapElement(Point, "POINT", "Point")
				, new MapElement(Multipoint, "MULTIPOINT", "Multiple Points")
				, new MapElement(Segment, "SEGMENT", "Segment")
				, new MapElement(Multisegment, "MULTISEGMENT", "Multiple Segments")
				, new MapElement(Begin, "BEGIN", "Begin")
				, new MapElement(End, "END", "End")
		}, invalid);
	}
}
