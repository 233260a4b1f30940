package lorratec.om.structuredReport.types;

/**
 * Model of character set names (Specific Character Set)
 */
public class CharacterSets extends TypeMap {

	private static final int invalid = 0;

	/**
	 * unknown character set
	 */
	public static final int unknown = 0;

	/**
	 * ASCII character set
	 */
	public static final int ASCII = 1;

	/**
	 * Latin1 character set
	 */
	public static final int Latin1 = 2;

	/**
	 * Latin2 character set
	 */
	public static final int Latin2 = 3;

	/**
	 * Latin3 character set
	 */
	public static final int Latin3 = 4;

	/**
	 * Latin4 character set
	 */
	public static final int Latin4 = 5;

	/**
	 * Latin5 character set
	 */
	public static final int Latin5 = 6;

	/**
	 * Cyrillic character set
	 */
	public static final int Cyrillic = 7;

	/**
	 * Arabic character set
	 */
	public static final int Arabic = 8;

	/**
	 * Greek character set
	 */
	public static final int Greek = 9;

	/**
	 * Hebrew character set
	 */
	public static final int Hebrew = 10;

	/**
	 * Thai character set
	 */
	public static final int Thai = 11;

	/**
	 * Japanese character set
	 */
	public static final int Japanese = 12;

	/**
	 * A null map is passed, so every lookup through the inherited TypeMap methods has no entries
	 * to search and falls back to the invalid value.
	 */
	protected CharacterSets() {
		super(null, invalid);
	}
}
