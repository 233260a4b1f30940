/*
 * Describes an algorithm as a coded concept: every DescribedConcept getter and setter forwards to
 * the ConceptDescriptor held in codeType, so the code value, coding scheme designator, scheme
 * version and meaning live only in that descriptor. The other string fields (description,
 * identifier, name, version, MathML) sit beside it and take no part in the interface methods.
 */
package com.lorratec.model.atb2;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.DescribedConcept;

public class AlgorithmType implements DescribedConcept {
	
	/**
	 * Backing descriptor for all eight DescribedConcept accessors; it must be non-null before any
	 * of them is called, since each one dereferences it directly.
	 */
	private ConceptDescriptor codeType;
	
	private String description;
	
	private String uniqueIdentifier;
	
	private String algorithmName;
	
	private String algorithmVersion;

	private String mathML;

	@Override
	public String getCodeValue() {
		return codeType.getCodeValue();
	}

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
