/*
 * Holds an integer type code together with its defined term, an optional nickname and an optional
 * additional string. There are no setters, and the shorter constructors leave the strings they
 * omit null.
 */
package lorratec.om.structuredReport.types;

/**
 * Map element, holding entries for a specific type in different notations.
 */
class MapElement {

	private int type;
	private String definedTerm;
	private String nickname;
	private String additionalString;

	/**
	 * In this form additionalString comes before nickname, while the three-argument form takes
	 * nickname as its third argument.
	 */
	MapElement(int type, String definedTerm, String additionalString, String nickname) {
		this.type = type;
		this.definedTerm = definedTerm;
		this.nickname = nickname;
		this.additionalString = additionalString;
	}

	MapElement(int type, String definedTerm, String nickname) {
		this(type, definedTerm, null, nickname);
	}

	MapElement(int type, String definedTerm) {
		this(type, definedTerm, null, null);
	}

	public String getAdditionalString() {
		return additionalString;
	}

	public String getDefinedTerm() {
		return definedTerm;
	}

	public String getNickname() {
		return nickname;
	}

	public int getType() {
		return type;
	}

}
