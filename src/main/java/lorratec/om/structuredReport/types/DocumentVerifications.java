package lorratec.om.structuredReport.types;

/**
 * Model of document verification types (Verification Flag).
 */
public class DocumentVerifications extends TypeMap {
	private static final int invalid = 0;

	/**
	 * Document verification: Document is not verified.
	 */
	public static final int Unverified = 1;

	/**
	 * Document verification: Document is verified.
	 */
	public static final int Verified = 2;

	protected DocumentVerifications() {
		// Unlike the other flag maps, invalid maps to the term "invalid", not to an empty string.
		super(new MapElement[] {
				new MapElement(invalid, "invalid")
				, new MapElement(Unverified, "UNVERIFIED")
				, new MapElement(Verified, "VERIFIED")
		}, invalid);
	}
}
