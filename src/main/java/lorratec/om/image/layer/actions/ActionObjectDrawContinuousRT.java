package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectContinuous;
import lorratec.om.image.layer.SecondaryActionObject;

/**
 * A variation of the continuous drawing object This action relies on the
 * behaviour of ActionObjectCreateRTStruct
 * 
 * 
 */
public class ActionObjectDrawContinuousRT extends ActionObjectDrawContinuous
        implements SecondaryActionObject {

    private static final String ICON       = "rt-draw-free_32.png";

    private static final String ICON_AGAIN = "rt-draw-again_32.png";

    public ActionObjectDrawContinuousRT() {
        this(ID);
    }

    public ActionObjectDrawContinuousRT(String actionName) {
        super(actionName);
        setIconName(ICON);
    }

    /**
     * This action will be launch to draw again
     */
    @Override
    public ActionObject getSecondaryActionObject() {
        // Redrawing goes through the continuous RT structure action with the "again" icon and the
        // same ID.
        return new ActionObjectCreateRTStructContinuous(ID, ICON_AGAIN);
    }

    @Override
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {

        ComplexObjectContinuous cont = new ComplexObjectContinuous();

        // RT contours are always closed, unlike plain continuous tracings.
        cont.setAlwaysClosedObject(true);

        return cont;
    }
}
