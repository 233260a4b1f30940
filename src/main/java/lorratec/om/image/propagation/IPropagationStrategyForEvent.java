/*
 * Per-event-type rule set used by ImageSliceViewerPropagationStrategy. It answers three narrowing
 * questions: is the viewer concerned, then each study, then each image. applyPropagation is called
 * only for images that pass all three.
 */
package lorratec.om.image.propagation;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;

public interface IPropagationStrategyForEvent {

  boolean isViewerConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer);

  boolean isStudyConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer, DisplayedStudy displayedStudy);

  boolean isImageConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer, DisplayedStudy displayedStudy,
          DicomImageAndParam displayedImage);

  /**
   * Receives the target image and copies whatever parameter this strategy handles from the event's
   * source image.
   */
  void applyPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer, DisplayedStudy displayedStudy, DicomImageAndParam displayedImage);

}
