/*
 * Parameters for the surface ratio measure. Only createNewComplexObjectParams builds something, a
 * fresh instance; the other factory hooks return null and copySubParams copies nothing.
 */
package lorratec.om.image.layer;

public class ComplexObjectSurfaceRatioParams extends ComplexObjectParams {
    private static final long serialVersionUID = 20110705543254L;
    final static String SERIAL_TAG_NAME = "ComplexObjectSurfaceRatioParams";

    @Override
    public ComplexObjectParams createNewComplexObjectParams() {
        return new ComplexObjectSurfaceRatioParams();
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

    @Override
    public void copySubParams(ComplexObjectParams params) {

    }

}
