/*
 * Turns a measure into a semantic annotation that MeasureDataModelConverter can turn back into the
 * same measure. convert builds the URI from the measure id, adds the slices as images through
 * fillImages, then adds the user, timestamps, values, markup points and label text. fillProperties
 * stores everything else as text properties under the PROP_ names. The point, line and matrix text
 * helpers are public and shared with the reader, so a format written here must stay readable by
 * the matching parse method. The single instance holds no state.
 */
package com.lorratec.annotation.repository.converter.annotation.measuredatamodel;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import com.lorratec.core.measure.model.DistanceDataModel;
import com.lorratec.core.measure.model.Echo3DataModel;
import com.lorratec.core.measure.model.HeightDataModel;
import com.lorratec.core.measure.model.LineDataModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueModel;
import com.lorratec.core.measure.model.PatientModel;
import com.lorratec.core.measure.model.PolylineDataModel;
import com.lorratec.core.measure.model.QuickLabelDataModel;
import com.lorratec.core.measure.model.SerieModel;
import com.lorratec.core.measure.model.SliceModel;
import com.lorratec.core.measure.model.VolumeWithMaskDataModel;
import com.lorratec.core.measure.model.common.Line;
import com.lorratec.core.measure.model.common.MeasureLabel;
import com.lorratec.model.core.Identifier;
import com.lorratec.model.core.ImageTechnicalData;
import com.lorratec.model.core.Patient;
import com.lorratec.model.core.PersonName;
import com.lorratec.model.core.Point;
import com.lorratec.model.core.Series;
import com.lorratec.model.core.Study;
import com.lorratec.model.core.annotation.calculation.Calculation;
import com.lorratec.model.core.annotation.calculation.Measure;
import com.lorratec.model.core.annotation.calculation.MeasureValue;
import com.lorratec.model.core.annotation.markup.GeometricShape;
import com.lorratec.model.core.annotation.markup.Markup;
import com.lorratec.model.core.annotation.markup.ShapeMarkup;
import com.lorratec.model.core.annotation.markup.TextMarkup;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.annotation.semantics.SemanticImage;
import com.lorratec.model.core.enums.Gender;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.model.core.enums.PointType;
import com.lorratec.model.core.users.User;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.RegionPoint;

/**
 * Makes the annotation of a measure: the images (slices) it was drawn on with their series, study
 * and patient, its measure and values, its markup (points and label position) and, in the
 * properties, the display settings that the annotation model has no place for.
 * MeasureDataModelConverter makes the measure back from the annotation.
 */
public final class MeasureAnnotationConverter {

	/** Names of the properties of the annotation. */
	public static final String PROP_COLOR = "colorRGB";
	/**
	 * The measure-level unit; each value keeps its own unit in the calculation instead.
	 */
	public static final String PROP_UNIT = "unit";
	public static final String PROP_LABEL_VALUE = "measureLabelValue";
	public static final String PROP_DESCRIPTION_VALUE = "measureDescriptionValue";
	public static final String PROP_LABELS = "labels";
	public static final String PROP_DOCUMENT_ID = "documentId";
	public static final String PROP_HIDDEN_INSIDE = "hiddenInside";
	public static final String PROP_HIDDEN_OUTSIDE = "hiddenOutside";
	public static final String PROP_DIMENSION = "dimension";
	public static final String PROP_SLICE_POSITION = "slicePosition";
	public static final String PROP_IMAGE_ORIENTATION = "imageOrientation";
	public static final String PROP_IMAGE_POSITION = "imagePosition";
	public static final String PROP_AXES = "axes";
	public static final String PROP_PATIENT_AXES = "patientAxes";
	public static final String PROP_MPR_LAYOUT = "mprLayout";
	public static final String PROP_MPR_SLICE_NAME = "mprSliceName";
	public static final String PROP_US_REGION_ID = "usRegionId";
	public static final String PROP_FOCUS_POINT = "focusPoint";
	public static final String PROP_PATIENT_KEY = "patientKey";
	public static final String PROP_PATIENT_SEX = "patientSex";
	/**
	 * Written as "x,y,z" from the series of the annotated slice only.
	 */
	public static final String PROP_VOXEL_SPACING = "voxelSpacing";
	public static final String PROP_LINE = "line";
	public static final String PROP_REF_LINE = "refLine";
	public static final String PROP_INFINITE_LINE = "infiniteLine";
	public static final String PROP_CLOSE_POLYLINE = "closePolyline";
	public static final String PROP_FONT_SIZE_FACTOR = "fontSizeFactor";
	public static final String PROP_IMAGE_ROTATED = "imageRotated";
	/**
	 * Stored as typed point text, as pointToText writes it.
	 */
	public static final String PROP_REFERENCE_POSITION = "referencePosition";
	/** Prefix of the values written for the DICOM files of the measure. */
	public static final String PROP_DICOM_FILES_PREFIX = "dicom.";

