/*
 * Reacts to display-parameter events for the images of one ImageSlice by rebuilding what each kind
 * of change affects, then forwards the event to the slice's own listeners. Contrast/luminance,
 * CLUT name and color inversion rebuild the CLUT of the matching displayed image and refresh
 * contrast. Pan and zoom events redo the zoom rendering. Events that are not
 * DisplayedImageParamEvents are ignored and not forwarded.
 */
package lorratec.om.image;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import lorratec.om.image.events.ClutNameParamEvent;
import lorratec.om.image.events.ColorInvertedParamEvent;
import lorratec.om.image.events.ContrasteAndLuminanceParamEvent;
import lorratec.om.image.events.DisplayedImageParamEvent;
import lorratec.om.image.events.LastRatioParamEvent;
import lorratec.om.image.events.OffsetParamEvent;
import lorratec.om.image.events.PostProcessingsParamEvent;
import lorratec.om.image.events.RecomputeForGlobalZoomParamEvent;
import lorratec.om.image.events.ZoomParamEvent;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class ImageSliceDisplayedImageParamListener implements IEventListener
{
    private final ImageSlice imageSlice;

    public ImageSliceDisplayedImageParamListener(ImageSlice imageSlice)
    {
        this.imageSlice = imageSlice;
    }

    @Override
    public void eventReceived(Event event)
    {
        if (event instanceof DisplayedImageParamEvent)
        {
            DisplayedImageParamEvent evt = (DisplayedImageParamEvent)event;
            if (event instanceof ContrasteAndLuminanceParamEvent)
            {
                // Skipped when the event's image is not among the slice's displayed images.
                DisplayedImage displayedImage = getDisplayedImage(evt.getDicomImageAndParam());
                if (displayedImage != null)
                {
                    displayedImage.getColors().createClut(imageSlice);
                    imageSlice.getRenderingInterface().updateContrastAndBrightness();
                    imageSlice.refresh();
                }
            }
            else if ((event instanceof OffsetParamEvent)
                    || (event instanceof ZoomParamEvent))
            {
                // Pan and zoom changes need only the zoom rendering redone; the CLUT is left as
                // is.
                imageSlice.getRenderingInterface().updateZoom();
                imageSlice.refresh();
            }
            else if (event instanceof RecomputeForGlobalZoomParamEvent)
            {
                // The zoom factor is recomputed before updateZoom runs, so the rendering picks up
                // the new factor.
                imageSlice.setZoomFactor();
                imageSlice.getRenderingInterface().updateZoom();
                imageSlice.refresh();
            }
            else if (event instanceof ClutNameParamEvent)
            {
                DisplayedImage displayedImage = getDisplayedImage(evt.getDicomImageAndParam());
                if (displayedImage != null)
                {
                    displayedImage.getColors().createClut(imageSlice);
                    imageSlice.getRenderingInterface().updateContrastAndBrightness();
                    imageSlice.refresh();
                }
            }
            else if (event instanceof LastRatioParamEvent)
            {
                // Updates the zoom rendering without calling refresh, unlike the other zoom
                // branches.
                imageSlice.getRenderingInterface().updateZoom();
            }
            else if (event instanceof ColorInvertedParamEvent)
            {
                DisplayedImage displayedImage = getDisplayedImage(evt.getDicomImageAndParam());
                if (displayedImage != null)
                {
                    displayedImage.getColors().createClut(imageSlice);
                    imageSlice.getRenderingInterface().updateContrastAndBrightness();
                    imageSlice.refresh();
                }
            }
            else if (event instanceof PostProcessingsParamEvent)
            {
                // Hands the slice its own current displayed images again, with false, instead of
                // updating a single image.
                imageSlice.setDisplayedImages(imageSlice.getDisplayedImages(), false);
            }
            // Runs for every DisplayedImageParamEvent, handled or not, and only after the update,
            // so the slice's listeners see the new rendering state.
            imageSlice.getEventProducer().fireEvent(evt);
        }
    }

    /**
     * return display info or null if not found
     */
    private DisplayedImage getDisplayedImage(final DicomImageAndParam dicomImageAndParam)
    {
        // Matches by identity (==), not equals, and returns the first match or null if none.
        return (DisplayedImage)IterableUtils.find(imageSlice.getDisplayedImages(), new Predicate<DisplayedImage>() {

            @Override
            public boolean evaluate(DisplayedImage di)
            {
                return dicomImageAndParam == di.getDicomImageAndParam();
            }
        });
    }
}
