package lorratec.om.image.layer.fusion;

import lorratec.util.event.Event;

/** Model update event */
public class FusionCorregistrationChangeEvent extends Event<FusionCorregistrationModel> {

  /**
   * Creates a new instance of <code>FusionCorregistrationChangeEvent</code>.
   * 
   * @param source
   *          the event origin
   */
  public FusionCorregistrationChangeEvent(final FusionCorregistrationModel source) {
    // source is the model whose offset changed.
    super(source);
  }

}
