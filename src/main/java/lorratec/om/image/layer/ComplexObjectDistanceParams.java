/*
 * Parameter holder for the distance object with no fields of its own. copySubParams copies
 * nothing, createNewComplexObjectParams returns a fresh instance, and the other three factory
 * methods return null.
 */
package lorratec.om.image.layer;

/**
 * Parameters of the Complex Object distance measure.
 */
public class ComplexObjectDistanceParams extends ComplexObjectParams {
	private static final long serialVersionUID = 1L;
	static final String SERIAL_TAG_NAME = "ComplexObjectDistanceParams";



	public void copySubParams(ComplexObjectParams params) {

	}
	public ComplexObjectParams createNewComplexObjectParams() {
		return new ComplexObjectDistanceParams();
	}
	public ComplexObject getMyComplexObjectFromOIS() {
		return null;
	}
	public ComplexObject generateNewComplexObject() {
		return null;
	}
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
		return null;
	}
}
