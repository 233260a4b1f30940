package lorratec.om.image;

import lorratec.om.image.layer.StudyLayerPlane;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * A view of one dicomImage with its parameters, slice colours, optional layer and position,
 * re-firing every event of the wrapped DicomImageAndParam through its own event producer.
 */
public class DisplayedImage  implements Cloneable {

    private DicomImageAndParam dicomImageAndParam;

    private SliceColor colors = null;

    /**
     * Held strongly here because the producer only keeps a WeakEventListener; without this field
     * the listener could be collected and forwarding would stop.
     */
    private DicomImageAndParamListener imageAndParamListener;

    private StudyLayerPlane layer = null;

    private float[] imagePosition = null;

    private DefaultEventProducer eventProducer = new DefaultEventProducer();

    /**
     * Static and holding only the DisplayedImage, so the wrapped DicomImageAndParam reaches this
     * image only through the WeakEventListener registered around this object.
     */
    private static class DicomImageAndParamListener implements IEventListener {
        private final DisplayedImage displayedImage;

        public DicomImageAndParamListener(final DisplayedImage displayedImage) {
            this.displayedImage = displayedImage;
        }

        public void eventReceived(final Event event) {
            displayedImage.getEventProducer().fireEvent(event);
        }
    }

    /**
     * Creates a new instance of DisplayedImage for the given <code>dicomImage</code>
     *
     * @param image  the image for which this displayed image is created
     */
    public DisplayedImage(dicomImage image){
     this(new DicomImageAndParam(image,new DisplayedImageParam(image.getSliceParam())));
    }

    /**
     *
     * @param dicomImage image to display
     * @param param associated parameters
     */
    public DisplayedImage(dicomImage dicomImage, DisplayedImageParam param) {
        this(new DicomImageAndParam(dicomImage, param));
    }

    /**
     * Creates a new instance of DisplayedImage for the given <code>DicomImageAndParam</code>
     *
     * @param dicomImageAndParam  the DicomImageAndParam for which this displayed image is created
     */
    public DisplayedImage(DicomImageAndParam dicomImageAndParam) {
        this.dicomImageAndParam = dicomImageAndParam;
        this.imageAndParamListener = new DicomImageAndParamListener(this);
        // Registered before colors is created, so any event fired from here on is already
        // forwarded.
        dicomImageAndParam.getEventProducer().addEventListener(new WeakEventListener(imageAndParamListener));
        // SliceColor receives this image while it is being built; it is the last step, so every
        // other field is already set.
        this.colors = new SliceColor(this);
    }

    /**
     * Test if the given position is similar to the position of this image.
     *
     * @param position the position to test
     *
     * @return true, if the given position is similar to the position of this image.
     */
    public boolean isSamePosition(float[] position){
        // Either position unknown counts as different, so two images without positions never
        // match.
        if(position == null || imagePosition == null){
            return false;
        }

        // An empty position array leaves this false, so it never matches.
        boolean samePosition = false;
        // Walks the given array's length; a stored position shorter than it throws
        // ArrayIndexOutOfBoundsException, and one longer is compared only on its first elements.
        for (int i = 0; i < position.length; i++) {
            // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike
            // ==.
            if(Float.compare(imagePosition[i], position[i]) != 0){
                samePosition = false;
                break;
            }
            else{
                samePosition = true;
            }
        }

        return samePosition;
    }

    /**
     * @return the colors
     */
    public SliceColor getColors() {
        return colors;
    }

    /**
     * @return the image
     */
    public dicomImage getDicomImage() {
        return this.dicomImageAndParam.getDicomImage();
    }

    /**
     * set the new underlying DicomImageAndParam
     * 
     * @param dicomImageAndParam new DicomImageAndParam
     */
    public void setDicomImageAndParam(DicomImageAndParam dicomImageAndParam){
        // Only the wrapper holding this image's own listener is removed, so listeners of other
        // DisplayedImages sharing the same DicomImageAndParam stay in place.
        for (IEventListener listener : this.dicomImageAndParam.getEventProducer().getEventListeners()) {
            if(listener instanceof WeakEventListener){
                IEventListener l = ((WeakEventListener) listener).getListener();
                if(l == this.imageAndParamListener){
                    this.dicomImageAndParam.getEventProducer().removeEventListener(listener);
                }
            }
        }
        // Swapped only after unhooking, so the old DicomImageAndParam no longer reaches this
        // image's listeners.
        this.dicomImageAndParam = dicomImageAndParam;
        this.dicomImageAndParam.getEventProducer().addEventListener(new WeakEventListener(imageAndParamListener));
    }

    public DisplayedImageParam getParameters(){
        return this.dicomImageAndParam.getParameters();
    }

    public StudyLayerPlane getStudyLayer() {
        return layer;
    }

    public void setStudyLayer(StudyLayerPlane layer) {
        this.layer = layer;
    }

    @Override
    public DisplayedImage clone() throws CloneNotSupportedException {
        DisplayedImage clone = (DisplayedImage) super.clone();
        // super.clone copies field references, so every event-related field is replaced; otherwise
        // the clone would share the original's listeners and forwarding.
        clone.eventProducer = new DefaultEventProducer();
        clone.imageAndParamListener = new DicomImageAndParamListener(clone);
        // The DicomImageAndParam is cloned, not shared, so the clone's parameter changes do not
        // reach the original.
        clone.dicomImageAndParam = this.dicomImageAndParam.clone();
        clone.dicomImageAndParam.getEventProducer().addEventListener(new WeakEventListener(clone.imageAndParamListener));
        clone.colors = new SliceColor(clone);
        //the layer is shared with the clone
        clone.setStudyLayer(this.getStudyLayer());
        return clone;
    }

    public DefaultEventProducer getEventProducer() {
        return eventProducer;
    }

    /**
     * @param parameters the parameters to set
     */
    public void setParameters(DisplayedImageParam parameters) {
        this.dicomImageAndParam.setParameters(parameters);
    }

    /**
     *
     * @return underlying DicomImageAndParam
     */
    public DicomImageAndParam getDicomImageAndParam() {
        return dicomImageAndParam;
    }

    /**
     * @return the imagePosition
     */
    public float[] getImagePosition() {
        return imagePosition;
    }

    /**
     * @param imagePosition the imagePosition to set
     */
    public void setImagePosition(float[] imagePosition) {
        this.imagePosition = imagePosition;
    }
}
