/*
 * Params type for the height measure; with no fields of its own, copySubParams copies nothing, and
 * of its four factory and lookup methods only createNewComplexObjectParams returns an object.
 */
package lorratec.om.image.layer;

public class ComplexObjectHeightParams extends ComplexObjectParams {

  private static final long serialVersionUID = 20100401140139L;
  final static String SERIAL_TAG_NAME = "ComplexObjectHeightParams";

  public ComplexObjectParams createNewComplexObjectParams() {
    return new ComplexObjectHeightParams();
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
