/*
 * A coded term usable as an answer option. It extends ConceptDescriptor and implements
 * ValidTermContainer as a leaf, so it can stand where a container is expected but holds no child
 * terms.
 */
package com.lorratec.model.atb2;

import com.lorratec.core.measure.model.ConceptDescriptor;

import java.util.List;
import java.util.UUID;

/**
 * Corresponds to the code ValidTerm.
 */
public class ValidTerm extends ConceptDescriptor implements ValidTermContainer {

    private static final long serialVersionUID = -8887132658606581751L;

    public ValidTerm(String uri, String code, UUID codeSystem, String codeSystemName, String codeSystemVersion, String displayName) {
        super(uri, code, codeSystem, codeSystemName, codeSystemVersion, displayName);
    }

    public ValidTerm(String uri, String codeMeaning, String codeValue, String codingSchemeDesignator, String codingSchemeVersion) {
        super(uri, codeMeaning, codeValue, codingSchemeDesignator, codingSchemeVersion);
    }

    /**
     * Always null, like getValidTerm below, and both mutators do nothing, so terms added to a
     * ValidTerm are dropped silently.
     */
    @Override
    public List<ValidTerm> getValidTerms() {
        return null;
    }

    @Override
    public void setValidTerms(List<ValidTerm> validTerms) {

    }

    @Override
    public ValidTerm getValidTerm(int key) {
        return null;
    }

    @Override
    public void addValidTerm(ValidTerm validTerms) {

    }
}
