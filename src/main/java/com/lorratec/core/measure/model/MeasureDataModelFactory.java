/*
 * Maps each MeasureType to the model subclass that holds its fields, so a measure read from
 * storage or copied keeps its own fields and stream blocks. createMeasure(type) makes empty models
 * marked as saved, while copyModel makes a blank model of the source's kind and saved flag, then
 * has its copy override fill it. One shared instance is reached through getInstance.
 */
package com.lorratec.core.measure.model;

/**
 * Makes the measure model of each kind of measure.
 */
public final class MeasureDataModelFactory {

	private static final MeasureDataModelFactory INSTANCE = new MeasureDataModelFactory();

	private MeasureDataModelFactory() {
	}

	public static MeasureDataModelFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @return an empty saved measure of the kind, to be filled from the storage
	 */
	public MeasureDataModel createMeasure(MeasureType type) {
		// The public path always marks the model as saved; an unsaved model comes only from
		// copyModel on an unsaved source. A null type makes the switch throw NullPointerException.
		return createMeasure(type, true);
	}

	private MeasureDataModel createMeasure(MeasureType type, boolean isSaved) {
		switch (type) {
		case ANGLE:
			return new AngleDataModel(isSaved);
		case COBB_ANGLE:
			return new CobbAngleDataModel(isSaved);
		case RIGHT_ANGLE:
			return new RightAngleDataModel(isSaved);
		case DISTANCE:
			return new DistanceDataModel(isSaved);
		case SEGMENT:
			return new SegmentDataModel(isSaved);
		case LINE:
			return new LineDataModel(isSaved);
		case POINT:
			return new PointDataModel(isSaved);
		case POLYLINE:
			return new PolylineDataModel(isSaved);
		case RECTANGLE:
			return new RectangleDataModel(isSaved);
		case CIRCLE:
			return new CircleDataModel(isSaved);
		case ELLIPSE:
			return new EllipseDataModel(isSaved);
		case HEIGHT:
			return new HeightDataModel(isSaved);
		case HOUNSFIELD:
			return new HounsfieldDataModel(isSaved);
		case DOSE_POINTER:
			return new DosePointerDataModel(isSaved);
		case LABEL_TEXT:
			return new LabelTextDataModel(isSaved);
		case QUICK_LABEL:
			return new QuickLabelDataModel(isSaved);
		// The three region shapes share one class that keeps the given type, so a copy of a
		// ROI_POLY stays ROI_POLY.
		case ROI_CIRCLE:
		case ROI_POLY:
		case ROI_RECTANGLE:
			return new RoiDataModel(isSaved, type);
		case SHORT_AXIS:
			return new ShortAxisDataModel(isSaved);
		case ECHO1:
			return new Echo1DataModel(isSaved);
		case ECHO2A:
			return new Echo2aDataModel(isSaved);
		case ECHO2B:
			return new Echo2bDataModel(isSaved);
		case ECHO3:
			return new Echo3DataModel(isSaved);
		case SUV:
			return new SUVDataModel(isSaved);
		case VOLUME:
			return new VolumeDataModel(isSaved);
		case VOLUME_MASK:
			return new VolumeWithMaskDataModel(isSaved);
		// GENERIC, the only constant without a case, gets the base model, which carries no
		// subclass fields.
		default:
			return new MeasureDataModel(isSaved);
		}
	}

	/**
	 * @return a deep copy of the measure, of the same kind, or null for null
	 */
	public MeasureDataModel copyModel(MeasureDataModel model) {
		if (model == null) {
			return null;
		}
		// The subclass must be chosen before copying, because each copy override copies its own
		// fields only when the target is its class; for example, LineDataModel.copy takes
		// infiniteLine only into a LineDataModel.
		MeasureDataModel copy = createMeasure(model.getType(), model.getIsSaved());
		copy.copy(model);
		return copy;
	}
}