	/** Separator of the frame index in the SOP of a slice of a multi-frame image. */
	private static final String FRAME_SEPARATOR = "|";

	private static final MeasureAnnotationConverter INSTANCE = new MeasureAnnotationConverter();

	private MeasureAnnotationConverter() {
	}

	public static MeasureAnnotationConverter getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the annotation of the measure, or null for null
	 */
	public SemanticAnnotation convert(MeasureDataModel measure) {
		if (measure == null) {
			return null;
		}
		SemanticAnnotation annotation = new SemanticAnnotation();
		// The annotation URI comes from the measure id, so the same measure gets the same URI each
		// time it is converted.
		annotation.buildUri(measure.getMeasureId());
		fillImages(annotation, measure);
		annotation.setName(measure.getName());
		annotation.setDescription(measure.getDescription());
		if (measure.getUserId() != null || measure.getUserLogin() != null) {
			annotation.setUser(new User(measure.getUserId(), measure.getUserLogin()));
		}
		// One timestamp is used for both times, so a deleted measure has the same update and
		// deletion time.
		LocalDateTime now = LocalDateTime.now();
		annotation.setUpdatedTime(now);
		annotation.setDeletedTime(measure.isDeleted() ? now : null);
		annotation.setAddedInMeasureTracker(measure.getLabels().contains(MeasureLabel.MEASURE_TRACKER));

		Measure annotationMeasure = new Measure();
		// The enum name is stored; on reading, a name MeasureType does not know becomes a GENERIC
		// measure.
		annotationMeasure.setType(measure.getType().name());
		// Values are written in the iteration order of the measure's value map.
		for (MeasureValueModel valueModel : measure.getValues().values()) {
			MeasureValue value = new MeasureValue();
			value.setType(valueModel.getType() != null ? valueModel.getType().name() : null);
			value.setValue(valueModel.getValue());
			value.setUnit(valueModel.getUnit() != null ? new MeasureValue.Unit(valueModel.getUnit()) : null);
			value.setCaption(valueModel.getCaption());
			value.setDescription(valueModel.getDescription());
			value.setMaster(valueModel.isMasterValue());
			annotationMeasure.getValues().add(value);
		}
		Calculation calculation = new Calculation();
		calculation.setMeasure(annotationMeasure);
		annotation.setCalculation(calculation);

		Markup markup = new Markup();
		GeometricShape shape = new GeometricShape();
		// Each point keeps its type through toPoint, so toPoint3D can rebuild the same kind of
		// point.
		for (Point3D<?> point : measure.getPoints()) {
			shape.getPoints().add(toPoint(point));
		}
		ShapeMarkup shapeMarkup = new ShapeMarkup();
		shapeMarkup.setGeometricShape(shape);
		markup.setShapeMarkup(shapeMarkup);
		TextMarkup textMarkup = new TextMarkup();
		// The text is the measure value joined with ", " for display. The reader takes back only
		// the point of the text markup.
		textMarkup.setText(measure.getMeasureValue(", "));
		textMarkup.setPoint(toPoint(measure.getLabelPosition()));
		markup.setTextMarkup(textMarkup);
		annotation.setMarkup(markup);

		// Properties are filled last, into the map the annotation already holds.
		fillProperties(annotation.getProperties(), measure);
		return annotation;
	}

