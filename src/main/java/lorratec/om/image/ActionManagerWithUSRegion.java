package lorratec.om.image;

/**
 * Implemented by actions that expose the US regions they support.
 *
 */
public interface ActionManagerWithUSRegion {

  /**
   * Regions this action can be used on.
   */
  USSupportedRegion[] getSupportedRegions();

}
