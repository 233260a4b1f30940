/*
 * Reports the loading state of an AnnotationDocClient to listeners through two flags set at
 * construction: whether loading has finished and whether it ended in error. The flags are
 * independent, and the event enforces no combination of them.
 */
package com.lorratec.event;

import com.lorratec.client.AnnotationDocClient;

import lorratec.util.event.Event;

public class AnnotationDocClientLoadingEvent extends Event<AnnotationDocClient> {
	private static final long serialVersionUID = 4790583711532153239L;

	private boolean isLoadingFinished;
	
	private boolean isInError;
	
	public AnnotationDocClientLoadingEvent(AnnotationDocClient source,boolean isLoadingFinished,boolean isInError) {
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
