/*
 * Holds the settings for the second goniometry tool, whose own setting is whether the axis length
 * is visible. The no-argument constructor seeds that flag from the application's boolean property,
 * falling back to false when the property is absent. The one-argument constructor chains to it
 * before storing the goniometry reference, so every instance reads the property first. Copies keep
 * the same goniometry reference, and generated objects are bound to the instance that built them.
 */
package lorratec.om.image.layer;

import lorratec.generic.thisLorratecApplication;

public class ComplexObjectGoniometryParamsV2 extends ComplexObjectParams {
	public ComplexObjectGoniometryParamsV2() {
		// The property is read once per construction; the setter below can override it afterwards.
		this.axisLengthVisible = 
				thisLorratecApplication.getBooleanProperty(
						ComplexObjectGoniometryParamsV2.PROPERTY_NAME_AXIS_LENGTH_VISIBLE, 
						ComplexObjectGoniometryParamsV2.PROPERTY_DEFAULT_AXIS_LENGTH_VISIBLE);
	}
	
	public ComplexObjectGoniometryParamsV2(ComplexObjectGoniometryV2 complexObjectGoniometry) {
		this();
		// Assigned after this() so the reference is not touched by the property lookup.
		this.complexObjectGoniometry = complexObjectGoniometry;
	}

	private static final long serialVersionUID = -2377406607061505980L;
	/*
	 * Properties names and values definition
	 */
	private static final String PROPERTY_NAME_AXIS_LENGTH_VISIBLE = "measures.tools.goniometry.axisLengthVisible";
	private static final boolean PROPERTY_DEFAULT_AXIS_LENGTH_VISIBLE = false;
	
	/**
	 * Package-visible sizing ratios expressed as fractions of a length, for example 0.7 of a
	 * length of 100 gives 70.
	 */
	final static double POINT_CIRCLE_RADIUS_FEMUR_LENGTH_RATIO = 0.05;
	final static double POINT_SEGMENT_LEG_LENGTH_RATIO = 0.03;
	final static double ARC_RADIUS_LENGTH_RATIO = 0.7;
	
	private ComplexObjectGoniometryV2 complexObjectGoniometry;
	
	private boolean axisLengthVisible;
	
	@Override
	public ComplexObject getMyComplexObjectFromOIS() {
		return this.complexObjectGoniometry;
	}

	@Override
	public ComplexObjectParams createNewComplexObjectParams() {
		// The copy re-reads the property in its constructor, so a value set through
		// setAxisLengthVisible on this instance is not carried over.
		return new ComplexObjectGoniometryParamsV2(this.complexObjectGoniometry);
	}

	@Override
	public ComplexObject generateNewComplexObject() {
		ComplexObjectGoniometryV2 complexObjectGoniometry = new ComplexObjectGoniometryV2();
		complexObjectGoniometry.setParams(this);
		return complexObjectGoniometry;
	}

	@Override
	protected ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
		// Identifies these params to ComplexObjectParamsFactory as the GONIOMETRYV2 kind.
		return ComplexObjectParamsFactory.ComplexObjectParamsType.GONIOMETRYV2;
	}

	@Override
	public void copySubParams(ComplexObjectParams complexObjectParams) {
	
	}

	public boolean isAxisLengthVisible() {
		return axisLengthVisible;
	}

	public void setAxisLengthVisible(boolean axisLengthVisible) {
		this.axisLengthVisible = axisLengthVisible;
	}
}
