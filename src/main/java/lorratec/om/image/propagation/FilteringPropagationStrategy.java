/*
 * Propagates the filtering kernel name between images. Every viewer and every image qualifies, and
 * studies are matched only on modality. Applying the strategy copies the kernel name from the
 * source image's parameters onto the target image's parameters.
 */
package lorratec.om.image.propagation;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;

public class FilteringPropagationStrategy implements IPropagationStrategyForEvent {

  @Override
  public boolean isViewerConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer) {
    return true;
  }

  @Override
  public boolean isStudyConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer, DisplayedStudy displayedStudy) {
    String sourceModality = event.getDisplayedStudy().getDicomStudy().getModality();

    // A null source modality matches every study; otherwise the comparison is exact and
    // case-sensitive, so modalities "ab" and "AB" do not match.
    // ImageSliceViewerPropagationStrategy checks that both DicomStudy objects exist before calling
    // this.
    return sourceModality == null || sourceModality.equals(displayedStudy.getDicomStudy().getModality());
  }

  @Override
  public boolean isImageConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer, DisplayedStudy displayedStudy, DicomImageAndParam displayedImage) {
    return true;
  }

  @Override
  public void applyPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer, DisplayedStudy displayedStudy, DicomImageAndParam displayedImage) {
    // Overwrites the target's kernel name even when the source value is null.
    displayedImage.getParameters().setFilteringKernelName(event.getDisplayedImage().getParameters().getFilteringKernelName());
  }

}
