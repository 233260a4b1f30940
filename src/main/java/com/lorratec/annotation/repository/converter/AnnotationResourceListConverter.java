package com.lorratec.annotation.repository.converter;

import java.util.ArrayList;
import java.util.List;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.model.core.resources.AnnotationResource;

/**
 * Makes the annotation resources of measures.
 */
public final class AnnotationResourceListConverter {

	private static final AnnotationResourceListConverter INSTANCE = new AnnotationResourceListConverter();

	private AnnotationResourceListConverter() {
	}

	public static AnnotationResourceListConverter getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the resources, in the order of the measures; an empty list for null
	 */
	public List<AnnotationResource> convert(List<MeasureDataModel> measures) {
		// Always a new mutable list. A null measure in the input gives a null entry, so positions
		// stay aligned with the measures.
		List<AnnotationResource> resources = new ArrayList<>();
		if (measures != null) {
			for (MeasureDataModel measure : measures) {
				resources.add(AnnotationResourceConverter.getInstance().convert(measure));
			}
		}
		return resources;
	}
}
