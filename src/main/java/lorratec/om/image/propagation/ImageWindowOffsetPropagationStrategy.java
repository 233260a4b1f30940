/*
 * Offset propagation for ImageWindow viewers. Within one viewer, the base offset strategy decides.
 * Across viewers, the offset propagates only when both are ImageWindows with shared zoom enabled,
 * and only then is the base check consulted.
 */
package lorratec.om.image.propagation;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;

public class ImageWindowOffsetPropagationStrategy extends BasicOffsetPropagationStrategy {

  @Override
  public boolean isViewerConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer) {
    // In this branch the target viewer is cast to ImageWindow, so it must be one.
    if (event.getImageSliceViewer() != viewer) {
      if(!(event.getImageSliceViewer() instanceof ImageWindow)) {
        return false;
      }

      if (!((ImageWindow)viewer).isSharedZoom()) {
        return false;
      }
      if (!(event.getImageSliceViewer() instanceof ImageWindow) || !((ImageWindow)event.getImageSliceViewer()).isSharedZoom()) {

        return false;
      }
    }

    return super.isViewerConcernedByPropagation(event, viewer);
  }
}
