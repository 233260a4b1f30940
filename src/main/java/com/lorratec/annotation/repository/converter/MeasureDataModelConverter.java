/*
 * Rebuilds a measure from an annotation made by MeasureAnnotationConverter, reversing each of its
 * steps. convert picks the measure class from the stored type, then copies the name, user, values,
 * markup points and label position. fillSlices turns the images into numbered slices, and
 * fillProperties reads back the display settings kept as text properties. toPatientModel rebuilds
 * the patient, and toImageAnnotation regroups the characterizations into entities and their
 * characteristics. The property names and text formats (points, lines, matrices) come from
 * MeasureAnnotationConverter, so both classes must change together.
 */
package com.lorratec.annotation.repository.converter;

import java.time.ZoneId;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import com.lorratec.annotation.repository.converter.annotation.measuredatamodel.MeasureAnnotationConverter;
import com.lorratec.annotation.repository.converter.annotation.measuredatamodel.SemiaAnnotationConverter;
import com.lorratec.annotation.repository.converter.annotation.model.ConceptDescriptorConverter;
import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.DistanceDataModel;
import com.lorratec.core.measure.model.ImageAnnotationModel;
import com.lorratec.core.measure.model.ImagingObservationCharacteristicModel;
import com.lorratec.core.measure.model.ImagingObservationEntityModel;
import com.lorratec.core.measure.model.ImagingPhysicalEntityCharacteristicModel;
import com.lorratec.core.measure.model.ImagingPhysicalEntityModel;
import com.lorratec.core.measure.model.InferenceEntityModel;
import com.lorratec.core.measure.model.Echo3DataModel;
import com.lorratec.core.measure.model.HeightDataModel;
import com.lorratec.core.measure.model.LineDataModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureDataModelFactory;
import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.core.measure.model.PatientModel;
import com.lorratec.core.measure.model.PixelSpacingModel;
import com.lorratec.core.measure.model.PolylineDataModel;
import com.lorratec.core.measure.model.QuickLabelDataModel;
import com.lorratec.core.measure.model.SerieModel;
import com.lorratec.core.measure.model.SliceModel;
import com.lorratec.core.measure.model.StudyModel;
import com.lorratec.core.measure.model.VolumeWithMaskDataModel;
import com.lorratec.core.measure.model.VoxelSpacingModel;
import com.lorratec.core.measure.model.common.MeasureLabel;
import com.lorratec.model.core.Image;
import com.lorratec.model.core.ImageTechnicalData;
import com.lorratec.model.core.Patient;
import com.lorratec.model.core.Point;
import com.lorratec.model.core.Series;
import com.lorratec.model.core.annotation.calculation.Measure;
import com.lorratec.model.core.annotation.characterization.Characterization;
import com.lorratec.model.core.annotation.calculation.MeasureValue;
import com.lorratec.model.core.annotation.markup.Markup;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.model.core.resources.AnnotationResource;

import lorratec.util.geometry.PatientPosition3D;

import static com.lorratec.annotation.repository.converter.annotation.measuredatamodel.MeasureAnnotationConverter.*;

/**
 * Makes the measure of an annotation, as MeasureAnnotationConverter wrote it: a saved measure of
 * the kind of the annotation.
 */
public final class MeasureDataModelConverter {

	private static final MeasureDataModelConverter INSTANCE = new MeasureDataModelConverter();

	private MeasureDataModelConverter() {
	}

