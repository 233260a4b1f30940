/*
 * Abstract base shared by every question kind. It holds the id, label, explanatory text,
 * cardinality bounds, display and comment flags, group label, authors, question type and layout,
 * all set once by the constructor and changeable through plain setters. Subclasses must supply
 * getAllowedTerms and getCharacteristics, and some kinds return null from them, so generic code
 * walking components must check for null.
 */
package com.lorratec.model.atb2;

import java.util.List;

public abstract class Component {
	
	private String id;
	private String label;
	private String explanatoryText;
	/**
	 * No check ties minCardinality to maxCardinality or bars negative values; both are stored
	 * exactly as passed in.
	 */
	private int minCardinality;
	private int maxCardinality;
	private boolean shouldDisplay;
	private boolean requireComment;
	private String groupLabel;
	private String authors;
	private QuestionType questionType;
	
	/**
	 * Stored by reference, so a ComponentLayout instance shared between components is changed for
	 * all of them by one setter call.
	 */
	private ComponentLayout layout;

	public Component(String id, String label, String explanatoryText, int minCardinality, int maxCardinality,
			boolean shouldDisplay, boolean requireComment, String groupLabel, String authors,
			QuestionType questionType, ComponentLayout layout) {
		this.id = id;
		this.label = label;
		this.explanatoryText = explanatoryText;
		this.minCardinality = minCardinality;
		this.maxCardinality = maxCardinality;
		this.shouldDisplay = shouldDisplay;
		this.requireComment = requireComment;
		this.groupLabel = groupLabel;
		this.authors = authors;
		this.questionType = questionType;
		this.layout = layout;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getExplanatoryText() {
		return explanatoryText;
	}

	public void setExplanatoryText(String explanatoryText) {
		this.explanatoryText = explanatoryText;
	}

	public int getMinCardinality() {
		return minCardinality;
	}

	public void setMinCardinality(int minCardinality) {
		this.minCardinality = minCardinality;
	}

	public int getMaxCardinality() {
		return maxCardinality;
	}

	public void setMaxCardinality(int maxCardinality) {
		this.maxCardinality = maxCardinality;
	}

	public boolean isShouldDisplay() {
		return shouldDisplay;
	}

	public void setShouldDisplay(boolean shouldDisplay) {
		this.shouldDisplay = shouldDisplay;
	}

	public boolean isRequireComment() {
		return requireComment;
	}

	public void setRequireComment(boolean requireComment) {
		this.requireComment = requireComment;
	}

	public String getGroupLabel() {
		return groupLabel;
	}

	public void setGroupLabel(String groupLabel) {
		this.groupLabel = groupLabel;
	}

	public String getAuthors() {
		return authors;
	}

	public void setAuthors(String authors) {
		this.authors = authors;
	}

	public QuestionType getQuestionType() {
		return questionType;
	}

	public void setQuestionType(QuestionType questionType) {
		this.questionType = questionType;
	}

	public ComponentLayout getLayout() {
		return layout;
	}

	public void setLayout(ComponentLayout layout) {
		this.layout = layout;
	}
	
	/**
	 * Returns the component's answer terms; Characteristic returns its characteristic terms
	 * through this, and kinds without terms return null rather than an empty list.
	 */
	public abstract List<AllowedTerm> getAllowedTerms();
	
	/**
	 * The wildcard lets each subclass return its own characteristic list type without copying;
	 * characteristic and calculation kinds return null.
	 */
	public abstract List<? extends Characteristic> getCharacteristics();		

}
