package lorratec.om.structuredReport.types;

/**
 * Model of contents continuity types (Continuity of Contents).
 */
public class ContinuityOfContents extends TypeMap {
	private static final int invalid = 0;

	/**
	 * Continuity between separate document parts; separate parts.
	 */
	public static final int Separate = 1;

	/**
	 * Continuity between separate document parts; document may be treated as
	 * continous.
	 */
	public static final int Continuous = 2;

	/**
	 * Lookups by defined term return invalid for an empty string, because invalid is mapped to "".
	 */
	protected ContinuityOfContents() {
		super(new MapElement[] { new MapElement(invalid, "")
				, new MapElement(Separate, "SEPARATE")
				, new MapElement(Continuous, "CONTINUOUS")
		}, invalid);
	}

}
