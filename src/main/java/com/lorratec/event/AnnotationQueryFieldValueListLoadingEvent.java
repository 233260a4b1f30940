/*
 * Reports, from an AnnotationQueryClient, the loading state of the value list for one query field,
 * named by a ConceptDescriptor. Two flags set at construction tell whether loading has finished
 * and whether it ended in error. Listeners can use the field to tell which list the event
 * concerns, since several fields may load separately.
 */
package com.lorratec.event;

import com.lorratec.client.AnnotationQueryClient;
import com.lorratec.core.measure.model.ConceptDescriptor;

import lorratec.util.event.Event;

public class AnnotationQueryFieldValueListLoadingEvent extends Event<AnnotationQueryClient> {
	private static final long serialVersionUID = 8503762739027480773L;

	private ConceptDescriptor queryField;

	private boolean isLoadingFinished;
	
	private boolean isInError;
	
	public AnnotationQueryFieldValueListLoadingEvent(AnnotationQueryClient source,ConceptDescriptor queryField,boolean isLoadingFinished,boolean isInError) {
		super(source);
		this.queryField=queryField;
		this.isLoadingFinished = isLoadingFinished;
		this.isInError = isInError;
	}
	
	/**
	 * @return the queryField
	 */
	public ConceptDescriptor getQueryField() {
		return queryField;
	}
	
	/**
	 * @return the isLoadingFinished
	 */
	public boolean isLoadingFinished() {
		return isLoadingFinished;
	}
	
	/**
	 * @return the isInError
	 */
	public boolean isInError() {
		return isInError;
	}
	

}
