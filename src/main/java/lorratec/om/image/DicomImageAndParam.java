/*
 * Pairs a dicomImage with the display parameters chosen for it and relays events between them.
 * Parameter events are re-fired from the pair's own producer, with DisplayedImageParamEvent
 * instances stamped with this pair; image replacement events swap in the new image and re-register
 * the listener on it. The image and parameter producers hold the listeners through weak wrappers,
 * while this object's fields keep strong references to them. Cloning shares the image but gives
 * the copy cloned parameters and fresh listeners.
 */
package lorratec.om.image;

import java.util.List;

import lorratec.om.image.events.DisplayedImageParamEvent;
import lorratec.om.image.events.ReplaceDicomImageEvent;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * Contains both a dicomImage and the parameters the user selected for it
 */
public class DicomImageAndParam implements Cloneable, SliceIndex.SliceIndexElement {

    private static final class DicomImageListener implements IEventListener {
        private final DicomImageAndParam dicomImageAndParam;

        public DicomImageListener(DicomImageAndParam dicomImageAndParam) {
            this.dicomImageAndParam = dicomImageAndParam;
        }

        @Override
        public void eventReceived(Event event) {
            if (event instanceof ReplaceDicomImageEvent) {
                ReplaceDicomImageEvent replaceDicomImageEvent = (ReplaceDicomImageEvent) event;
                // Replacement happens when the event names the current image, or for any
                // replacement event when the current image is in state 2, even if it names another
                // image.
                if (replaceDicomImageEvent.getReplacedImage()==dicomImageAndParam.image
                        /* This condition is just to avoid unecessary replacements
                         * if the displayed image is different (for different enhanced imaging types)
                         * If the current image has state 2 it will also be replaced
                         */
                        || dicomImageAndParam.image.getState()==2) {
                    dicomImage newImage = replaceDicomImageEvent.getNewImage();
                    dicomImage oldImage = dicomImageAndParam.getDicomImage();
                
                    //If replacing a state 2 image, do copy the state 2 info
                    if (oldImage.getState()==2) {
                        // For a state-2 image the parameters are overwritten with the new image's
                        // slice parameters; otherwise the user's parameters are kept.
                        dicomImageAndParam.parameters.copyFrom(newImage.getSliceParam());
                    }
                    dicomImageAndParam.image=newImage;
                    // Registering on the new image lets later replacements of it reach this pair.
                    newImage.getEventProducer().addEventListener(
                            new WeakEventListener(dicomImageAndParam.imageListener));
                }
            }
        }
    }
    
    private static final class ParameterListener implements IEventListener {
        private final DicomImageAndParam dicomImageAndParam;

        public ParameterListener(DicomImageAndParam displayedImage) {
            dicomImageAndParam=displayedImage;
        }

        @Override
        public void eventReceived(Event event) {
            
            if (event instanceof DisplayedImageParamEvent) {
                ((DisplayedImageParamEvent) event).setDicomImageAndParam(dicomImageAndParam);
            }
            // Every event from the parameters, not only DisplayedImageParamEvent, is forwarded to
            // listeners of this pair.
            dicomImageAndParam.getEventProducer().fireEvent(event);
        }
    }

    private dicomImage image;

    private DisplayedImageParam parameters;

    private DefaultEventProducer eventProducer = new DefaultEventProducer();

    private IEventListener paramListener;

    private IEventListener imageListener;

    /**
     * Creates a new dicomImageAndParams
     */
    public DicomImageAndParam(dicomImage img, DisplayedImageParam displayedParam) {
        image = img;
        this.parameters = displayedParam;
        imageListener = new DicomImageListener(this);
        paramListener = new ParameterListener(this);

        // The pair's own producer also holds the image listener, so a ReplaceDicomImageEvent fired
        // on the pair itself is handled too.
        getEventProducer().addEventListener(imageListener);
        image.getEventProducer().addEventListener(new WeakEventListener(imageListener));
        parameters.getEventProducer().addEventListener(
            new WeakEventListener(paramListener));
    }