	/**
	 * Puts the slices of the measure in the annotation as its images.
	 */
	void fillImages(SemanticAnnotation annotation, MeasureDataModel measure) {
		// One patient is built and attached to every study created below.
		Patient patient = toPatient(measure.getPatientModel());
		for (SliceModel slice : measure.getSlices()) {
			// Null slices are skipped. The reader numbers images from 1, so slices [s1, null, s3]
			// come back as positions 1 and 2.
			if (slice == null) {
				continue;
			}
			SemanticImage image = new SemanticImage();
			String sop = slice.getSOP();
			ImageTechnicalData technicalData = new ImageTechnicalData();
			// The SOP is split at the first "|": "1.2.3|4" gives SOP "1.2.3" and frame index 4.
			// The part after it must be a whole number, or parseInt throws.
			if (sop != null && sop.contains(FRAME_SEPARATOR)) {
				int separator = sop.indexOf(FRAME_SEPARATOR);
				technicalData.setFrameIndex(Integer.parseInt(sop.substring(separator + 1)));
				sop = sop.substring(0, separator);
			}
			image.setSopInstanceUid(sop);
			technicalData.setAnnotated(slice.isAnnotated());
			if (slice.getPixelSpacing() != null) {
				technicalData.setPixelSpacingX(slice.getPixelSpacing().getX());
				technicalData.setPixelSpacingY(slice.getPixelSpacing().getY());
				technicalData.setPhysicalUnitX(slice.getPixelSpacing().getPhysicalUnitX());
				technicalData.setPhysicalUnitY(slice.getPixelSpacing().getPhysicalUnitY());
			}
			image.setTechnicalData(technicalData);
			image.setCalibrated(slice.isCalibrated());

			// A series is always created so the slice's element id is kept, even when the slice
			// has no series model.
			Series series = new Series();
			series.setInternalId(slice.getElId());
			SerieModel serie = slice.getSerie();
			if (serie != null) {
				series.setInstanceUid(serie.getSerieUID());
				series.setDescription(serie.getSerieDescription());
				series.setCalibrated(serie.isCalibrated());
				// The study, and with it the patient, is added only when the series model has a
				// study.
				if (serie.getStudy() != null) {
					Study study = new Study();
					study.setInstanceUid(serie.getStudy().getStudyUID());
					study.setPatient(patient);
					series.setStudy(study);
				}
			}
			image.setSeries(series);
			annotation.getSemanticImages().add(image);
		}
	}

