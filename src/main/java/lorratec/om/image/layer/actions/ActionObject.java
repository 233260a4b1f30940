package lorratec.om.image.layer.actions;

import lorratec.om.image.ActionManager;
import lorratec.om.image.DrawingVolumeManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.ComplexObject;

/**
 * 
 * A ActionObject is a special kind of action which enables to add a new object.
 * A start/update/finish model enables to detect intermediate step in building
 * the object.
 * 
 */
public abstract class ActionObject extends ActionManager {

    public ActionObject(String actionName) {
        super(actionName);
    }

    /**
     * Holds the object currently being built; null when nothing is under construction, which makes
     * cancel a no-op.
     */
    protected ComplexObject myObject = null;

    protected boolean finished = false;

    /**
     * Indicates whether the object might be a volumic or multi-slice object
     */
    public boolean mayObjectBeVolumic() {
        return false;
    }

    /**
     * Indicate that building the object is finished It is no longer possible to
     * add point
     */
    protected void finishObject(ImageSlice is) {
        // Clearing the reference first means a cancel arriving after this point no longer removes
        // the finished object.
        myObject = null;
        finished = true;
        is.repaintMyDicomImage();
        // The slice may have no viewer, so the action list is only reevaluated when one exists.
        if (is.getImageSliceViewer() != null)
            is.getImageSliceViewer().getActions().reevaluateEnabledActions();
        getObservable().notifyObservers();
        is.bookmarkCurrentPosition();
    }

    /**
     * remove the object under construction from the list. Returns at once if
     * there is no object under construction.
     * 
     * @param iw :
     *            iw or null (if no iw should be repainted)
     * 
     */
    @Override
    public void cancel(ImageSliceViewer iw, boolean toolCancelledByUser) {
        // Nothing under construction, so there is nothing to remove and the drawing volume flag is
        // left as it is.
        if (myObject == null) {
            return;
        }
        myObject.removeMe();
        myObject = null;
        if (iw != null)
            iw.repaintMyDicomStudySlices();
        DrawingVolumeManager.getDrawingVolumeManager().setDrawingVolume(false);
    }

    /**
     * Indicates wether this action concerns regular object (allowed to be on
     * only one DicomImage) Or actions allowed to be dispatched on several
     * slices like composite mesure Default to false; children class may
     * override
     */
    public boolean onMultiSlices() {
        return false;
    }

    /**
     * Indicates if the ImageSlice is the slice were the object is creating
     * 
     * @return true if is is the slice where the object is currently being added,
     *         or if the Action handles Objects on multiple DicomImages
     */
    public boolean isMySlice(ImageSlice is) {

        if (is == null)
            return false;

        if (onMultiSlices()) {

            return true;

        }

        // the object is under construction the DicomImage of it's
        // first point differs from the DicomImage under the action

        if (myObject != null)
            if (myObject.getDicomImage() != is.getCurrentDisplayedImage()
                    .getDicomImage()) {
                // Cancelling here also clears myObject, so later calls for this slice return true.
                cancel(is.getImageSliceViewer());

                return false;
            }

        return true;
    }

}
