package com.lorratec.annotation.repository.converter;

import com.lorratec.annotation.repository.converter.annotation.measuredatamodel.MeasureAnnotationConverter;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.model.core.resources.AnnotationResource;

/**
 * Makes the annotation resource of a measure.
 */
public final class AnnotationResourceConverter {

	private static final AnnotationResourceConverter INSTANCE = new AnnotationResourceConverter();

	private AnnotationResourceConverter() {
	}

	public static AnnotationResourceConverter getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the resource holding the annotation of the measure, or null for null
	 */
	public AnnotationResource convert(MeasureDataModel measure) {
		// A null measure gives null, never a resource wrapping a null annotation.
		return measure != null ? new AnnotationResource(MeasureAnnotationConverter.getInstance().convert(measure)) : null;
	}
}
