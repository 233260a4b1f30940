/*
 * Parameters for a perpendicular line that add nothing to the inherited ComplexObjectParams
 * fields, so copySubParams has nothing to copy. generateNewComplexObject builds a
 * ComplexObjectPerpendicularLine with the no-argument constructor, leaving it without a base line,
 * and binds it to this instance; getType reports PERPENDICULAR_LINE.
 */
package lorratec.om.image.layer;

public class ComplexObjectPerpendicularLineParams extends ComplexObjectParams {

    private static final long serialVersionUID = 20100401141532L;
    static final String SERIAL_TAG_NAME = "ComplexObjectPerpendicularLineParams";

    @Override
    public ComplexObjectParams createNewComplexObjectParams() {
        return new ComplexObjectPerpendicularLineParams();
    }

    @Override
    public ComplexObject generateNewComplexObject() {
        ComplexObjectPerpendicularLine complexObjectPerpendicularLine = new ComplexObjectPerpendicularLine();
        complexObjectPerpendicularLine.setParams(this);
        return complexObjectPerpendicularLine;
    }

    @Override
    public ComplexObject getMyComplexObjectFromOIS() {
        return null;
    }

    @Override
    public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
        return ComplexObjectParamsFactory.ComplexObjectParamsType.PERPENDICULAR_LINE;
    }

    @Override
    public void copySubParams(ComplexObjectParams params) {
    }
}
