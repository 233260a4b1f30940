package lorratec.om.structuredReport.types;

/**
 * Model of document completion types (Completion Flag).
 */
public class DocumentCompletions extends TypeMap {

	private static final int invalid = 0;

	/**
	 * Document completion: Document is only partially finished.
	 */
	public static final int Partial = 1;

	/**
	 * Document completion: Document is formally finished.
	 */
	public static final int Complete = 2;

	/**
	 * Lookups by defined term return invalid for an empty string, because invalid is mapped to "".
	 */
	protected DocumentCompletions() {
		super(new MapElement[] {
				new MapElement(invalid, "")
				, new MapElement(Partial, "PARTIAL")
				, new MapElement(Complete, "COMPLETE")
		}, invalid);
	}
}
