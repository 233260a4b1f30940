/*
 * Reports, from an AnnotationQueryClient, the retrieval of one measure, identified by its id,
 * together with the MeasureDataModel obtained. Two flags set at construction tell whether
 * retrieval has finished and whether it ended in error. All values are stored as given and only
 * read back.
 */
package com.lorratec.event;

import com.lorratec.client.AnnotationQueryClient;
import com.lorratec.core.measure.model.MeasureDataModel;

import lorratec.util.event.Event;

public class AnnotationQueryMeasureRetrieveEvent extends Event<AnnotationQueryClient> {
	private static final long serialVersionUID = 467610157556169863L;

	private String measureId;

	/**
	 * Stored as given; the event does not check it against the flags, so a listener should consult
	 * isInError and isLoadingFinished before relying on it.
	 */
	private MeasureDataModel measureDataModel;

	private boolean isLoadingFinished;
	
	private boolean isInError;
	
	public AnnotationQueryMeasureRetrieveEvent(AnnotationQueryClient source,String measureId,MeasureDataModel measureDataModel,boolean isLoadingFinished,boolean isInError) {
		super(source);
		this.measureId = measureId;
		this.measureDataModel = measureDataModel;
		this.isLoadingFinished = isLoadingFinished;
		this.isInError = isInError;
	}
	
	/**
	 * @return the measureId
	 */
	public String getMeasureId() {
		return measureId;
	}
	/**
	 * @return measureDataModel retrieved
	 */
	public MeasureDataModel getMeasureDataModel() {
		return measureDataModel;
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
