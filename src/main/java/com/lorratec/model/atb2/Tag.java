/*
 * Models a tag whose coded name is exposed through the DescribedConcept accessors, each delegating
 * to the name descriptor. The value is held in separate fields, tagValue as a coded concept and
 * stringValue as text.
 */
package com.lorratec.model.atb2;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.DescribedConcept;

/**
 * Corresponds to the code Tag.
 */
public class Tag implements DescribedConcept {

    /**
     * Every code getter and setter goes through this field and never through tagValue, so
     * setCodeValue renames the tag rather than changing its value; name must be non-null before
     * any of them is called.
     */
    private ConceptDescriptor name;
    private ConceptDescriptor tagValue;
    private String stringValue;

    @Override
    public String getCodeValue() {
        return name.getCodeValue();
    }

    @Override
    public void setCodeValue(String codeValue) {
        this.name.setCodeValue(codeValue);
    }

    @Override
    public String getCodingSchemeDesignator() {
        return name.getCodingSchemeDesignator();
    }

    @Override
    public void setCodingSchemeDesignator(String codingSchemeDesignator) {
        this.name.setCodingSchemeDesignator(codingSchemeDesignator);
    }

    @Override
    public String getCodingSchemeVersion() {
        return name.getCodingSchemeVersion();
    }

    @Override
    public void setCodingSchemeVersion(String codingSchemeVersion) {
        this.name.setCodingSchemeVersion(codingSchemeVersion);
    }

    @Override
    public String getCodeMeaning() {
        return name.getCodeMeaning();
    }

    @Override
    public void setCodeMeaning(String codeMeaning) {
        this.name.setCodeMeaning(codeMeaning);
    }
}
