package lorratec.measure.tmr.events;

import com.lorratec.core.measure.model.MeasureDataModel;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.ComplexObject;
import lorratec.util.event.Event;

/**
 * <b>Class description</b>: Event raised by the processor in charge of handling measures with the TrackerManager.
 * <br><br>
 */
public class NewMeasureEvent extends Event {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = -6513206053035634343L;
    /**
     * Null when the event is built from a data model only, without a complex object.
     */
    private ComplexObject object;
    /**
     * Null unless one of the constructors taking a data model is used.
     */
    private MeasureDataModel dataModel = null;
    private boolean highLight;
    /**
     * Not set by any constructor; it stays null until setUniqueExamId is called.
     */
    private String uniqueExamId;
    private ImageSliceViewer viewer;

    /**
     *
     * @param source      The source object.
     * @param highlighted Tells that the notification must be shown.
     * @param viewer      The concerned viewer.
     */
    public NewMeasureEvent (final ComplexObject source, final boolean highlighted, final ImageSliceViewer viewer) {
        super(source);
        this.object = source;
        this.highLight = highlighted;
        this.viewer = viewer;
    }

    /**
     * Constructor without complex object.
     *
     * @param source The source object.
     * @param dataModel The measure data model.
     * @param viewer The concerned viewer.
     */
    public NewMeasureEvent (final Object source, MeasureDataModel dataModel, final ImageSliceViewer viewer) {
    	super(source);
        this.object = null;
        this.dataModel = dataModel; 
        // This constructor never asks for the notification to be shown.
        this.highLight = false; //enlever mise en avant
        this.viewer = viewer;
    }

    /**
     * Carries both the complex object and its data model, with the highlight flag chosen by the
     * caller.
     */
    public NewMeasureEvent (final ComplexObject source, MeasureDataModel dataModel, final boolean highlighted, final ImageSliceViewer viewer) {
    	super(source);
        this.object = source;
        this.dataModel = dataModel; 
        this.highLight = highlighted;
        this.viewer = viewer;
    }

    /**
     * @return The ComplexObject.
     */
    public ComplexObject getObject () {
        return object;
    }

    /**
     * 
     * @return The MeasureDataModel object, if any.
     */
    public MeasureDataModel getMeasureDataModel() {
        return dataModel;
    }

    /**
     * @return {@code true} if the notification must be shown, {@code false} otherwise.
     */
    public boolean isHighLight() {
        return highLight;
    }

    public String getUniqueExamId() {
        return uniqueExamId;
    }

    public void setUniqueExamId(String uniqueExamId) {
        this.uniqueExamId = uniqueExamId;
    }

    public ImageSliceViewer getViewer() {
        return viewer;
    }

    /**
     * The viewer can be replaced after construction, so handlers may see a different viewer from
     * the one given to the constructor.
     */
    public void setViewer(ImageSliceViewer viewer) {
        this.viewer = viewer;
    }
}
