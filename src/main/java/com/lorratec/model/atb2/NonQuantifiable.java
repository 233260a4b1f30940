/*
 * Describes a non-numeric answer value as a coded concept. Every DescribedConcept getter and
 * setter forwards to the held ConceptDescriptor, which sits beside a free-text value description
 * and a default-answer flag.
 */
package com.lorratec.model.atb2;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.DescribedConcept;

/**
 * Corresponds to the code NonQuantifiable.
 */
public class NonQuantifiable implements DescribedConcept {

    /**
     * Every code accessor reads and writes through this descriptor, so it must be set before any
     * of them is called; the setters change the descriptor object in place, so any other holder of
     * it sees the change.
     */
    private ConceptDescriptor codeType;
    private String valueDescription;
    private boolean defaultAnswer;

    @Override
    public String getCodeValue() {
        return codeType.getCodeValue();
    }

    @Override
    public void setCodeValue(String codeValue) {
        this.codeType.setCodeValue(codeValue);
    }

    @Override
    public String getCodingSchemeDesignator() {
        return codeType.getCodingSchemeDesignator();
    }

    @Override
    public void setCodingSchemeDesignator(String codingSchemeDesignator) {
        this.codeType.setCodingSchemeDesignator(codingSchemeDesignator);
    }

    @Override
    public String getCodingSchemeVersion() {
        return codeType.getCodingSchemeVersion();
    }

    @Override
    public void setCodingSchemeVersion(String codingSchemeVersion) {
        this.codeType.setCodingSchemeVersion(codingSchemeVersion);
    }

    @Override
    public String getCodeMeaning() {
        return codeType.getCodeMeaning();
    }

    @Override
    public void setCodeMeaning(String codeMeaning) {
        this.codeType.setCodeMeaning(codeMeaning);
    }
}
