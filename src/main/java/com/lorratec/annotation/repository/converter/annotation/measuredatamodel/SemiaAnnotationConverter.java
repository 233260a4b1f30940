package com.lorratec.annotation.repository.converter.annotation.measuredatamodel;

import java.net.URI;
import java.util.List;

import com.lorratec.core.measure.model.DocPartDataModel;
import com.lorratec.core.measure.model.ImageAnnotationModel;
import com.lorratec.core.measure.model.ImagingObservationEntityModel;
import com.lorratec.core.measure.model.ImagingPhysicalEntityModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.model.core.annotation.characterization.Characterization;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;

/**
 * Makes the characterization annotation (SEMIA) of a measure: the answers of its structured
 * annotation, on the images of the measure. Its URI is the URI of the measure annotation followed
 * by {@link #SEMIA_URI_COMPONENT}.
 */
public final class SemiaAnnotationConverter {

	/**
	 * What follows the URI of the measure annotation in the URI of its characterization annotation.
	 */
	public static final String SEMIA_URI_COMPONENT = "-semia";

	/** Kinds of the characterizations, after the answers of the annotation document. */
	public static final String KIND_PHYSICAL_ENTITY = "ImagingPhysicalEntity";
	public static final String KIND_PHYSICAL_ENTITY_CHARACTERISTIC = "ImagingPhysicalEntityCharacteristic";
	public static final String KIND_OBSERVATION_ENTITY = "ImagingObservationEntity";
	public static final String KIND_OBSERVATION_CHARACTERISTIC = "ImagingObservationCharacteristic";
	public static final String KIND_INFERENCE_ENTITY = "InferenceEntity";

	private static final SemiaAnnotationConverter INSTANCE = new SemiaAnnotationConverter();

	private SemiaAnnotationConverter() {
	}

	public static SemiaAnnotationConverter getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the URI of the characterization annotation of the measure annotation
	 */
	public static URI retrieveSemiaUri(URI annotationUri) {
		// The suffix is appended with no separator, so retrieveOriginalUri can strip it back off
		// exactly.
		return URI.create(annotationUri.toString() + SEMIA_URI_COMPONENT);
	}

	/**
	 * @return the URI of the measure annotation of the characterization annotation; the URI itself
	 *         when it is not one of a characterization annotation
	 */
	public static URI retrieveOriginalUri(URI semiaUri) {
		String text = semiaUri.toString();
		// Example: "m1-semia" gives "m1", while "m1" is returned unchanged. Only the last suffix
		// is removed, so "m1-semia-semia" gives "m1-semia".
		return text.endsWith(SEMIA_URI_COMPONENT) ? URI.create(text.substring(0, text.length() - SEMIA_URI_COMPONENT.length())) : semiaUri;
	}

	/**
	 * @return the characterization annotation, or null for a measure without structured annotation
	 */
	public SemanticAnnotation convert(MeasureDataModel measure) {
		// A null measure and a measure with no image annotation both give null.
		if (measure == null || measure.getImageAnnotation() == null) {
			return null;
		}
		SemanticAnnotation annotation = new SemanticAnnotation();
		// The URI is built from the measure id and then suffixed, so retrieveOriginalUri on it
		// gives the URI built from the same id.
		annotation.buildUri(measure.getMeasureId());
		annotation.setUri(retrieveSemiaUri(annotation.getUri()));
		MeasureAnnotationConverter.getInstance().fillImages(annotation, measure);
		// The full measure annotation is converted here only to copy its user and times, so both
		// annotations carry the same author and timestamps.
		SemanticAnnotation measureAnnotation = MeasureAnnotationConverter.getInstance().convert(measure);
		annotation.setUser(measureAnnotation.getUser());
		annotation.setUpdatedTime(measureAnnotation.getUpdatedTime());
		annotation.setDeletedTime(measureAnnotation.getDeletedTime());

		ImageAnnotationModel imageAnnotation = measure.getImageAnnotation();
		// add appends to the list returned here.
		List<Characterization> characterizations = annotation.getCharacterizations();
		// Order of the characterizations: each physical entity followed by its characteristics,
		// then each observation entity followed by its characteristics, then the inferences.
		for (ImagingPhysicalEntityModel entity : imageAnnotation.getImagingPhysicalEntityModels()) {
			add(characterizations, entity, KIND_PHYSICAL_ENTITY);
			entity.getImagingPhysicalEntityCharacteristicModels().forEach(characteristic -> add(characterizations, characteristic, KIND_PHYSICAL_ENTITY_CHARACTERISTIC));
		}
		for (ImagingObservationEntityModel entity : imageAnnotation.getImagingObservationEntityModels()) {
			add(characterizations, entity, KIND_OBSERVATION_ENTITY);
			entity.getImagingObservationCharacteristicModels().forEach(characteristic -> add(characterizations, characteristic, KIND_OBSERVATION_CHARACTERISTIC));
		}
		imageAnnotation.getInferenceEntityModels().forEach(inference -> add(characterizations, inference, KIND_INFERENCE_ENTITY));
		return annotation;
	}

	/**
	 * The answer characterizes the question it answers (or the answer code when it has no
	 * question) with the chosen term.
	 */
	private static void add(List<Characterization> characterizations, DocPartDataModel part, String kind) {
		ConceptConverter converter = ConceptConverter.getInstance();
		Characterization characterization = new Characterization(
				converter.convert(part.getQuestionTypeCode() != null ? part.getQuestionTypeCode() : part.getAnswerCode()), converter.convert(part.getTypeCode()),
				part.getComment());
		characterization.setAnswer(converter.convert(part.getAnswerCode()));
		characterization.setKind(kind);
		characterizations.add(characterization);
	}
}
