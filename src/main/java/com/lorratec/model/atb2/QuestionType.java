/*
 * Pairs a question's coded type with the list of terms valid as answers, exposed through the
 * ValidTermContainer contract; the list may start as null and is created on the first add.
 */
package com.lorratec.model.atb2;

import com.lorratec.core.measure.model.ConceptDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Corresponds to the code QuestionType.
 */
public class QuestionType implements ValidTermContainer {

    private ConceptDescriptor codeType;
    private List<ValidTerm> validTerms;

    public QuestionType(ConceptDescriptor codeType, List<ValidTerm> validTerms) {
        this.codeType = codeType;
        this.validTerms = validTerms;
    }

    public ConceptDescriptor getCodeType() {
        return codeType;
    }

    public void setCodeType(ConceptDescriptor codeType) {
        this.codeType = codeType;
    }

    @Override
    public List<ValidTerm> getValidTerms() {
        return validTerms;
    }

    @Override
    public void setValidTerms(List<ValidTerm> validTerms) {
        this.validTerms = validTerms;
    }

    /**
     * Indexes by position; it returns null only when no list exists, and an out-of-range key
     * throws from List.get.
     */
    @Override
    public ValidTerm getValidTerm(int key) {
        if (validTerms == null) {
            return null;
        }
        return validTerms.get(key);
    }

    /**
     * Appends without checking for duplicates.
     */
    @Override
    public void addValidTerm(ValidTerm validTerms) {
        if (this.validTerms == null) {
            this.validTerms = new ArrayList<>();
        }
        this.validTerms.add(validTerms);
    }
}
