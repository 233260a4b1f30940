/*
 * Drives the mouse-driven creation of one overlay object on an image slice. start records the
 * press point and prepares rendering. stop (on a click, or when no object actor is current)
 * creates the object through the subclass factory getNewComplexObject, then forwards each accepted
 * release to it. Once the object reports complete it is finished and, for one-shot actions, the
 * previous tool is restored. The last used viewer is tracked so a window listener can cancel
 * drawing when that window closes, and enablement combines that viewer's cubic voxel state with an
 * ultrasound-region strategy built from getSupportedRegions.
 */
package lorratec.om.image.layer.actions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.slf4j.Logger;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ActionManagerWithUSRegion;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.USSupportedRegion;
import lorratec.om.image.dicomImage;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.BasicObjectLabelActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.EchoEnabledStrategy;
import lorratec.om.image.layer.EnableStrategy;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.recorder.event.RecordedItemEvent;
import lorratec.util.LorratecDialog;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.IEventProducer;
import lorratec.util.geometry.ScreenPoint;

public abstract class ActionObjectDrawOrMeasure extends ActionObject implements ActionManagerWithUSRegion {

    /**
     * Set in start and cleared at the end of stop; isClick compares the release point against it
     * and returns false while it is null.
     */
    protected Point pressMousePosition;

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_CORE);

    /**
     * Largest press-to-release distance in screen pixels that still counts as a click: press
     * (10,10) and release (12,12) gives about 2.83, a click; (10,10) to (14,10) gives 4, not a
     * click.
     */
    private static int clickTolerance = 3; // 3 pixels tolerance for click

    /**
     * When true, completing an object restores the tool that was active before this one.
     */
    protected final boolean oneDraw;
    protected ImageSliceViewer lastImageSliceViewer;
    protected MyWindowAdapter myWindowAdapter;
    /**
     * Created on the first getEventProducer call and shared by every instance; recordMeasure fires
     * through it.
     */
    private static IEventProducer eventProducer;
    protected EnableStrategy enableStrategy;

    public static IEventProducer getEventProducer() {
        if (eventProducer == null) {
            eventProducer = new DefaultEventProducer();
        }
        return eventProducer;
    }

    /**
     * Closing the tracked viewer's window cancels the drawing there with toolCancelledByUser set
     * to true; the single adapter instance is moved between viewers by setLastImageSliceViewer and
     * activate.
     */
    public class MyWindowAdapter extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {

            cancel(lastImageSliceViewer, true);

        }
    }

    public ActionObjectDrawOrMeasure(String actionName, boolean oneDraw) {

        super(actionName);

        this.oneDraw = oneDraw;

        this.myWindowAdapter = new MyWindowAdapter();
        // getSupportedRegions runs here during superclass construction, so an override must not
        // depend on fields of its own subclass, which are not yet initialised; this class returns
        // null, ActionObjectMeasure returns centimetre regions.
        this.enableStrategy = new EchoEnabledStrategy(getSupportedRegions());

    }

    protected void setLastImageSliceViewer(ImageSlice is) {
        // The listener is only rewired when the slice belongs to a different viewer, so the same
        // adapter is not added twice to one viewer.
        if (lastImageSliceViewer == null || is.getImageSliceViewer() != lastImageSliceViewer) {
            if (lastImageSliceViewer != null) {
                lastImageSliceViewer.removeWindowListener(myWindowAdapter);
            }
            lastImageSliceViewer = is.getImageSliceViewer();
            lastImageSliceViewer.addWindowListener(myWindowAdapter);

        }
    }

    protected void createObject(ImageSlice is) {

        setLastImageSliceViewer(is);

        // The cast requires the viewer's current layer to be a StudyLayerObjects; any other layer
        // type throws ClassCastException.
        StudyLayerObjects slo = (StudyLayerObjects) is.getImageSliceViewer().getCurrentLayer();
        MultiSliceObject msobj = null;
        // RT contour tools attach to the last entry of the viewer's RT structure multi-slice list,
        // so that list must not be empty here.
        if (this instanceof ActionObjectDrawContinuousRT
                || this instanceof ActionObjectMeasurePolygonalRT) {
            msobj = is.getImageSliceViewer().getRtStructMultiSlice().get(is
                    .getImageSliceViewer().getRtStructMultiSlice().size() - 1);
        } else {
            // Other tools let the layer pick the target object, passing whether the new object may
            // span several slices.
            msobj = slo.getObjectToAddTo(mayObjectBeVolumic());
        }

        // Without a target or while disabled nothing is created and myObject keeps its previous
        // value.
        if ((msobj != null) && isEnabled()) {
            myObject = getNewComplexObject(is);
            myObject.setReference(is, msobj);
            myObject.setUSRegionCalibrationModule(enableStrategy.getUSRegionCalibrationModule());
        }

    }

    public abstract ComplexObject getNewComplexObject(ImageSlice is);

    @Override
    public void move(ImageSlice is, MouseEvent me) {

        if (myObject == null) {
            return;
        }

        // Each motion is forwarded to the object being drawn and the slice repainted; before an
        // object exists motion is ignored.
        myObject.mouseEventSent(me);

        is.repaint();
    }

    @Override
    public void start(ImageSlice is, MouseEvent mouseEvent) {

        pressMousePosition = mouseEvent.getPoint();

        is.getRenderingInterface().optimizeForTools();
        is.bookmarkCurrentPosition();
    }

    @Override
    public void drag(ImageSlice is, MouseEvent mouseEvent) {
        // does nothing

    }

    @Override
    public void stop(ImageSlice is, MouseEvent mouseEvent) {

        if (!isMySlice(is)) {
            return;
        }
        // When the current actor is an existing object actor, only a release within clickTolerance
        // of the press goes on; a drag ending over such an actor is left alone.
        if (is.getActorsList().getCurrentActor() instanceof BasicObjectActor
                && !isClick(mouseEvent)) {

            return;
        }

        // Events already consumed by another handler are not used to create or extend an object.
        if (mouseEvent.isConsumed()) {
            return;
        }

        // A new object is made only when the check allows it (by default when none is in progress)
        // and the image is fully decompressed at its final size; otherwise an error dialog is
        // shown and the object reference cleared.
        if (checkBeforeObjectCreation()) {
            dicomImage di = is.getDicomImage();
            if (di.isDecompressionFinished() && (di.getFinalWidth() == di.getWidth())
                    && (di.getFinalHeight() == di.getHeight())) {
                createObject(is);
            } else {
                LorratecDialog.okDialog("Tools", "Image must be totally loaded to make measures", is.getImageSliceViewer(), LorratecDialog.ICON_ERROR);
                myObject = null;
            }
        }

        if (myObject == null) {
            return;
        }

        // Each accepted release reaches the object and advances the step counter by one.
        myObject.mouseEventSent(mouseEvent);

        setStep(getStep() + 1);

        if (myObject.isComplete()) {

            toDoWhenObjectIsComplete(is, myObject);

        }
        is.repaint();

        // Clearing the press point makes any isClick before the next start return false.
        pressMousePosition = null;
    }

    protected void toDoWhenObjectIsComplete(ImageSlice is, ObjectOverlay myObjectOverlay) {

        // A non-compliant object is cancelled and a warning logged; the step reset and
        // finishObject below still run afterwards.
        if (myObject != null && !myObject.isObjectComplient()) {
            cancel(is.getImageSliceViewer());
            LOGGER.warn("Object is not in compliance with the requested properties, creation aborded.");
        }

        ImageSliceViewer imageSliceViewer = is.getImageSliceViewer();
        // The step returns to 1, ready for the next object.
        setStep(1);
        finishObject(is);
        if (oneDraw) {
            imageSliceViewer.getMouseToolsManager().recoverLastTools();
        }

    }

    /**
     * Subclasses add conditions to this check; the base rule is that no object is in progress.
     */
    protected boolean checkBeforeObjectCreation() {
        return myObject == null;
    }

    public boolean isClick(MouseEvent me) {
        if (pressMousePosition == null) {
            return false;
        }
        ScreenPoint startMousePosition;
        ScreenPoint currentMousePosition;
        double distanceBetweenClicks;
        startMousePosition = new ScreenPoint(me.getPoint());
        currentMousePosition = new ScreenPoint(pressMousePosition);
        // Distance between the release point and the stored press point.
        distanceBetweenClicks = startMousePosition.computeDistanceTo(currentMousePosition);

        return (distanceBetweenClicks <= clickTolerance);
    }

    @Override
    public void cancel(ImageSliceViewer iw, boolean toolCancelledByUser) {

        super.cancel(iw, toolCancelledByUser);
        // After the superclass cancel, the step counter is reset to 1.
        setStep(1);
    }

    /**
     * Default implementation: the action is not restricted to TMR HE.
     */
    public boolean isValidOnlyForTMRHE() {
        return false;
    }

    @Override
    public boolean isActionValid(ImageSliceViewer viewer) {
        // Only subclasses overriding isValidOnlyForTMRHE to return true depend on the TMR HE flag;
        // all others are always valid.
        if (isValidOnlyForTMRHE()) {
            return tmr.isTmrHE();
        }
        return true;
    }

    public boolean isSelectable(BasicObjectActor boa) {
        // By default only label actors can be selected; subclasses widen this set.
        return boa instanceof BasicObjectLabelActor;
    }

    @Override
    public boolean allowDoubleClick() {
        return false;
    }

    protected void recordMeasure(String outPut) {
        // Each recorded output is sent as a RecordedItemEvent in the "Tools" category.
        getEventProducer().fireEvent(new RecordedItemEvent("Tools", outPut));
    }

    @Override
    public boolean isActionEnabled(ImageSliceViewer window) {
        return !window.isCubicVoxelsActionPerformed();
    }

    @Override
    public boolean isEnabled() {
        // Disabled until a viewer has been tracked; afterwards the viewer must not have run the
        // cubic voxels action and the region strategy must accept it.
        if (lastImageSliceViewer == null) {
            return false;
        }

        return isActionEnabled(lastImageSliceViewer) && enableStrategy.isEnabled(lastImageSliceViewer);
    }

    @Override
    public Cursor getCursor() {

        // A crosshair cursor is shown while the action is disabled.
        return isEnabled() ? super.getCursor() : new Cursor(Cursor.CROSSHAIR_CURSOR);
    }

    @Override
    public USSupportedRegion[] getSupportedRegions() {
        return null;
    }


    @Override
    public void activate(ImageSliceViewer imageSliceViewer) {
        super.activate(imageSliceViewer);
        if (lastImageSliceViewer != null) {
            // The window listener moves from the previously tracked viewer to the newly activated
            // one.
            lastImageSliceViewer.removeWindowListener(myWindowAdapter);
        }
        this.lastImageSliceViewer = imageSliceViewer;
        imageSliceViewer.addWindowListener(myWindowAdapter);
    }

    @Override
    public void deactivate(ImageSliceViewer imageSliceViewer) {
        // Only the tracked viewer reference changes here; the window listener stays where it is.
        this.lastImageSliceViewer = imageSliceViewer;
    }
}
