/*
 * Holds one inference question. It keeps the base Component fields plus a flag for annotator
 * confidence and an ordered list of allowed answer terms, and that list is created on the first
 * add.
 */
package com.lorratec.model.atb2;

import java.util.ArrayList;
import java.util.List;

public class Inference extends Component {

    private boolean annotatorConfidence;
    private List<AllowedTerm> allowedTerms;

    public Inference(String uid, String label, String explanatoryText, int minCardinality, int maxCardinality, boolean shouldDisplay, boolean requireComment, String groupLabel, String authors, QuestionType questionType, boolean annotatorConfidence, List<AllowedTerm> allowedTerms, ComponentLayout componentLayout) {
        super(uid, label, explanatoryText, minCardinality, maxCardinality, shouldDisplay, requireComment, groupLabel, authors, questionType, componentLayout);
        this.annotatorConfidence = annotatorConfidence;
        this.allowedTerms = allowedTerms;
    }

    public boolean isAnnotatorConfidence() {
        return annotatorConfidence;
    }

    public void setAnnotatorConfidence(boolean annotatorConfidence) {
        this.annotatorConfidence = annotatorConfidence;
    }

    @Override
    public List<AllowedTerm> getAllowedTerms() {
        return allowedTerms;
    }

    /**
     * Always returns null for an inference, so callers must check for null before iterating.
     */
    @Override
    public List<? extends Characteristic> getCharacteristics() {
        return null;
    }

    public void setAllowedTerms(List<AllowedTerm> allowedTerms) {
        this.allowedTerms = allowedTerms;
    }

    /**
     * Looks up by list position, not by term code: with no list yet it returns null, and an index
     * outside 0..size-1 throws IndexOutOfBoundsException from List.get.
     */
    public AllowedTerm getAllowedTerm(int key) {
        if (allowedTerms == null) {
            return null;
        }
        return allowedTerms.get(key);
    }

    /**
     * Creates an ArrayList on first use, so a null list from the constructor or setter is fine;
     * duplicates are appended, not filtered.
     */
    public void addAllowedTerm(AllowedTerm allowedTerms) {
        if (this.allowedTerms == null) {
            this.allowedTerms = new ArrayList<>();
        }
        this.allowedTerms.add(allowedTerms);
    }
}
