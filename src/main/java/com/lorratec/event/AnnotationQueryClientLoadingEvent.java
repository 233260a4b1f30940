/*
 * Reports the loading state of an AnnotationQueryClient to listeners through two flags set at
 * construction: whether loading has finished and whether it ended in error. The flags are
 * independent, and the event enforces no combination of them.
 */
package com.lorratec.event;

import com.lorratec.client.AnnotationQueryClient;

import lorratec.util.event.Event;

public class AnnotationQueryClientLoadingEvent extends Event<AnnotationQueryClient> {


	private static final long serialVersionUID = 3124776884303686705L;

	private boolean isLoadingFinished;
	
	private boolean isInError;
	
	public AnnotationQueryClientLoadingEvent(AnnotationQueryClient source, boolean isLoadingFinished, boolean isInError) {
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
