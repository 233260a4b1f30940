package com.lorratec.model.core.annotation.characterization;

import java.io.Serializable;
import java.util.Objects;

/**
 * A concept of a code system: its code, display name (meaning) and URI in its lexicon.
 */
public class Concept implements Serializable {
	private static final long serialVersionUID = 1L;

	private CodeSystem codeSystem;
	private String code;
	private String displayName;
	private String conceptUri;

	public Concept() {
	}

	public Concept(CodeSystem codeSystem, String code, String displayName, String conceptUri) {
		this.codeSystem = codeSystem;
		this.code = code;
		this.displayName = displayName;
		this.conceptUri = conceptUri;
	}

	public Concept(Concept other) {
		// Copies the fields; the code system object is shared with other.
		this(other.codeSystem, other.code, other.displayName, other.conceptUri);
	}

	public CodeSystem getCodeSystem() {
		return codeSystem;
	}

	public String getCode() {
		return code;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getConceptUri() {
		return conceptUri;
	}

	/**
	 * Concepts are equal with the same code in the same code system.
	 */
	@Override
	public boolean equals(Object obj) {
		// Display name and URI are ignored, so the same code with other wording in the same system
		// is one concept; a null code system matches only a null one.
		return obj instanceof Concept && Objects.equals(code, ((Concept) obj).code) && Objects.equals(codeSystem, ((Concept) obj).codeSystem);
	}

	@Override
	public int hashCode() {
		return Objects.hash(code, codeSystem);
	}
}
