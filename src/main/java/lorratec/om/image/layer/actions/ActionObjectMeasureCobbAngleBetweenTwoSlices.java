package lorratec.om.image.layer.actions;

import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.ActionObjectDrawingManager;
import lorratec.om.image.DrawingVolumeManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectCobbAngleBetweenSlices;
import lorratec.om.image.layer.ComplexObjectLine;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Class for calculating cobb angle using 
 * two lines drawn in two different slices
 */
public class ActionObjectMeasureCobbAngleBetweenTwoSlices extends ActionObjectDrawOrMeasureWithManyObjects {

    /**
     * Held from the first click so the second slice can be checked against it, and later passed to
     * the angle object.
     */
    private ComplexObject firstLine;
    private ComplexObject secondLine;
    /**
     * Static and never changed, so every instance reports two objects to the superclass.
     */
    private static int objectsCount = 2;
    /**
     * Set once the angle has been built, or when cancel has already cleaned up, so a later cancel
     * only resets the count and leaves the finished measure in place.
     */
    private boolean finished = false;
    /**
     * SOP instance UIDs of the slices holding the first and second line, in drawing order, used by
     * displayOnSlices.
     */
    private List<String> slices = new ArrayList<>();

    public ActionObjectMeasureCobbAngleBetweenTwoSlices() {
        this("CobbAngleBetweenSlices");
    }

    public ActionObjectMeasureCobbAngleBetweenTwoSlices(String actionName) {
        super(actionName, false);
        setName(Language.translate("Cobb Angle Between Slices"));
        setIconName("cobbAngle.gif");
        setInstructions(Language.translate("Click to create the first line, and then the second line") + ".  " + Language.translate("Right mouse click to stop"));
    }

    protected void createObject(ImageSlice is) {
        setLastImageSliceViewer(is);
        //Should only be done for first line
        if (drawnObjectsCount == 0) {
            StudyLayerObjects slo = (StudyLayerObjects) is.getImageSliceViewer().getCurrentLayer();
            msobj = slo.createObject(true, "Cobb");
            slices = new ArrayList<String>();
        }
        //Draw first line
        if (msobj != null && drawnObjectsCount == 0) {
            // Clearing the previous pair and the finished flag starts a new measure, so a cancel
            // after this point removes the new lines.
            firstLine = null;
            secondLine = null;
            finished = false;
            myObject = new ComplexObjectLine(false, true);
            myObject.setReference(is, msobj);
            firstLine = myObject;
           slices.add(is.getDicomImage().getDicomHeader().getSOPInstanceUID());
        } else if (msobj != null && drawnObjectsCount == 1) {
            //Check validity of all slices
            if (!is.getObjectReferences().areParallel(firstLine.getParams().getObjectReferences())) {
                LorratecDialog.okDialog(Language.translate("Cobb angle"), Language.translate("Cobb angle has to be drawn on parallel slices."),
                        is.getImageSliceViewer(), LorratecDialog.ICON_ERROR);
                return;
            }
            // The exam check compares study objects with ==, so it passes only when both slices
            // refer to the very same study instance.
            if (is.getObjectReferences().getDicomImage().getDicomStudy() != firstLine.getObjectOverlayParams().getObjectReferences().getDicomImage().getDicomStudy()) {
                LorratecDialog.okDialog(Language.translate("Cobb angle"), Language.translate("Cobb angle has to be drawn on slices in a same exam."),
                        is.getImageSliceViewer(), LorratecDialog.ICON_ERROR);
                return;
            }
            myObject = new ComplexObjectLine(false, true);
            myObject.setReference(is, msobj);
            slices.add(is.getDicomImage().getDicomHeader().getSOPInstanceUID());
            secondLine = myObject;
        }
    }

    @Override
    public void cancel(ImageSliceViewer iw, boolean toolCancelledByUser) {
        // A completed measure is kept, and super.cancel is skipped entirely.
        if (finished) {
            drawnObjectsCount = 0;
            return;
        }
        super.cancel(iw, toolCancelledByUser);

        // Cleanup runs only if a first line was started. If myObject is null the method returns
        // right after marking finished, so the repaint, drawing-volume, step and tool resets below
        // are skipped.
        if (!finished && firstLine != null) {
            if (firstLine != null) {
                firstLine.removeMe();
                firstLine = null;
            }
            if (secondLine != null) {
                secondLine.removeMe();
                secondLine = null;
            }
            finished = true;
            if (myObject == null) {
                return;
            }
            myObject.removeMe();
            myObject = null;
            if (iw != null) {
                iw.repaintMyDicomStudySlices();
            }
            DrawingVolumeManager.getDrawingVolumeManager().setDrawingVolume(false);
            // These resets put the tool back at its first step with no lines counted, and clear
            // the current tool.
            setStep(1);
            drawnObjectsCount = 0;
            ActionObjectDrawingManager.getActionObjectManager().setCurrentTool(null);
        }
    }

    protected int getObjectsCount() {
        return objectsCount;
    }

    protected void toDoWhenAllObjectsAreCreated() {
        // The casts hold because createObject only ever stores ComplexObjectLine instances in the
        // two line fields.
        myObject = new ComplexObjectCobbAngleBetweenSlices(((ComplexObjectLine) firstLine).getParams().getBasicLine(),
                ((ComplexObjectLine) secondLine).getParams().getBasicLine());
        // The angle is anchored on the second line's slice but, like both lines, is shown on every
        // slice in the list.
        myObject.setReference(secondLine.getImageSlice(), msobj);
        firstLine.displayOnSlices(slices);
        secondLine.displayOnSlices(slices);
        myObject.displayOnSlices(slices);
        finished = true;
    }
}
