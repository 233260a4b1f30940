package com.lorratec.core.measure.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

/**
 * A coded concept (DICOM code sequence item): code value, coding scheme designator and version,
 * code meaning, and the URI of the concept in the lexicon it comes from. Two descriptors are
 * equal when their code value, coding scheme and version are; the meaning and URI do not count.
 * Descriptors are ordered by meaning (ignoring case), then code, coding scheme and version.
 */
public class ConceptDescriptor implements DescribedConcept, Serializable, Comparable<ConceptDescriptor> {
	private static final long serialVersionUID = 1L;

	private String uri;
	private String codeValue;
	private String codingSchemeDesignator;
	private String codingSchemeVersion;
	private String codeMeaning;
	private UUID codeSystem;

	public ConceptDescriptor() {
	}

	/**
	 * @param uri the URI of the concept in its lexicon, or null
	 */
	public ConceptDescriptor(String uri, String codeMeaning, String codeValue, String codingSchemeDesignator, String codingSchemeVersion) {
		// Mind the order: the meaning comes before the code value, unlike the six-argument
		// constructor where the code comes first.
		this.uri = uri;
		this.codeMeaning = codeMeaning;
		this.codeValue = codeValue;
		this.codingSchemeDesignator = codingSchemeDesignator;
		this.codingSchemeVersion = codingSchemeVersion;
	}

	/**
	 * A concept of a code system known by its id.
	 * 
	 * @param code the code value
	 * @param codeSystem the id of the code system
	 * @param codeSystemName the coding scheme designator
	 * @param codeSystemVersion the coding scheme version
	 * @param displayName the code meaning
	 */
	public ConceptDescriptor(String uri, String code, UUID codeSystem, String codeSystemName, String codeSystemVersion, String displayName) {
		this(uri, displayName, code, codeSystemName, codeSystemVersion);
		// The only way to set the code system; it has no setter.
		this.codeSystem = codeSystem;
	}

	public ConceptDescriptor(ConceptDescriptor other) {
		this(other.uri, other.codeMeaning, other.codeValue, other.codingSchemeDesignator, other.codingSchemeVersion);
		// Strings and the UUID are immutable, so sharing them makes an independent copy.
		this.codeSystem = other.codeSystem;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public String getCodeValue() {
		return codeValue;
	}

	@Override
	public void setCodeValue(String codeValue) {
		this.codeValue = codeValue;
	}

	@Override
	public String getCodingSchemeDesignator() {
		return codingSchemeDesignator;
	}

	@Override
	public void setCodingSchemeDesignator(String codingSchemeDesignator) {
		this.codingSchemeDesignator = codingSchemeDesignator;
	}

	@Override
	public String getCodingSchemeVersion() {
		return codingSchemeVersion;
	}

	@Override
	public void setCodingSchemeVersion(String codingSchemeVersion) {
		this.codingSchemeVersion = codingSchemeVersion;
	}

	@Override
	public String getCodeMeaning() {
		return codeMeaning;
	}

	@Override
	public void setCodeMeaning(String codeMeaning) {
		this.codeMeaning = codeMeaning;
	}

	/**
	 * @return the id of the code system, or null when the concept was not read from one
	 */
	public UUID getCodeSystem() {
		return codeSystem;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ConceptDescriptor)) {
			return false;
		}
		ConceptDescriptor other = (ConceptDescriptor) obj;
		// Meaning, URI and code system are left out: the same code with another meaning or lexicon
		// is equal.
		return Objects.equals(codeValue, other.codeValue) && Objects.equals(codingSchemeDesignator, other.codingSchemeDesignator)
				&& Objects.equals(codingSchemeVersion, other.codingSchemeVersion);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields as equals; keep both in step.
		return Objects.hash(codeValue, codingSchemeDesignator, codingSchemeVersion);
	}

	@Override
	public int compareTo(ConceptDescriptor other) {
		Comparator<String> text = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
		Comparator<String> exact = Comparator.nullsLast(Comparator.naturalOrder());
		// Ordering starts with the meaning, which equals ignores, so equal descriptors may compare
		// non-zero, and a TreeSet can then keep two that a HashSet merges. Null fields sort last.
		return Comparator.comparing(ConceptDescriptor::getCodeMeaning, text).thenComparing(ConceptDescriptor::getCodeValue, exact)
				.thenComparing(ConceptDescriptor::getCodingSchemeDesignator, exact).thenComparing(ConceptDescriptor::getCodingSchemeVersion, exact)
				.compare(this, other);
	}

	@Override
	public String toString() {
		// Falls back to the code value when there is no meaning; null when both are.
		return codeMeaning != null ? codeMeaning : codeValue;
	}
}
