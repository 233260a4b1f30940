package com.lorratec.core.measure.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.lorratec.core.measure.model.common.MeasureLabel;

import lorratec.db.TMSerialiser;
import lorratec.util.geometry.Point3D;

/**
 * A measure drawn on an image, as stored and exchanged: its identity and owner, the slices it was
 * drawn on, its geometry (points numbered from 1, label position, focus point in 3D), its values
 * and its display settings. Each kind of measure is a subclass which fixes the {@link MeasureType}
 * and adds its own geometry.
 * <p>
 * The model goes through object streams as a tagged block ({@link #writeOos}, {@link #fillFromOIS}),
 * and through RMI as a serialised object.
 */
public class MeasureDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Whether measures are exchanged with the other servers as models with their points converted
	 * (the V2 messages) rather than as JSON annotations. Set with the system property
	 * "lorratec.measure.pointsConversion", on by default.
	 */
	public static final boolean MEASURE_POINTS_CONVERSION = Boolean.parseBoolean(System.getProperty("lorratec.measure.pointsConversion", "true"));

	private static final String SERIAL_TAG_NAME = "MeasureDataModel";
	/**
	 * Only "1" means deleted; any other string, null included, counts as not deleted.
	 */
	private static final String DELETED = "1";

	private String measureId;
	private MeasureType type;
	private String name;
	private String description;
	private String measureLabelValue;
	private String measureDescriptionValue = "";
	private String userLogin;
	private String userId;
	private String documentId;
	private String deleted = "0";
	private boolean isSaved;
	private boolean error;
	private boolean checkChanges = true;
	private String colorRGB;
	private String unit;
	private Integer dimension = Integer.valueOf(2);
	private String slicePosition;
	private String imageOrientation;
	private String imagePosition;
	private double[][] axes;
	private double[][] patientAxes;
	private String mprLayout;
	private String mprSliceName;
	/**
	 * -1 stands for no region.
	 */
	private int usRegionId = -1;
	private boolean hiddenInside;
	private boolean hiddenOutside;
	private PatientModel patientModel;
	private ImageAnnotationModel imageAnnotation;
	private Point3D<?> labelPosition;
	private Point3D<?> focusPoint;
	@SuppressWarnings("rawtypes")
	private List<Point3D> points = new ArrayList<>();
	private List<SliceModel> slices = new ArrayList<>();
	/**
	 * Insertion order matters: the fallback master value and the text of getMeasureValue both
	 * follow it.
	 */
	private Map<MeasureValueType, MeasureValueModel> values = new LinkedHashMap<>();
	private Set<MeasureLabel> labels = new HashSet<>();
	private Map<String, String> dicomFilesValues = new HashMap<>();

	/**
	 * A measure of no particular kind.
	 * 
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public MeasureDataModel(boolean isSaved) {
		this(isSaved, MeasureType.GENERIC);
	}

	protected MeasureDataModel(boolean isSaved, MeasureType type) {
		this.isSaved = isSaved;
		this.type = type;
		// Each new measure gets a fresh random id; copy and fillFromOIS overwrite it.
		this.measureId = UUID.randomUUID().toString();
	}

	// ---------------------------------------------------------------- identity and owner

	public String getMeasureId() {
		return measureId;
	}

	public void setMeasureId(String measureId) {
		this.measureId = measureId;
	}

	public MeasureType getType() {
		return type;
	}

	protected void setType(MeasureType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMeasureLabelValue() {
		return measureLabelValue;
	}

	public void setMeasureLabelValue(String measureLabelValue) {
		this.measureLabelValue = measureLabelValue;
	}

	public String getMeasureDescriptionValue() {
		return measureDescriptionValue;
	}

	public void setMeasureDescriptionValue(String measureDescriptionValue) {
		this.measureDescriptionValue = measureDescriptionValue;
	}

	public String getUserLogin() {
		return userLogin;
	}

	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the id of the document (structured report) the measure belongs to, or null
	 */
	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public PatientModel getPatientModel() {
		return patientModel;
	}

	public void setPatientModel(PatientModel patientModel) {
		this.patientModel = patientModel;
	}

	/**
	 * Sets the patient the measure was made on.
	 * 
	 * @param sex the DICOM sex, or null
	 */
	public void setPatient(String patientKey, String lastName, String firstName, Calendar birthDate, String sex) {
		this.patientModel = new PatientModel(patientKey, lastName, firstName, birthDate, sex);
	}

	// ---------------------------------------------------------------- state

	/**
	 * @return "1" for a deleted measure, "0" otherwise
	 */
	public String getDeleted() {
		return deleted;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}

	public boolean isDeleted() {
		// The constant comes first in the comparison, so a null state answers false rather than
		// throwing.
		return DELETED.equals(deleted);
	}

	public boolean getIsSaved() {
		return isSaved;
	}

	public void setIsSaved(boolean isSaved) {
		this.isSaved = isSaved;
	}

	/**
	 * @return whether the measure could not be displayed or saved
	 */
	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	/**
	 * @return whether the changes of the measure are to be checked against its saved state
	 */
	public boolean isCheckChanges() {
		return checkChanges;
	}

	public void setCheckChanges(boolean checkChanges) {
		this.checkChanges = checkChanges;
	}

	/**
	 * A measure has a warning when it was drawn on a slice whose spacing is not calibrated: its
	 * lengths are then estimates, as its description tells.
	 */
	public boolean hasWarning() {
		SliceModel annotatedSlice = getAnnotatedSliceModel();
		// There is no warning for a measure in error, without a slice, or whose slice has no pixel
		// spacing.
		return !error && annotatedSlice != null && annotatedSlice.getPixelSpacing() != null && !annotatedSlice.isCalibrated();
	}

	/**
	 * @return the labels the measure carries; the set is live
	 */
	public Set<MeasureLabel> getLabels() {
		return labels;
	}

	public void setLabels(Set<MeasureLabel> labels) {
		// Null becomes an empty set, so that getMeasureLabel never meets a null set.
		this.labels = labels != null ? labels : new HashSet<>();
	}

	/**
	 * @return the label when the measure carries it, {@link MeasureLabel#NONE} otherwise, so that
	 *         its rights can always be asked
	 */
	public MeasureLabel getMeasureLabel(MeasureLabel label) {
		return labels.contains(label) ? label : MeasureLabel.NONE;
	}

	// ---------------------------------------------------------------- display

	/**
	 * @return the colour as "r,g,b"
	 */
	public String getColorRGB() {
		return colorRGB;
	}

	public void setColorRGB(String colorRGB) {
		this.colorRGB = colorRGB;
	}

	/**
	 * @return the display unit of the measure
	 */
	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public boolean isHiddenInside() {
		return hiddenInside;
	}

	public void setHiddenInside(boolean hiddenInside) {
		this.hiddenInside = hiddenInside;
	}

	public boolean isHiddenOutside() {
		return hiddenOutside;
	}

	public void setHiddenOutside(boolean hiddenOutside) {
		this.hiddenOutside = hiddenOutside;
	}

	// ---------------------------------------------------------------- where it was drawn

	/**
	 * @return 2 for a measure drawn in a 2D viewer, 3 for one drawn in a 3D (MPR) viewer
	 */
	public Integer getDimension() {
		return dimension;
	}

	public void setDimension(int dimension) {
		this.dimension = Integer.valueOf(dimension);
	}

	/**
	 * @return the slices, the main one first and the fused one second
	 */
	public List<SliceModel> getSlices() {
		return slices;
	}

	public void setSlices(List<SliceModel> slices) {
		// Null becomes an empty list, so that the slot methods always have a list to work on.
		this.slices = slices != null ? slices : new ArrayList<>();
	}

	/**
	 * @param position the slot, from 1: 1 for the main image, 2 for the fused one
	 * @return the slice, or null when the slot is empty
	 */
	public SliceModel getSliceAt(int position) {
		// Slots outside 1..size answer null rather than throwing; with one slice, getSliceAt(2) is
		// null.
		return position >= 1 && position <= slices.size() ? slices.get(position - 1) : null;
	}

	/**
	 * Puts the slice in the slot (from 1), replacing the slice there; the list grows to the slot.
	 */
	public void setSlice(SliceModel slice, int position) {
		// Position 0 or below throws IndexOutOfBoundsException. On an empty list, setSlice(s, 3)
		// gives [null, null, s].
		setAt(slices, slice, position - 1);
	}

	/**
	 * @return the slice of the document the measure was made on, or the first slice when none is
	 *         marked annotated, or null without slice
	 */
	public SliceModel getAnnotatedSliceModel() {
		for (SliceModel slice : slices) {
			// Slots left empty by setSlice hold null and are skipped.
			if (slice != null && slice.isAnnotated()) {
				return slice;
			}
		}
		// The first slot may itself be null when only later slots were set.
		return slices.isEmpty() ? null : slices.get(0);
	}

	public String getSlicePosition() {
		return slicePosition;
	}

	public void setSlicePosition(String slicePosition) {
		this.slicePosition = slicePosition;
	}

	/**
	 * @return the image orientation (DICOM (0020,0037)) as read from the header
	 */
	public String getImageOrientation() {
		return imageOrientation;
	}

	public void setImageOrientation(String imageOrientation) {
		this.imageOrientation = imageOrientation;
	}

	/**
	 * @return the image position (DICOM (0020,0032)) as read from the header
	 */
	public String getImagePosition() {
		return imagePosition;
	}

	public void setImagePosition(String imagePosition) {
		this.imagePosition = imagePosition;
	}

	/**
	 * @return the patient axes of the image, a 3x3 matrix
	 */
	public double[][] getAxes() {
		return axes;
	}

	public void setAxes(double[][] axes) {
		this.axes = axes;
	}

	/**
	 * @return the reslice axes of the 3D viewer the measure was drawn in
	 */
	public double[][] getPatientAxes() {
		return patientAxes;
	}

	public void setPatientAxes(double[][] patientAxes) {
		this.patientAxes = patientAxes;
	}

	public String getMprLayout() {
		return mprLayout;
	}

	public void setMprLayout(String mprLayout) {
		this.mprLayout = mprLayout;
	}

	public String getMprSliceName() {
		return mprSliceName;
	}

	public void setMprSliceName(String mprSliceName) {
		this.mprSliceName = mprSliceName;
	}

	/**
	 * @return the index of the ultrasound calibration region the measure was drawn in, -1 for none
	 */
	public int getUsRegionId() {
		return usRegionId;
	}

	public void setUsRegionId(int usRegionId) {
		this.usRegionId = usRegionId;
	}

	public ImageAnnotationModel getImageAnnotation() {
		return imageAnnotation;
	}

	public void setImageAnnotation(ImageAnnotationModel imageAnnotation) {
		this.imageAnnotation = imageAnnotation;
	}

	/**
	 * @return the value written for the DICOM files made from the measure (e.g.
	 *         "SegmentSequence.SegmentNumber"), or null
	 */
	public String getDicomFilesValue(String key) {
		return dicomFilesValues.get(key);
	}

	public void setDicomFilesValue(String key, String value) {
		dicomFilesValues.put(key, value);
	}

	public Map<String, String> getDicomFilesValues() {
		return dicomFilesValues;
	}

	// ---------------------------------------------------------------- geometry

	/**
	 * @return the points, the first one at index 0 (it is point 1)
	 */
	@SuppressWarnings("rawtypes")
	public List<Point3D> getPoints() {
		return points;
	}

	/**
	 * @param position the number of the point, from 1
	 * @return the point, or null when there is none with that number
	 */
	public Point3D<?> getPointAt(int position) {
		return position >= 1 && position <= points.size() ? points.get(position - 1) : null;
	}

	/**
	 * Puts the point under its number (from 1), replacing the point there.
	 */
	public void setPoint(Point3D<?> point, int position) {
		// Same as setPointAtIndex shifted by one: setPoint(p, 1) equals setPointAtIndex(p, 0).
		setAt(points, point, position - 1);
	}

	/**
	 * Puts the point at the index (from 0) of the list, replacing the point there.
	 */
	public void setPointAtIndex(Point3D<?> point, int index) {
		setAt(points, point, index);
	}

	/**
	 * Adds the point after the last one.
	 */
	public void addPoint(Point3D<?> point) {
		points.add(point);
	}

	public void clearPoints() {
		points.clear();
	}

	public Point3D<?> getLabelPosition() {
		return labelPosition;
	}

	public void setLabelPosition(Point3D<?> labelPosition) {
		this.labelPosition = labelPosition;
	}

	/**
	 * @return the focus point of the 3D viewer when the measure was drawn, or null
	 */
	public Point3D<?> getFocusPoint() {
		return focusPoint;
	}

	public void setFocusPoint(Point3D<?> focusPoint) {
		this.focusPoint = focusPoint;
	}

	private static <T> void setAt(List<T> list, T element, int index) {
		if (index < 0) {
			// The message gives the position from 1: index -1 is reported as position 0.
			throw new IndexOutOfBoundsException("Position " + (index + 1) + " is before the first one");
		}
		while (list.size() <= index) {
			// Pads with null up to the index, so the slots between the old end and the index stay
			// null.
			list.add(null);
		}
		list.set(index, element);
	}

	// ---------------------------------------------------------------- values

	/**
	 * @return the values by kind, in the order they were added; the map is live
	 */
	public Map<MeasureValueType, MeasureValueModel> getValues() {
		return values;
	}

	public void setValues(Map<MeasureValueType, MeasureValueModel> values) {
		// The map is copied, so the caller's map is not shared; its iteration order becomes the
		// order of the values.
		this.values = values != null ? new LinkedHashMap<>(values) : new LinkedHashMap<>();
	}

	public void addValue(float value, String caption, MeasureValueType type, String description) {
		// String.valueOf(float) always shows a decimal part: 2f gives "2.0" and 1.5f gives "1.5".
		addValue(String.valueOf(value), caption, type, description);
	}

	public void addValue(float value, String caption, MeasureValueType type, String description, String unit) {
		addValue(String.valueOf(value), caption, type, description, unit);
	}

	/**
	 * Sets the value of its kind, in the unit of the measure; the first value of a measure is its
	 * master value.
	 */
	public void addValue(String value, String caption, MeasureValueType type, String description) {
		// A value is master when it is the first one, or when it replaces a master value of the
		// same kind, so replacing the master keeps the mark.
		addValue(value, caption, type, description, null, values.isEmpty() || isMaster(type));
	}

	public void addValue(String value, String caption, MeasureValueType type, String description, boolean master) {
		addValue(value, caption, type, description, null, master);
	}

	public void addValue(String value, String caption, MeasureValueType type, String description, String unit) {
		addValue(value, caption, type, description, unit, values.isEmpty() || isMaster(type));
	}

	/**
	 * Sets the value of its kind, replacing the former one. A master value takes the master mark
	 * from the other values.
	 * 
	 * @param unit the unit of the value, null for the unit of the measure
	 */
	public void addValue(String value, String caption, MeasureValueType type, String description, String unit, boolean master) {
		if (master) {
			for (MeasureValueModel other : values.values()) {
				// The value of the same kind is skipped because the put below replaces it anyway.
				if (other.getType() != type) {
					other.setMasterValue(false);
				}
			}
		}
		// A null unit takes the measure unit as it is now; a later setUnit does not change values
		// already stored. Replacing a kind keeps its place in the order.
		values.put(type, new MeasureValueModel(value, caption, type, description, unit != null ? unit : this.unit, master));
	}

	private boolean isMaster(MeasureValueType type) {
		MeasureValueModel former = values.get(type);
		return former != null && former.isMasterValue();
	}

	/**
	 * @return the caption the value of that kind has, "" when there is none
	 */
	public String getCaption(MeasureValueType type) {
		MeasureValueModel value = values.get(type);
		return value != null && value.getCaption() != null ? value.getCaption() : "";
	}

	/**
	 * @return the description the value of that kind has, "" when there is none
	 */
	public String getDescription(MeasureValueType type) {
		MeasureValueModel value = values.get(type);
		return value != null && value.getDescription() != null ? value.getDescription() : "";
	}

	/**
	 * @return the master value, or the only value, or the first one; null without value
	 */
	public MeasureValueModel getMasterValueModel() {
		for (MeasureValueModel value : values.values()) {
			if (value.isMasterValue()) {
				return value;
			}
		}
		// When none is marked, for instance after adding only with master false, the first value
		// added stands in.
		return values.isEmpty() ? null : values.values().iterator().next();
	}

	/**
	 * @return the kind of the value marked master, GENERIC while no value is marked (a measure whose
	 *         values are being set imposes no kind)
	 */
	public MeasureValueType getMasterValueType() {
		for (MeasureValueModel value : values.values()) {
			if (value.isMasterValue()) {
				return value.getType();
			}
		}
		// Unlike getMasterValueModel, this one does not fall back to the first value.
		return MeasureValueType.GENERIC;
	}

	/**
	 * @return the unit of the master value, or of the measure
	 */
	public String getMasterUnit() {
		MeasureValueModel master = getMasterValueModel();
		return master != null && master.getUnit() != null ? master.getUnit() : unit;
	}

	/**
	 * @return the master value as a number, NaN without one
	 */
	public double getMainDoubleValue() {
		MeasureValueModel master = getMasterValueModel();
		return master != null ? master.getDoubleValue() : Double.NaN;
	}

	/**
	 * @return the master value as displayed, "" without one
	 */
	public String getMainStringValue() {
		MeasureValueModel master = getMasterValueModel();
		return master != null && master.getValue() != null ? master.getValue() : "";
	}

	/**
	 * @return the values, one a line
	 */
	public String getMeasureValue() {
		// The separator depends on the platform, "\n" or "\r\n".
		return getMeasureValue(System.getProperty("line.separator"));
	}

	/**
	 * @return the values joined with the separator, each as "caption value unit" with the parts it
	 *         has
	 */
	public String getMeasureValue(String separator) {
		StringBuilder sb = new StringBuilder();
		for (MeasureValueModel value : values.values()) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			List<String> parts = new ArrayList<>();
			// Missing parts are left out with their space: caption "Length", value "12.3" and unit
			// "mm" give "Length 12.3 mm"; with no caption, "12.3 mm".
			if (value.getCaption() != null && !value.getCaption().isEmpty()) {
				parts.add(value.getCaption());
			}
			if (value.getValue() != null) {
				parts.add(value.getValue());
			}
			if (value.getUnit() != null && !value.getUnit().isEmpty()) {
				parts.add(value.getUnit());
			}
			sb.append(String.join(" ", parts));
		}
		return sb.toString();
	}

	/**
	 * @return the values, each as [caption (or the label of its kind), value, unit], with "" for
	 *         what a value lacks
	 */
	public List<List<String>> getMeasuresValueList() {
		List<List<String>> items = new ArrayList<>();
		for (MeasureValueModel value : values.values()) {
			String caption = value.getCaption();
			if ((caption == null || caption.isEmpty()) && value.getType() != null) {
				// A value without a caption shows the label of its kind.
				caption = value.getType().getLabel();
			}
			items.add(Arrays.asList(caption != null ? caption : "", value.getValue() != null ? value.getValue() : "",
					value.getUnit() != null ? value.getUnit() : ""));
		}
		return items;
	}

	/**
	 * @return whether the other measure has the same values, kind by kind
	 */
	public boolean areValuesEquals(MeasureDataModel other) {
		if (other == null || values.size() != other.values.size()) {
			return false;
		}
		for (Map.Entry<MeasureValueType, MeasureValueModel> entry : values.entrySet()) {
			MeasureValueModel otherValue = other.values.get(entry.getKey());
			// Only the value text and the unit are compared; captions, descriptions and master
			// marks are ignored. "12.0" and "12" differ.
			if (otherValue == null || !Objects.equals(entry.getValue().getValue(), otherValue.getValue())
					|| !Objects.equals(entry.getValue().getUnit(), otherValue.getUnit())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the evolution in percent of the master value from this measure to the other one, 0
	 *         when this master value is 0 or missing
	 */
	public double getEvolution(MeasureDataModel other) {
		double base = getMainDoubleValue();
		double compared = other.getMainDoubleValue();
		// A zero base would divide by zero, and a NaN on either side has no meaning, so both give
		// 0.
		if (base == 0 || Double.isNaN(base) || Double.isNaN(compared)) {
			return 0;
		}
		// Dividing by the size of the base keeps the sign of the change: base 10 to 12 gives 20.0,
		// and base -10 to -5 gives 50.0.
		return (compared - base) / Math.abs(base) * 100.0;
	}

	/**
	 * Lists what the user may change and what differs in the other measure: one line per
	 * property, "name: this value -> other value".
	 * 
	 * @return the differences, "" when there are none
	 */
	public String getDiffData(MeasureDataModel other) {
		StringBuilder sb = new StringBuilder();
		// The other measure must not be null. The id, owner, slices and axes are not compared.
		diff(sb, "type", type, other.type);
		diff(sb, "name", name, other.name);
		diff(sb, "description", description, other.description);
		diff(sb, "label", measureLabelValue, other.measureLabelValue);
		diff(sb, "label description", measureDescriptionValue, other.measureDescriptionValue);
		diff(sb, "deleted", isDeleted(), other.isDeleted());
		diff(sb, "labels", labels, other.labels);
		diff(sb, "color", colorRGB, other.colorRGB);
		diff(sb, "unit", unit, other.unit);
		diff(sb, "hidden inside", hiddenInside, other.hiddenInside);
		diff(sb, "hidden outside", hiddenOutside, other.hiddenOutside);
		diff(sb, "values", getMeasureValue(", "), other.getMeasureValue(", "));
		diff(sb, "label position", pointText(labelPosition), pointText(other.labelPosition));
		diff(sb, "focus point", pointText(focusPoint), pointText(other.focusPoint));
		// Points past the shorter list show only in the count line.
		diff(sb, "number of points", points.size(), other.points.size());
		for (int i = 0; i < Math.min(points.size(), other.points.size()); i++) {
			diff(sb, "point " + (i + 1), pointText(points.get(i)), pointText(other.points.get(i)));
		}
		return sb.toString();
	}

	private static void diff(StringBuilder sb, String property, Object value, Object otherValue) {
		// Labels are compared as sets, so their order does not matter.
		if (!Objects.equals(value, otherValue)) {
			sb.append(property).append(": ").append(value).append(" -> ").append(otherValue).append('\n');
		}
	}

	private static String pointText(Point3D<?> point) {
		// The class name is part of the text, so the same coordinates in two point classes count
		// as different.
		return point == null ? null : point.getClass().getSimpleName() + Arrays.toString(point.getArray());
	}

	// ---------------------------------------------------------------- copy and streams

	/**
	 * Makes this measure the same as the other one (deep copy). The kind of this measure is kept
	 * when it is a particular kind, taken from the other one otherwise.
	 */
	public void copy(MeasureDataModel other) {
		// Only the base class takes the other kind; a subclass keeps its own.
		if (getClass() == MeasureDataModel.class) {
			type = other.type;
		}
		measureId = other.measureId;
		name = other.name;
		description = other.description;
		measureLabelValue = other.measureLabelValue;
		measureDescriptionValue = other.measureDescriptionValue;
		userLogin = other.userLogin;
		userId = other.userId;
		documentId = other.documentId;
		deleted = other.deleted;
		isSaved = other.isSaved;
		error = other.error;
		checkChanges = other.checkChanges;
		colorRGB = other.colorRGB;
		unit = other.unit;
		dimension = other.dimension;
		slicePosition = other.slicePosition;
		imageOrientation = other.imageOrientation;
		imagePosition = other.imagePosition;
		axes = copyMatrix(other.axes);
		patientAxes = copyMatrix(other.patientAxes);
		mprLayout = other.mprLayout;
		mprSliceName = other.mprSliceName;
		usRegionId = other.usRegionId;
		hiddenInside = other.hiddenInside;
		hiddenOutside = other.hiddenOutside;
		patientModel = other.patientModel != null ? other.patientModel.copy() : null;
		// The annotation is shared, not copied: additions to its live lists show in both measures.
		imageAnnotation = other.imageAnnotation;
		labelPosition = copyPoint(other.labelPosition);
		focusPoint = copyPoint(other.focusPoint);
		points = new ArrayList<>();
		for (Point3D<?> point : other.points) {
			points.add(copyPoint(point));
		}
		slices = new ArrayList<>();
		for (SliceModel slice : other.slices) {
			slices.add(slice != null ? slice.copy() : null);
		}
		values = new LinkedHashMap<>();
		for (Map.Entry<MeasureValueType, MeasureValueModel> entry : other.values.entrySet()) {
			// Each value gets its own model, so master marks changed on one measure do not reach
			// the other.
			values.put(entry.getKey(), new MeasureValueModel(entry.getValue()));
		}
		// A new set and a new map, so adding labels or file values to one measure leaves the other
		// alone.
		labels = new HashSet<>(other.labels);
		dicomFilesValues = new HashMap<>(other.dicomFilesValues);
	}

	protected static Point3D<?> copyPoint(Point3D<?> point) {
		return point != null ? point.copy() : null;
	}

	private static double[][] copyMatrix(double[][] matrix) {
		if (matrix == null) {
			return null;
		}
		double[][] copy = new double[matrix.length][];
		for (int i = 0; i < matrix.length; i++) {
			// Copes with null or ragged rows.
			copy[i] = matrix[i] != null ? matrix[i].clone() : null;
		}
		return copy;
	}

	/**
	 * Writes the measure as a tagged block; {@link #fillFromOIS} reads it back in the same order.
	 * Kinds with their own geometry append their block after this one.
	 */
	public void writeOos(ObjectOutputStream oos) throws IOException {
		// The order of these writes is the format: fillFromOIS reads in the same order, and a new
		// field goes just before the end tag on both sides.
		oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
		oos.writeObject(measureId);
		// The type is written by name and read back with valueOf, so renaming a MeasureType
		// constant makes stored blocks throw IllegalArgumentException.
		oos.writeObject(type != null ? type.name() : null);
		oos.writeObject(name);
		oos.writeObject(description);
		oos.writeObject(measureLabelValue);
		oos.writeObject(measureDescriptionValue);
		oos.writeObject(userLogin);
		oos.writeObject(userId);
		oos.writeObject(documentId);
		// checkChanges is not part of the block; on reading, it keeps its value.
		oos.writeObject(deleted);
		oos.writeObject(Boolean.valueOf(isSaved));
		oos.writeObject(Boolean.valueOf(error));
		oos.writeObject(colorRGB);
		oos.writeObject(unit);
		oos.writeObject(dimension);
		oos.writeObject(slicePosition);
		oos.writeObject(imageOrientation);
		oos.writeObject(imagePosition);
		oos.writeObject(axes);
		oos.writeObject(patientAxes);
		oos.writeObject(mprLayout);
		oos.writeObject(mprSliceName);
		oos.writeObject(Integer.valueOf(usRegionId));
		oos.writeObject(Boolean.valueOf(hiddenInside));
		oos.writeObject(Boolean.valueOf(hiddenOutside));
		oos.writeObject(patientModel);
		oos.writeObject(imageAnnotation);
		oos.writeObject(labelPosition);
		oos.writeObject(focusPoint);
		// The collections are written as copies of standard classes, whatever kind of list, map or
		// set the setters received.
		oos.writeObject(new ArrayList<>(points));
		oos.writeObject(new ArrayList<>(slices));
		oos.writeObject(new LinkedHashMap<>(values));
		oos.writeObject(new HashSet<>(labels));
		oos.writeObject(new HashMap<>(dicomFilesValues));
		oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
	}

	/**
	 * Reads the block written by {@link #writeOos}. A block written with fewer fields leaves the
	 * remaining ones as they are; the fields a newer writer appended are skipped.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void fillFromOIS(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		final String endTag = "e" + SERIAL_TAG_NAME;
		TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
		try {
			measureId = (String) TMSerialiser.getNextObject(ois, endTag);
			String typeName = (String) TMSerialiser.getNextObject(ois, endTag);
			// A null name keeps the kind the constructor set.
			type = typeName != null ? MeasureType.valueOf(typeName) : type;
			name = (String) TMSerialiser.getNextObject(ois, endTag);
			description = (String) TMSerialiser.getNextObject(ois, endTag);
			measureLabelValue = (String) TMSerialiser.getNextObject(ois, endTag);
			measureDescriptionValue = (String) TMSerialiser.getNextObject(ois, endTag);
			userLogin = (String) TMSerialiser.getNextObject(ois, endTag);
			userId = (String) TMSerialiser.getNextObject(ois, endTag);
			documentId = (String) TMSerialiser.getNextObject(ois, endTag);
			deleted = (String) TMSerialiser.getNextObject(ois, endTag);
			// The Boolean and Integer fields are unboxed, so a null stored in their place throws
			// NullPointerException.
			isSaved = (Boolean) TMSerialiser.getNextObject(ois, endTag);
			error = (Boolean) TMSerialiser.getNextObject(ois, endTag);
			colorRGB = (String) TMSerialiser.getNextObject(ois, endTag);
			unit = (String) TMSerialiser.getNextObject(ois, endTag);
			dimension = (Integer) TMSerialiser.getNextObject(ois, endTag);
			slicePosition = (String) TMSerialiser.getNextObject(ois, endTag);
			imageOrientation = (String) TMSerialiser.getNextObject(ois, endTag);
			imagePosition = (String) TMSerialiser.getNextObject(ois, endTag);
			axes = (double[][]) TMSerialiser.getNextObject(ois, endTag);
			patientAxes = (double[][]) TMSerialiser.getNextObject(ois, endTag);
			mprLayout = (String) TMSerialiser.getNextObject(ois, endTag);
			mprSliceName = (String) TMSerialiser.getNextObject(ois, endTag);
			usRegionId = (Integer) TMSerialiser.getNextObject(ois, endTag);
			hiddenInside = (Boolean) TMSerialiser.getNextObject(ois, endTag);
			hiddenOutside = (Boolean) TMSerialiser.getNextObject(ois, endTag);
			patientModel = (PatientModel) TMSerialiser.getNextObject(ois, endTag);
			imageAnnotation = (ImageAnnotationModel) TMSerialiser.getNextObject(ois, endTag);
			labelPosition = (Point3D<?>) TMSerialiser.getNextObject(ois, endTag);
			focusPoint = (Point3D<?>) TMSerialiser.getNextObject(ois, endTag);
			// The collections read replace the live ones, so lists and maps that callers got from
			// the getters before stop following this measure.
			points = (List<Point3D>) TMSerialiser.getNextObject(ois, endTag);
			slices = (List<SliceModel>) TMSerialiser.getNextObject(ois, endTag);
			values = (Map<MeasureValueType, MeasureValueModel>) TMSerialiser.getNextObject(ois, endTag);
			labels = (Set<MeasureLabel>) TMSerialiser.getNextObject(ois, endTag);
			dicomFilesValues = (Map<String, String>) TMSerialiser.getNextObject(ois, endTag);
			// Skips the fields a newer writer appended after the last one known here.
			TMSerialiser.seek(ois, endTag);
		} catch (TMSerialiser.EndTAGException e) {
			// an older block: the remaining fields keep their values
		}
	}

	@Override
	public String toString() {
		// Values are joined with ", " so that the text stays on one line.
		return getClass().getSimpleName() + " [" + measureId + ", " + type + ", " + getMeasureValue(", ") + "]";
	}
}