	private static Patient toPatient(PatientModel patientModel) {
		if (patientModel == null) {
			return null;
		}
		Patient patient = new Patient();
		// The patient key becomes the primary identifier, which the reader uses when the key
		// property is absent.
		if (patientModel.getPatientKey() != null) {
			patient.addIdentifier(new Identifier(IdType.PRIMARY, patientModel.getPatientKey(), null, null));
		}
		// The name is always set, even when both name parts are null.
		patient.setName(new PersonName(patientModel.getLastName(), patientModel.getFirstName()));
		if (patientModel.getBirthDate() != null) {
			// The calendar is turned into a date in the system time zone, the same zone the reader
			// uses.
			patient.setBirthDate(patientModel.getBirthDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
		}
		patient.setGender(Gender.getEnum(patientModel.getSex()));
		return patient;
	}

	private static void fillProperties(Map<String, String> properties, MeasureDataModel measure) {
		put(properties, PROP_COLOR, measure.getColorRGB());
		put(properties, PROP_UNIT, measure.getUnit());
		put(properties, PROP_LABEL_VALUE, measure.getMeasureLabelValue());
		put(properties, PROP_DESCRIPTION_VALUE, measure.getMeasureDescriptionValue());
		// Label names are sorted and joined with ",". Labels {B, A} give "A,B", and no labels give
		// "", which is stored and later skipped by the reader.
		put(properties, PROP_LABELS, measure.getLabels().stream().map(Enum::name).sorted().collect(Collectors.joining(",")));
		put(properties, PROP_DOCUMENT_ID, measure.getDocumentId());
		// Booleans and numbers are always written, so these keys are present in every annotation
		// made here.
		put(properties, PROP_HIDDEN_INSIDE, String.valueOf(measure.isHiddenInside()));
		put(properties, PROP_HIDDEN_OUTSIDE, String.valueOf(measure.isHiddenOutside()));
		put(properties, PROP_DIMENSION, String.valueOf(measure.getDimension()));
		put(properties, PROP_SLICE_POSITION, measure.getSlicePosition());
		put(properties, PROP_IMAGE_ORIENTATION, measure.getImageOrientation());
		put(properties, PROP_IMAGE_POSITION, measure.getImagePosition());
		put(properties, PROP_AXES, matrixToText(measure.getAxes()));
		put(properties, PROP_PATIENT_AXES, matrixToText(measure.getPatientAxes()));
		put(properties, PROP_MPR_LAYOUT, measure.getMprLayout());
		put(properties, PROP_MPR_SLICE_NAME, measure.getMprSliceName());
		put(properties, PROP_US_REGION_ID, String.valueOf(measure.getUsRegionId()));
		put(properties, PROP_FOCUS_POINT, pointToText(measure.getFocusPoint()));
		// Patient key and sex are also kept as properties, and the reader prefers them over the
		// patient's identifier and gender.
		if (measure.getPatientModel() != null) {
			put(properties, PROP_PATIENT_KEY, measure.getPatientModel().getPatientKey());
			put(properties, PROP_PATIENT_SEX, measure.getPatientModel().getSex());
		}
		SliceModel annotatedSlice = measure.getAnnotatedSliceModel();
		if (annotatedSlice != null && annotatedSlice.getSerie() != null && annotatedSlice.getSerie().getVoxelSpacing() != null) {
			put(properties, PROP_VOXEL_SPACING, annotatedSlice.getSerie().getVoxelSpacing().getX() + "," + annotatedSlice.getSerie().getVoxelSpacing().getY() + ","
					+ annotatedSlice.getSerie().getVoxelSpacing().getZ());
		}
		// Each file key gets the "dicom." prefix, so the key "abc" is stored as "dicom.abc".
		for (Map.Entry<String, String> entry : measure.getDicomFilesValues().entrySet()) {
			put(properties, PROP_DICOM_FILES_PREFIX + entry.getKey(), entry.getValue());
		}
		// Only the first matching type writes its extra property. The reader checks the types in
		// the same order.
		if (measure instanceof DistanceDataModel) {
			put(properties, PROP_LINE, lineToText(((DistanceDataModel) measure).getLine()));
		} else if (measure instanceof Echo3DataModel) {
			put(properties, PROP_REF_LINE, lineToText(((Echo3DataModel) measure).getRefLine()));
		} else if (measure instanceof LineDataModel) {
			put(properties, PROP_INFINITE_LINE, String.valueOf(((LineDataModel) measure).isInfiniteLine()));
		} else if (measure instanceof PolylineDataModel) {
			put(properties, PROP_CLOSE_POLYLINE, String.valueOf(((PolylineDataModel) measure).isClosePolyline()));
		} else if (measure instanceof QuickLabelDataModel) {
			put(properties, PROP_FONT_SIZE_FACTOR, String.valueOf(((QuickLabelDataModel) measure).getFontSizeFactor()));
		} else if (measure instanceof HeightDataModel) {
			put(properties, PROP_IMAGE_ROTATED, String.valueOf(((HeightDataModel) measure).isImageRotated()));
		} else if (measure instanceof VolumeWithMaskDataModel) {
			put(properties, PROP_REFERENCE_POSITION, pointToText(((VolumeWithMaskDataModel) measure).getReferencePosition()));
		}
	}

	/**
	 * Null values are left out, so a missing key always means null on reading.
	 */
	private static void put(Map<String, String> properties, String name, String value) {
		if (value != null) {
			properties.put(name, value);
		}
	}

	/**
	 * @return the point of the markup, with the frame of the measure point; null for null
	 */
	public static Point toPoint(Point3D<?> point) {
		if (point == null) {
			return null;
		}
		// The point type is kept next to the coordinates so the measure point class can be
		// rebuilt.
		return new Point(point.getX(), point.getY(), point.getZ(), pointType(point));
	}

	/**
	 * @return the point of the measure for the point of the markup; null for null
	 */
	public static Point3D<?> toPoint3D(Point point) {
		if (point == null) {
			return null;
		}
		// A point without a type is read as an image point.
		PointType type = point.getPointType() != null ? point.getPointType() : PointType.IMAGE_POINT;
		switch (type) {
		case REGION_POINT:
			return new RegionPoint(point.getX(), point.getY(), point.getZ());
		case PATIENT_POSITION:
			return new PatientPosition3D(point.getX(), point.getY(), point.getZ());
		default:
			return new ImagePoint(point.getX(), point.getY(), point.getZ());
		}
	}

	private static PointType pointType(Point3D<?> point) {
		if (point instanceof RegionPoint) {
			return PointType.REGION_POINT;
		}
		if (point instanceof PatientPosition3D) {
			return PointType.PATIENT_POSITION;
		}
		return PointType.IMAGE_POINT;
	}

	/**
	 * @return the point as "TYPE:x,y,z", or null
	 */
	public static String pointToText(Point3D<?> point) {
		// A region point at x=1, y=2, z=3 gives "REGION_POINT:" followed by the three coordinates
		// joined with commas.
		return point == null ? null : pointType(point).name() + ":" + point.getX() + "," + point.getY() + "," + point.getZ();
	}

	/**
	 * @return the point written by pointToText, or null for null
	 */
	public static Point3D<?> textToPoint(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		// The text before the first colon is the PointType name and the rest is three numbers.
		// Text not written by pointToText can make the parsing throw.
		int colon = text.indexOf(':');
		double[] xyz = Arrays.stream(text.substring(colon + 1).split(",")).mapToDouble(Double::parseDouble).toArray();
		return toPoint3D(new Point(xyz[0], xyz[1], xyz[2], PointType.valueOf(text.substring(0, colon))));
	}

	/**
	 * @return the line as its two points joined with ";", or null
	 */
	public static String lineToText(Line line) {
		return line == null ? null : pointToText(line.getFirstPoint()) + ";" + pointToText(line.getSecondPoint());
	}

	public static Line textToLine(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		// lineToText writes a missing point as the text "null", so that part is read back as a
		// null point. The -1 limit keeps an empty trailing part instead of dropping it.
		String[] points = text.split(";", -1);
		return new Line(textToPoint("null".equals(points[0]) ? null : points[0]), textToPoint("null".equals(points[1]) ? null : points[1]));
	}

	/**
	 * @return the rows of the matrix joined with ";", their values with ",", or null
	 */
	public static String matrixToText(double[][] matrix) {
		if (matrix == null) {
			return null;
		}
		// The matrix {{1,0},{0,1}} gives "1.0,0.0;0.0,1.0".
		return Arrays.stream(matrix).map(row -> Arrays.stream(row).mapToObj(String::valueOf).collect(Collectors.joining(","))).collect(Collectors.joining(";"));
	}

	public static double[][] textToMatrix(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		// Each row is parsed on its own, so rows of different lengths come back as they were
		// written.
		return Arrays.stream(text.split(";")).map(row -> Arrays.stream(row.split(",")).mapToDouble(Double::parseDouble).toArray()).toArray(double[][]::new);
	}
}