    /**
     * Creates dicomImageAndParams with the standard image parameters provided by the image
     */
    public DicomImageAndParam(dicomImage image) {
        // Parameters start from the image's own slice parameters, wrapped in a new
        // DisplayedImageParam.
        this(image, new DisplayedImageParam(image.getSliceParam()));
    }

    /**
     * @return the associated image
     */
    public dicomImage getDicomImage() {
        return image;
    }

    /**
     * @return the displayed parameters
     */
    public DisplayedImageParam getParameters() {
        return parameters;
    }
    
    public String toString(){
       return (image!=null?image:"Image is NULL")+" - "+(parameters!=null?parameters:"IWP is NULL");
    }

    /**
     * Creates a new DicomImageAndParam. The associated DicomImage object
     * is the same and listens to the same events, but the DisplayedImageParam is 
     * only cloned, i.e. two separate objects are created and initialized to the same values.
     */
    @Override
    public DicomImageAndParam clone() throws CloneNotSupportedException {
        DicomImageAndParam clone = (DicomImageAndParam) super.clone();
        // super.clone copies fields shallowly, so the producer and both listeners are replaced;
        // otherwise the clone would share listeners that point back to the original pair.
        clone.eventProducer=new DefaultEventProducer();
        clone.paramListener=new ParameterListener(clone);
        clone.imageListener=new DicomImageListener(clone);
        clone.getEventProducer().addEventListener(clone.imageListener);
        
        clone.image=image;
        clone.image.getEventProducer().addEventListener(
            new WeakEventListener(clone.imageListener));
        clone.parameters=parameters.clone();
        // The cloned parameters get the clone's listener attached directly, not through a weak
        // wrapper.
        clone.parameters.getEventProducer().addEventListener(clone.paramListener);
        
        int state = clone.image.getState();
        dicomImage image = this.image; 
        // For a state-2 image the zoom is set on the shared image's slice parameters, so the
        // original pair's image sees it too.
        if (state==2) {
            clone.image.getSliceParam().setZoomInside(100.0F);
        }
        return clone;
    }

    public DefaultEventProducer getEventProducer() {
        return eventProducer;
    }

    public void setParameters(DisplayedImageParam parameters) {
        // The listener moves from the old parameters to the new; null is accepted and leaves the
        // pair with no parameter source.
        if (this.parameters!=null) this.parameters.getEventProducer().removeEventListener(paramListener); 
        this.parameters=parameters;
        if (this.parameters!=null) this.parameters.getEventProducer().addEventListener(paramListener);
    }
    
    @Override
    public int getState() {
        return getDicomImage().getState();
    }
    
    @Override
    public String getIndexingName() {
        return getDicomImage().getIndexingName();
    }
    
    public Laterality getLateralityWithPostProcessing() {
        //Handle laterality after post-processing
        Laterality laterality = getDicomImage().getLateralityWithoutPostProcessing();

        /* Apply post-processing to laterality */
        List<dicomImage.PostProcessingType> postProcessings = getParameters()
                .getAllPostProcessings();
        // Post-processings apply in list order, each turning the laterality once; ROTATE_180 is
        // two clockwise turns and other types leave it unchanged. Example: FLIP_HORIZONTAL then
        // ROTATE_90 flips, then rotates clockwise.
        for (dicomImage.PostProcessingType type : postProcessings) {
            switch (type) {
            case FLIP_VERTICAL:
                laterality = laterality.getVerticalFlipped();
                break;
            case FLIP_HORIZONTAL:
                laterality = laterality.getHorizontalFlipped();
                break;
            case ROTATE_90:
                laterality = laterality.rotateClockwise();
                break;
            case ROTATE_270:
                laterality = laterality.rotateCounterClockwise();
                break;
            case ROTATE_180:
                laterality = laterality.rotateClockwise();
                laterality = laterality.rotateClockwise();
            }
        }
        return laterality;
    }
}
