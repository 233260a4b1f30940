/*
 * Reports the state of a query run by an AnnotationQueryClient through two flags set at
 * construction: whether the run has finished and whether it ended in error. The flags are
 * independent, and the event enforces no combination of them.
 */
package com.lorratec.event;

import com.lorratec.client.AnnotationQueryClient;

import lorratec.util.event.Event;

public class AnnotationQueryExecutionEvent  extends Event<AnnotationQueryClient> {
	private static final long serialVersionUID = -8234812942634273712L;

	private boolean isLoadingFinished;
	
	private boolean isInError;
	
	public AnnotationQueryExecutionEvent(AnnotationQueryClient source,boolean isLoadingFinished,boolean isInError) {
		super(source);
		this.isLoadingFinished = isLoadingFinished;
		this.isInError = isInError;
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