	public static MeasureDataModelConverter getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the measure, or null when the resource holds no measure annotation
	 */
	public MeasureDataModel convert(AnnotationResource annotationResource) {
		// A null resource, a resource without an annotation and an annotation that is not a
		// measure annotation all give null.
		SemanticAnnotation annotation = annotationResource != null ? annotationResource.getAnnotation() : null;
		if (annotation == null || !annotation.isMeasureAnnotation()) {
			return null;
		}
		Measure annotationMeasure = annotation.getCalculation().getMeasure();
		MeasureType type = MeasureType.getType(annotationMeasure.getType());
		// A type name that MeasureType does not know gives a GENERIC measure, so unknown types
		// still load.
		MeasureDataModel measure = MeasureDataModelFactory.getInstance().createMeasure(type != null ? type : MeasureType.GENERIC);
		// Anything read from the repository counts as saved.
		measure.setIsSaved(true);
		String measureId = annotation.getMeasureId();
		// A missing id leaves the id the new measure already has.
		if (measureId != null) {
			measure.setMeasureId(measureId);
		}
		measure.setName(annotation.getName());
		measure.setDescription(annotation.getDescription());
		if (annotation.getUser() != null) {
			measure.setUserId(annotation.getUser().getId());
			measure.setUserLogin(annotation.getUser().getLoginName());
		}
		// The deleted state goes back as the text "1" or "0", taken from whether the annotation is
		// deleted.
		measure.setDeleted(annotation.isDeleted() ? "1" : "0");

		Map<String, String> properties = annotation.getProperties();
		// the unit first: values without their own unit take it
		measure.setUnit(properties.get(PROP_UNIT));
		for (MeasureValue value : annotationMeasure.getValues()) {
			// Each value keeps its own unit when it has one; otherwise null is passed, and the
			// measure unit set above applies.
			measure.addValue(value.getValue(), value.getCaption(), MeasureValueType.getValueType(value.getType()), value.getDescription(),
					value.getUnit() != null ? value.getUnit().getUnit() : null, value.isMaster());
		}

		Markup markup = annotation.getMarkup();
		// Points are read only when markup, shape markup and shape are all present, and they keep
		// the order in which they were written.
		if (markup != null && markup.getShapeMarkup() != null && markup.getShapeMarkup().getGeometricShape() != null) {
			for (Point point : markup.getShapeMarkup().getGeometricShape().getPoints()) {
				measure.addPoint(toPoint3D(point));
			}
		}
		if (markup != null && markup.getTextMarkup() != null) {
			// toPoint3D turns a null text point into a null label position.
			measure.setLabelPosition(toPoint3D(markup.getTextMarkup().getPoint()));
		}

		fillSlices(measure, annotation, properties);
		fillProperties(measure, properties);
		measure.setPatientModel(toPatientModel(annotation, properties));
		// The tracker flag is added after fillProperties has added the labels from the labels
		// property.
		if (annotation.isAddedInMeasureTracker()) {
			measure.getLabels().add(MeasureLabel.MEASURE_TRACKER);
		}
		// With no characterizations, the image annotation is left as the factory created it.
		if (!annotation.getCharacterizations().isEmpty()) {
			measure.setImageAnnotation(toImageAnnotation(annotation.getCharacterizations()));
		}
		return measure;
	}

	/**
	 * Makes the answers of the annotation document back from the characterizations written by
	 * SemiaAnnotationConverter; a characteristic goes to the last entity of its kind before it.
	 */
	private static ImageAnnotationModel toImageAnnotation(List<Characterization> characterizations) {
		// Walks the characterizations in order and keeps the latest physical and latest
		// observation entity. For example, [physical A, physical characteristic c1, observation B,
		// observation characteristic c2] gives A holding c1 and B holding c2. A characteristic
		// that comes before any entity of its kind is dropped.
		ConceptDescriptorConverter converter = ConceptDescriptorConverter.getInstance();
		ImageAnnotationModel imageAnnotation = new ImageAnnotationModel();
		ImagingPhysicalEntityModel physicalEntity = null;
		ImagingObservationEntityModel observationEntity = null;
		for (Characterization characterization : characterizations) {
			ConceptDescriptor typeCode = converter.convert(characterization.getValue());
			ConceptDescriptor answerCode = converter.convert(characterization.getAnswer());
			// When the answer concept equals the object concept, the characterization had no
			// separate question, so the question is null. Otherwise the object is the question.
			ConceptDescriptor questionCode = answerCode != null && answerCode.equals(converter.convert(characterization.getObject())) ? null
					: converter.convert(characterization.getObject());
			// A missing kind, like any kind not listed below, falls to the default branch and
			// starts a new observation entity.
			String kind = characterization.getKind() != null ? characterization.getKind() : SemiaAnnotationConverter.KIND_OBSERVATION_ENTITY;
			switch (kind) {
			case SemiaAnnotationConverter.KIND_PHYSICAL_ENTITY:
				physicalEntity = new ImagingPhysicalEntityModel(typeCode, questionCode, answerCode, characterization.getComment());
				imageAnnotation.getImagingPhysicalEntityModels().add(physicalEntity);
				break;
			case SemiaAnnotationConverter.KIND_PHYSICAL_ENTITY_CHARACTERISTIC:
				if (physicalEntity != null) {
					physicalEntity.getImagingPhysicalEntityCharacteristicModels()
							.add(new ImagingPhysicalEntityCharacteristicModel(typeCode, questionCode, answerCode, characterization.getComment()));
				}
				break;
			case SemiaAnnotationConverter.KIND_OBSERVATION_CHARACTERISTIC:
				if (observationEntity != null) {
					observationEntity.getImagingObservationCharacteristicModels()
							.add(new ImagingObservationCharacteristicModel(typeCode, questionCode, answerCode, characterization.getComment()));
				}
				break;
			case SemiaAnnotationConverter.KIND_INFERENCE_ENTITY:
				// Inference entities stand alone at the top level and do not change the current
				// physical or observation entity.
				imageAnnotation.getInferenceEntityModels().add(new InferenceEntityModel(typeCode, questionCode, answerCode, characterization.getComment()));
				break;
			default:
				observationEntity = new ImagingObservationEntityModel(typeCode, questionCode, answerCode, characterization.getComment());
				imageAnnotation.getImagingObservationEntityModels().add(observationEntity);
				break;
			}
		}
		return imageAnnotation;
	}

