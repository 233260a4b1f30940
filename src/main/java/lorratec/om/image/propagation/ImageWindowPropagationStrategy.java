/*
 * Propagation strategy for ImageWindow viewers. It replaces the zoom and offset entries with
 * ImageWindow variants, mammography or standard. At viewer level it adds checks on the selected
 * TAD, continuous display and, optionally, mammography index names. At image level it requires
 * compatible TAD states before the registered strategy is asked.
 */
package lorratec.om.image.propagation;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.events.OffsetParamEvent;
import lorratec.om.image.events.ZoomParamEvent;
import lorratec.util.DicomUtilities;

public class ImageWindowPropagationStrategy extends ImageSliceViewerPropagationStrategy {

  public ImageWindowPropagationStrategy(ImageSliceViewer imageSliceViewer) {
    super(imageSliceViewer);

    // Replaces the entries that the superclass constructor registered for these two event classes.
    registerEventPropagationStrategy(ZoomParamEvent.class, new KeyboardProxyPropagationStrategy(Capabilities.isMammo()
            ? new MammoImageWindowZoomPropagationStrategy() : new ImageWindowZoomPropagationStrategy()));

    registerEventPropagationStrategy(OffsetParamEvent.class, new KeyboardProxyPropagationStrategy(Capabilities.isMammo()
            ? new MammoImageWindowOffsetPropagationStrategy() : new ImageWindowOffsetPropagationStrategy()));
  }

  /**
   * Both viewers must be in continuous display and show the same DicomStudy object, compared by
   * reference.
   */
  boolean areContinuousViewers(DisplayedImageParamPropagationEvent event) {
    return getImageSliceViewer().isContinuousDisplay() &&
                   event.getImageSliceViewer().isContinuousDisplay() &&
                   getImageSliceViewer().getDicomStudy() == event.getImageSliceViewer().getDicomStudy();
  }

  @Override protected boolean isViewerConcernedByPropagation(DisplayedImageParamPropagationEvent event, IPropagationStrategyForEvent eventPropagationStrategyFactory) {
    ImageSliceViewer destinationViewer = getImageSliceViewer();
    ImageSliceViewer sourceViewer = event.getImageSliceViewer();
    int destinationTAD = destinationViewer.getSelectedTAD();
    int sourceTAD = sourceViewer.getSelectedTAD();

    // Distinct, non-continuous viewers pass only when both TAD values are 3; for example
    // destination 3 and source 2 returns false here.
    if (getImageSliceViewer() != event.getImageSliceViewer() &&
        !areContinuousViewers(event) && (destinationTAD != 3 || sourceTAD != 3)) {
      //Distinct viewers are independent unless both are in TAD 3
      return false;
    }

    dicomStudy sourceStudy = sourceViewer.getDicomStudy();
    dicomStudy destinationStudy = destinationViewer.getDicomStudy();

    // Applies only when both studies are in mammography context and the property is set,
    // defaulting to false. Index names are then compared case-insensitively after their first
    // character, so "xABC" and "Yabc" match; both names must be non-null and at least one
    // character long.
    if (DicomUtilities.isMammoContext(destinationStudy.getElMM()) && DicomUtilities.isMammoContext(sourceStudy.getElMM()) &&
        thisLorratecApplication.getBooleanProperty("mammo.propagate.incidenceOnly", false)) {
      //Check if incidences match
      if (!StringUtils.equalsIgnoreCase(destinationStudy.getIndexName().substring(1), sourceStudy.getIndexName().substring(1))) {
        //Not matching, no propagate
        return false;
      }
    }

    // Falls through to the base check, which asks the strategy registered for the event.
    return super.isViewerConcernedByPropagation(event, eventPropagationStrategyFactory);
  }

  @Override protected boolean isImageConcernedByPropagation(DisplayedStudy displayedStudy,
                                                   DicomImageAndParam displayedImage,
                                                   DisplayedImageParamPropagationEvent evt,
                                                   IPropagationStrategyForEvent eventPropagationStrategyFactory) {

    // A failing TAD check rejects the image before the registered strategy is consulted.
    if (!areDisplayedImagesInSameTAD(evt, displayedStudy, displayedImage)) {
      return false;
    }

    return super.isImageConcernedByPropagation(displayedStudy, displayedImage, evt, eventPropagationStrategyFactory);
  }

  /**
   * Same-viewer or continuous pairs propagate on matching TAD 2 or TAD 3, on TAD 1 for selected
   * images, or, for two continuous viewers, when both show the same image. Distinct,
   * non-continuous viewers need TAD 3 on both sides.
   */
  boolean areDisplayedImagesInSameTAD(DisplayedImageParamPropagationEvent evt,
                                      DisplayedStudy displayedStudy,
                                      DicomImageAndParam displayedImage) {
    int destinationTAD = getImageSliceViewer().getSelectedTAD();
    int sourceTAD = evt.getImageSliceViewer().getSelectedTAD();

    // Distinct viewers that are continuous fall into the else branch, together with the source
    // viewer itself.
    if (getImageSliceViewer() != evt.getImageSliceViewer() &&
        !areContinuousViewers(evt)) {
      //Distinct viewers only propagate when both are in TAD 3
      if (destinationTAD == 3 && sourceTAD == 3) {
        return true;
      }
    } else {
      //Propagate if both viewers are in TAD 2
      if (destinationTAD == 2 && sourceTAD == 2) {
        return true;
      }

      //Propagate if both viewers are in TAD 3
      if (destinationTAD == 3 && sourceTAD == 3) {
        return true;
      }

      if (destinationTAD == 1 && sourceTAD == 1) {
        //In TAD 1, propagate only to selected images
        Collection<dicomImage> selectedDicomImages = getImageSliceViewer().getSelectedDicomImages();
        // A null selection means no image qualifies in TAD 1.
        if (selectedDicomImages != null && selectedDicomImages.contains(displayedImage.getDicomImage())) {
          return true;
        }
      }

      // Inside this branch, different viewers must be continuous ones; the image is matched by
      // reference even when their TAD values differ, for example 1 and 2.
      if (getImageSliceViewer() != evt.getImageSliceViewer() &&
          evt.getDisplayedImage().getDicomImage() == displayedImage.getDicomImage()) {
        //Propagate even if their TAD states differ, when they target the same image.
        return true;
      }

    }
    // For example, the source viewer itself in TAD 1 with this image not selected ends here.
    return false;
  }

  /**
   * Requires the viewer passed to the constructor to be an ImageWindow; otherwise this cast
   * throws.
   */
  @Override protected ImageWindow getImageSliceViewer() {
    return (ImageWindow)super.getImageSliceViewer();
  }
}
