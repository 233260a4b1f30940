/*
 * Parameter type for the hip congenital luxation object, adding no fields of its own:
 * createNewComplexObjectParams returns a fresh instance, copySubParams copies nothing, and
 * generateNewComplexObject, getMyComplexObjectFromOIS and getType all return null.
 */
package lorratec.om.image.layer;

public class ComplexObjectHipCongenitalLuxationParams extends ComplexObjectParams {

	private static final long serialVersionUID = 20100401140441L;
	
	static final String SERIAL_TAG_NAME = "ComplexObjectHipCongenitalLuxationParams";
	
	@Override
	public ComplexObjectParams createNewComplexObjectParams() {
		return new ComplexObjectHipCongenitalLuxationParams();
	}

	@Override
	public void copySubParams(ComplexObjectParams params) {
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

}
