/*
 * Lets global-zoom recompute propagation reach a viewer only when MammoZoomCompatibilityStrategy
 * finds it compatible with the event's source viewer, and then applies the inherited decision.
 */
package lorratec.om.image.propagation;

import lorratec.om.image.ImageSliceViewer;

public class MammoRecomputeForGlobalZoomPropagationStrategy extends BasicRecomputeForGlobalZoomPropagationStrategy {

	@Override
	public boolean isViewerConcernedByPropagation(DisplayedImageParamPropagationEvent event,
			ImageSliceViewer viewer) {
		return MammoZoomCompatibilityStrategy.getInstance().isViewerConcernedByPropagation(this, event, viewer) ? super
		    .isViewerConcernedByPropagation(event, viewer) : false;
	}
}
