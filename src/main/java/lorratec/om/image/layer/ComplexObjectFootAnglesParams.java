/*
 * Params type for the foot-angle object. It has no fields of its own, so copySubParams has nothing
 * to copy, and three of its factory methods return null.
 */
package lorratec.om.image.layer;

public class ComplexObjectFootAnglesParams extends ComplexObjectParams
{

    private static final long serialVersionUID = 20120713140627L;
    static final String SERIAL_TAG_NAME = "ComplexObjectFootAndHandAnglesParams";


  /**
   * Gives a new empty instance of this same params type.
   */
  @Override
  public ComplexObjectParams createNewComplexObjectParams() {
    return new ComplexObjectFootAnglesParams();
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
