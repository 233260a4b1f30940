/*
 * Extends ConceptDescriptor with two answer flags, defaultAnswer and noMoreQuestion, and an
 * optional list of ValidTerm entries exposed through ValidTermContainer. The list starts out null
 * unless setValidTerms supplies one, and addValidTerm creates it on first use.
 */
package com.lorratec.model.atb2;

import com.lorratec.core.measure.model.ConceptDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AllowedTerm extends ConceptDescriptor implements ValidTermContainer {

	private static final long serialVersionUID = -9186631720750951633L;

	private boolean defaultAnswer;
	private boolean noMoreQuestion;
	private List<ValidTerm> validTerms;
	
	/**
	 * Passes the UUID-based code-system form straight to ConceptDescriptor; the flags keep their
	 * false defaults and validTerms stays null.
	 */
	public AllowedTerm(String uri, String code, UUID codeSystem, String codeSystemName, String codeSystemVersion,
			String displayName) {
		super(uri, code, codeSystem, codeSystemName, codeSystemVersion, displayName);
	}

	public AllowedTerm(String uri, String codeMeaning, String codeValue, String codingSchemeDesignator, String codingSchemeVersion) {
		super(uri, codeMeaning, codeValue, codingSchemeDesignator, codingSchemeVersion);
	}

	public boolean isDefaultAnswer() {
		return defaultAnswer;
	}

	public void setDefaultAnswer(boolean defaultAnswer) {
		this.defaultAnswer = defaultAnswer;
	}

	public boolean isNoMoreQuestion() {
		return noMoreQuestion;
	}

	public void setNoMoreQuestion(boolean noMoreQuestion) {
		this.noMoreQuestion = noMoreQuestion;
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
	 * Returns null while no list exists, whether none was ever added or null was set; otherwise
	 * List.get applies, so an index outside 0..size-1 throws IndexOutOfBoundsException.
	 */
	@Override
	public ValidTerm getValidTerm(int index) {
		if (validTerms == null) {
            return null;
        }
		
		return validTerms.get(index);
	}

	/**
	 * Lazily creates an ArrayList so the first add works on a fresh term. Duplicates and null
	 * entries are appended as given.
	 */
	@Override
	public void addValidTerm(ValidTerm validTerm) {
		if (validTerms == null) {
			validTerms = new ArrayList<ValidTerm>();
        }

		validTerms.add(validTerm);
		
	}
	

}
