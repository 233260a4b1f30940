/*
 * Wraps a ConceptDescriptor to give a calculation type its coded identity, and adds a list of
 * ValidTerm entries and a list of AlgorithmType entries. Every DescribedConcept accessor reads or
 * writes through codeType, so setCodeValue and the other setters change the shared descriptor
 * itself. The valid-term list follows the same lazy pattern as AllowedTerm: null until set or
 * first added, with indexed lookups that return null in that state.
 */
package com.lorratec.model.atb2;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.DescribedConcept;

import java.util.ArrayList;
import java.util.List;

public class CalculationType implements DescribedConcept, ValidTermContainer {

	/**
	 * The constructor and setCodeType accept any value, but all code-related getters and setters
	 * below dereference it, so it must be non-null before any of them is called.
	 */
	private ConceptDescriptor codeType;
	
	private List<ValidTerm> validTerms;
	
	/**
	 * List of algorithm types
	 */
	private List<AlgorithmType> algorithmTypes;

	/**
	 * All three arguments are stored as given, with no copies or null checks.
	 */
	public CalculationType(ConceptDescriptor codeType, List<ValidTerm> validTerms,
			List<AlgorithmType> algorithmTypes) {
		this.codeType = codeType;
		this.validTerms = validTerms;
		this.algorithmTypes = algorithmTypes;
	}

	public ConceptDescriptor getCodeType() {
		return codeType;
	}

	public void setCodeType(ConceptDescriptor codeType) {
		this.codeType = codeType;
	}

	public List<AlgorithmType> getAlgorithmTypes() {
		return algorithmTypes;
	}

	public void setAlgorithmTypes(List<AlgorithmType> algorithmTypes) {
		this.algorithmTypes = algorithmTypes;
	}

	/**
	 * @return the validTerms
	 */
	@Override
	public List<ValidTerm> getValidTerms() {
		return validTerms;
	}

	/**
	 * @param validTerms the validTerms to set
	 */
	@Override
	public void setValidTerms(List<ValidTerm> validTerms) {
		this.validTerms = validTerms;
	}

	/**
	 * Null with no list; with a list, an out-of-range index throws IndexOutOfBoundsException.
	 */
	@Override
	public ValidTerm getValidTerm(int index) {
		if (validTerms == null) {
            return null;
        }
		
		return validTerms.get(index);
	}

	/**
	 * Creates the list on first use; the ArrayList keeps insertion order and allows duplicates.
	 */
	@Override
	public void addValidTerm(ValidTerm validTerm) {
		if (validTerms == null) {
			validTerms = new ArrayList<ValidTerm>();
        }

		validTerms.add(validTerm);
		
	}

	@Override
	public String getCodeValue() {
		return codeType.getCodeValue();
	}

	/**
	 * Writes into the wrapped descriptor, so any other holder of that same ConceptDescriptor sees
	 * the new code value too.
	 */
	@Override
	public void setCodeValue(String codeValue) {
		codeType.setCodeValue(codeValue);
		
	}

	@Override
	public String getCodingSchemeDesignator() {
		return codeType.getCodingSchemeDesignator();
	}

	@Override
	public void setCodingSchemeDesignator(String codingSchemeDesignator) {
		codeType.setCodingSchemeDesignator(codingSchemeDesignator);
	}

	@Override
	public String getCodingSchemeVersion() {
		return codeType.getCodingSchemeVersion();
	}

	@Override
	public void setCodingSchemeVersion(String codingSchemeVersion) {
		codeType.setCodingSchemeVersion(codingSchemeVersion);
	}

	@Override
	public String getCodeMeaning() {
		return codeType.getCodeMeaning();
	}

	@Override
	public void setCodeMeaning(String codeMeaning) {
		codeType.setCodeMeaning(codeMeaning);
	}
	
	
}
