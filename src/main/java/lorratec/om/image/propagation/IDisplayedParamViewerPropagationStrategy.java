/*
 * Contract for attaching a viewer's strategy to a propagation hub.
 */
package lorratec.om.image.propagation;

public interface IDisplayedParamViewerPropagationStrategy {

  void setPropagationHub(DisplayedParamApplicationPropagationHub propagationHub);

}
