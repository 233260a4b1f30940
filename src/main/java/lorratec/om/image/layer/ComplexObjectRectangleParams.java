/*
 * Params for a rectangle measurement. The only extra state is the ROI shape, which is set by
 * createROI in ComplexObjectRectangleROI.
 */
package lorratec.om.image.layer;

public class ComplexObjectRectangleParams extends ComplexObjectParams {

	private static final long serialVersionUID = 20100401142252L;
	static final String SERIAL_TAG_NAME = "ComplexObjectRectangleParams";
	private BasicObjectRectangleROI rectangleROI;
	
	@Override
	public ComplexObjectParams createNewComplexObjectParams() {
		return new ComplexObjectRectangleParams();
	}

	@Override
	public ComplexObject generateNewComplexObject() {
		return null;
	}

	@Override
	public ComplexObject getMyComplexObjectFromOIS() {
		return null;
	}

	@Override
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
		return null;
	}

	/**
	 * Casts the target to ComplexObjectRectangleParams, so any other params type throws
	 * ClassCastException. The target receives a reference to the same ROI instance.
	 */
	@Override
	public void copySubParams(ComplexObjectParams params) {
		((ComplexObjectRectangleParams)params).rectangleROI = rectangleROI;
		
	}

	protected void setRectangleROI(BasicObjectRectangleROI rectangleROI) {
		this.rectangleROI = rectangleROI;
	}


}
