/*
 * Holds the parameters for the femoral anteversion angle and adds no fields;
 * createNewComplexObjectParams returns a fresh instance, while getMyComplexObjectFromOIS,
 * generateNewComplexObject and getType all return null.
 */
package lorratec.om.image.layer;

public class ComplexObjectFemoralAnteversionAngleParams extends ComplexObjectParams {

    private static final long serialVersionUID = 1L;
    static final String SERIAL_TAG_NAME = "ComplexObjectFemoralAnteversionAngleParams";

    public ComplexObjectFemoralAnteversionAngleParams(){
        super();
    }
    @Override
    public ComplexObject getMyComplexObjectFromOIS() {
        return null;
    }

    @Override
    public ComplexObjectParams createNewComplexObjectParams() {
        return new ComplexObjectFemoralAnteversionAngleParams();
    }

    @Override
    public ComplexObject generateNewComplexObject() {
        return null;
    }

    /**
     * Declared protected here, whereas the ellipse params expose getType as public.
     */
    @Override
    protected ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
        return null;
    }

    @Override
    public void copySubParams(ComplexObjectParams params) {}
}
