/*
 * Parameter holder for the false-profile coxometry object. It adds no fields of its own, so
 * copySubParams copies nothing and createNewComplexObjectParams returns a fresh empty instance.
 */
package lorratec.om.image.layer;

/**
 * Parameters of the Complex Object false-profile coxometry.
 */
public class ComplexObjectCoxometryFalseProfileParams extends ComplexObjectParams {

    // *************** XML SERIALIZATION ****************
    private static final long serialVersionUID = 20100401135342L;
    static final String SERIAL_TAG_NAME = "ComplexObjectCoxometryFalseProfileParams";

    @Override
    public void copySubParams(ComplexObjectParams params) {
    }

    @Override
    public ComplexObjectParams createNewComplexObjectParams() {
        return new ComplexObjectCoxometryFalseProfileParams();
    }

    @Override
    public ComplexObject getMyComplexObjectFromOIS() {
        // Returns null, as do generateNewComplexObject and getType below, so no object or params
        // type is produced from these params.
        return null;
    }

    @Override
    public ComplexObject generateNewComplexObject() {
        return null;
    }

    @Override
    public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
        return null;
    }
}
