/*
 * Parameter type for the hip coxometry object, adding no fields of its own:
 * createNewComplexObjectParams returns a fresh instance, copySubParams copies nothing, and
 * generateNewComplexObject, getMyComplexObjectFromOIS and getType all return null.
 */
package lorratec.om.image.layer;

public class ComplexObjectHipCoxometryParams extends ComplexObjectParams {

	private static final long serialVersionUID = 20100401140627L;
	
	static final String SERIAL_TAG_NAME = "ComplexObjectHipCoxometryParams";

	@Override
	public ComplexObjectParams createNewComplexObjectParams() {
		return new ComplexObjectHipCoxometryParams();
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
