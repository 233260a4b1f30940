/*
 * Params for right-angle objects with no fields of their own: copySubParams copies nothing, and
 * getType, generateNewComplexObject and getMyComplexObjectFromOIS all return null.
 */
package lorratec.om.image.layer;

public class ComplexObjectRightAngleParams extends ComplexObjectParams {

    private static final long serialVersionUID = 20100401142403L ;
    /**
     * Tag name identifying this params type in serialized form.
     */
    final static String SERIAL_TAG_NAME = "ComplexObjectRightAngleParams" ;

    @Override
    public ComplexObjectParams createNewComplexObjectParams() {
        return new ComplexObjectRightAngleParams() ;
    }

    @Override
    public void copySubParams(ComplexObjectParams params) {
    }

    @Override
    public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
        return null ;
    }

    @Override
    public ComplexObject generateNewComplexObject() {
        return null ;
    }

    @Override
    public ComplexObject getMyComplexObjectFromOIS() {
        return null ;
    }


}
