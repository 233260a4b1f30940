/*
 * Holds the parameters for an ellipse measurement and adds no fields; createNewComplexObjectParams
 * returns a fresh instance, while generateNewComplexObject, getType and getMyComplexObjectFromOIS
 * all return null.
 */
package lorratec.om.image.layer;

public class ComplexObjectEllipseParams extends ComplexObjectParams {

    private static final long serialVersionUID = 20100401135727L;
    static final String SERIAL_TAG_NAME = "ComplexObjectEllipseParams";

    public ComplexObjectEllipseParams(){
        super();
    }

    @Override
    public ComplexObjectParams createNewComplexObjectParams() {
        return new ComplexObjectEllipseParams();
    }

    @Override
    public ComplexObject generateNewComplexObject() {
        return null;
    }

    @Override
    public void copySubParams(ComplexObjectParams params) {}

    @Override
    public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
        return null;
    }

    @Override
    public ComplexObject getMyComplexObjectFromOIS() {
        return null;
    }
}
