/*
 * Parameters for a multi-line object that add no fields beyond those of ComplexObjectParams, so
 * copySubParams has nothing to copy; createNewComplexObjectParams supplies the fresh instance that
 * the inherited getCopy fills.
 */
package lorratec.om.image.layer;

/**
 * Parametres d'un {@code ComplexObjectLines}
 *
 */
public class ComplexObjectLinesParams extends ComplexObjectParams {

    private static final long serialVersionUID = 20100401141235L;
    static final String SERIAL_TAG_NAME = "ComplexObjectLinesParams";

    @Override
    public ComplexObjectParams createNewComplexObjectParams() {
        return new ComplexObjectLinesParams();
    }

    @Override
    public void copySubParams(ComplexObjectParams params) {
    }

    @Override
    public ComplexObject generateNewComplexObject() {
        return null;
    }

    @Override
    public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
        return null;
    }

    @Override
    public ComplexObject getMyComplexObjectFromOIS() {
        return null;
    }
}
