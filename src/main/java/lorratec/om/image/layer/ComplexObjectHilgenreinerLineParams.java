/*
 * Params type for the Hilgenreiner line; it adds no fields, so copySubParams copies nothing, and
 * only createNewComplexObjectParams returns an object, a new empty instance, while the other three
 * methods return null.
 */
package lorratec.om.image.layer;

public class ComplexObjectHilgenreinerLineParams extends ComplexObjectParams {

  private static final long serialVersionUID = 20100401140304L;
  final static String SERIAL_TAG_NAME = "ComplexObjectHilgenreinerLineParams";

  public ComplexObjectParams createNewComplexObjectParams() {
    return new ComplexObjectHilgenreinerLineParams();
  }

  public ComplexObject getMyComplexObjectFromOIS() {
    return null;
  }

  @Override
  public void copySubParams(ComplexObjectParams cop) {
  }

  public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
    return null;
  }

  public ComplexObject generateNewComplexObject() {
    return null;
  }
}
