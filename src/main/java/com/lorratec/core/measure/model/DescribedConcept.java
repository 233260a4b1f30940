package com.lorratec.core.measure.model;

/**
 * A thing described by a coded concept: code value, coding scheme and its version, and meaning.
 */
public interface DescribedConcept {

	String getCodeValue();

	/**
	 * Setters change identity: in ConceptDescriptor the code fields decide equals and hashCode.
	 */
	void setCodeValue(String codeValue);

	String getCodingSchemeDesignator();

	void setCodingSchemeDesignator(String codingSchemeDesignator);

	String getCodingSchemeVersion();

	void setCodingSchemeVersion(String codingSchemeVersion);

	String getCodeMeaning();

	void setCodeMeaning(String codeMeaning);
}