	private static void fillSlices(MeasureDataModel measure, SemanticAnnotation annotation, Map<String, String> properties) {
		// Slices are numbered from 1 in the order of the images, so images [i1, i2] become slices
		// 1 and 2.
		int position = 1;
		for (Image image : annotation.getImages()) {
			SliceModel slice = new SliceModel();
			ImageTechnicalData technicalData = image.getTechnicalData();
			String sop = image.getSopInstanceUid();
			if (technicalData != null) {
				// A frame index of 0 or more is joined to the SOP with "|". SOP "1.2.3" with frame
				// 4 gives "1.2.3|4", the form that fillImages of MeasureAnnotationConverter
				// splits.
				if (technicalData.getFrameIndex() >= 0) {
					sop = sop + "|" + technicalData.getFrameIndex();
				}
				slice.setAnnotated(technicalData.isAnnotated());
				// -1 on both axes means no pixel spacing. A single set axis is enough to build
				// one.
				if (technicalData.getPixelSpacingX() != -1 || technicalData.getPixelSpacingY() != -1) {
					slice.setPixelSpacing(new PixelSpacingModel(technicalData.getPixelSpacingX(), technicalData.getPixelSpacingY(), technicalData.getPhysicalUnitX(),
							technicalData.getPhysicalUnitY()));
				}
			}
			slice.setSOP(sop);
			slice.setCalibrated(image.isCalibrated());
			Series series = image.getSeries();
			if (series != null) {
				slice.setElId(series.getInternalId());
				SerieModel serie = new SerieModel();
				serie.setSerieUID(series.getInstanceUid());
				serie.setSerieDescription(series.getDescription());
				serie.setCalibrated(series.isCalibrated());
				if (series.getStudy() != null) {
					serie.setStudy(new StudyModel(series.getStudy().getInstanceUid()));
				}
				// Voxel spacing goes only to the series of an annotated slice, as the writer takes
				// it from the annotated slice. "0.5,0.5,1.0" gives x=0.5, y=0.5, z=1.0. Fewer than
				// three parts, or a part that is not a number, throws.
				if (slice.isAnnotated() && properties.get(PROP_VOXEL_SPACING) != null) {
					String[] xyz = properties.get(PROP_VOXEL_SPACING).split(",");
					serie.setVoxelSpacing(new VoxelSpacingModel(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2])));
				}
				slice.setSerie(serie);
			}
			measure.setSlice(slice, position++);
		}
	}

	private static void fillProperties(MeasureDataModel measure, Map<String, String> properties) {
		// Absent properties give null here, because the writer leaves out keys with null values.
		measure.setColorRGB(properties.get(PROP_COLOR));
		measure.setMeasureLabelValue(properties.get(PROP_LABEL_VALUE));
		measure.setMeasureDescriptionValue(properties.get(PROP_DESCRIPTION_VALUE));
		String labels = properties.get(PROP_LABELS);
		if (labels != null && !labels.isEmpty()) {
			// Each name must be a MeasureLabel constant, or valueOf throws
			// IllegalArgumentException. The empty text written for no labels is skipped above.
			for (String label : labels.split(",")) {
				measure.getLabels().add(MeasureLabel.valueOf(label));
			}
		}
		measure.setDocumentId(properties.get(PROP_DOCUMENT_ID));
		// Boolean.parseBoolean gives false for a missing property.
		measure.setHiddenInside(Boolean.parseBoolean(properties.get(PROP_HIDDEN_INSIDE)));
		measure.setHiddenOutside(Boolean.parseBoolean(properties.get(PROP_HIDDEN_OUTSIDE)));
		// Dimension and ultrasound region id are set only when present, and must be whole numbers
		// or parseInt throws NumberFormatException.
		if (properties.get(PROP_DIMENSION) != null) {
			measure.setDimension(Integer.parseInt(properties.get(PROP_DIMENSION)));
		}
		measure.setSlicePosition(properties.get(PROP_SLICE_POSITION));
		measure.setImageOrientation(properties.get(PROP_IMAGE_ORIENTATION));
		measure.setImagePosition(properties.get(PROP_IMAGE_POSITION));
		// A missing or empty property gives a null matrix.
		measure.setAxes(textToMatrix(properties.get(PROP_AXES)));
		measure.setPatientAxes(textToMatrix(properties.get(PROP_PATIENT_AXES)));
		measure.setMprLayout(properties.get(PROP_MPR_LAYOUT));
		measure.setMprSliceName(properties.get(PROP_MPR_SLICE_NAME));
		if (properties.get(PROP_US_REGION_ID) != null) {
			measure.setUsRegionId(Integer.parseInt(properties.get(PROP_US_REGION_ID)));
		}
		measure.setFocusPoint(textToPoint(properties.get(PROP_FOCUS_POINT)));
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			// The prefix is cut off to recover the file key, so "dicom.abc" becomes the key "abc".
			if (entry.getKey().startsWith(PROP_DICOM_FILES_PREFIX)) {
				measure.setDicomFilesValue(entry.getKey().substring(PROP_DICOM_FILES_PREFIX.length()), entry.getValue());
			}
		}
		// The type checks run in the same order as in the writer, so each kind of measure reads
		// back the one property written for it and only the first matching branch runs.
		if (measure instanceof DistanceDataModel) {
			((DistanceDataModel) measure).setLine(textToLine(properties.get(PROP_LINE)));
		} else if (measure instanceof Echo3DataModel) {
			((Echo3DataModel) measure).setRefLine(textToLine(properties.get(PROP_REF_LINE)));
		} else if (measure instanceof LineDataModel) {
			((LineDataModel) measure).setInfiniteLine(Boolean.parseBoolean(properties.get(PROP_INFINITE_LINE)));
		} else if (measure instanceof PolylineDataModel) {
			((PolylineDataModel) measure).setClosePolyline(Boolean.parseBoolean(properties.get(PROP_CLOSE_POLYLINE)));
		} else if (measure instanceof QuickLabelDataModel) {
			// Without the property, the font size factor keeps the measure's own value.
			if (properties.get(PROP_FONT_SIZE_FACTOR) != null) {
				((QuickLabelDataModel) measure).setFontSizeFactor(Double.parseDouble(properties.get(PROP_FONT_SIZE_FACTOR)));
			}
		} else if (measure instanceof HeightDataModel) {
			((HeightDataModel) measure).setImageRotated(Boolean.parseBoolean(properties.get(PROP_IMAGE_ROTATED)));
		} else if (measure instanceof VolumeWithMaskDataModel) {
			// The stored text is a typed point, which is wrapped as a patient position.
			String reference = properties.get(PROP_REFERENCE_POSITION);
			((VolumeWithMaskDataModel) measure).setReferencePosition(reference != null ? new PatientPosition3D(textToPoint(reference)) : null);
		}
	}

	private static PatientModel toPatientModel(SemanticAnnotation annotation, Map<String, String> properties) {
		// No study, or a study without a patient, gives no patient model.
		Patient patient = annotation.getSemanticStudy() != null ? annotation.getSemanticStudy().getPatient() : null;
		if (patient == null) {
			return null;
		}
		PatientModel patientModel = new PatientModel();
		// The patient key property wins over the patient's primary identifier, which is only the
		// fallback.
		String key = properties.get(PROP_PATIENT_KEY);
		if (key == null && patient.getId(IdType.PRIMARY, null) != null) {
			key = patient.getId(IdType.PRIMARY, null).getValue();
		}
		patientModel.setPatientKey(key);
		if (patient.getName() != null) {
			patientModel.setLastName(patient.getName().getFamilyName());
			patientModel.setFirstName(patient.getName().getGivenName());
		}
		if (patient.getBirthDate() != null) {
			// The birth date becomes midnight of that day in the system time zone, the zone the
			// writer uses to turn it back into a date.
			Calendar birthDate = GregorianCalendar.from(patient.getBirthDate().atStartOfDay(ZoneId.systemDefault()));
			patientModel.setBirthDate(birthDate);
		}
		String sex = properties.get(PROP_PATIENT_SEX);
		// The sex property wins over the gender's DICOM code. Null is used when neither is
		// present.
		patientModel.setSex(sex != null ? sex : patient.getGender() != null ? patient.getGender().getDicomCode() : null);
		return patientModel;
	}
}
