/*
 * Keeps the ROI objects (MultiSliceObject) of one study layer in a Swing list model, with a
 * selection manager for the current object, and gives each new object a running number and, for
 * volumes, a colour taken in turn from a fixed palette. It also tracks the overlays that are
 * propagated onto every slice, and reaches the per-image ImageLayerObjects through the study's
 * images. Layers are read from DICOM headers as curves, as key object notes, or as ROI sequences
 * (initStructComplete creates the objects, then fills their contours, then adds observations,
 * matching sequence items to objects by number). Layers are written back as curves in image
 * headers, as objects burned into pixels, or as a separate struct file that saveAsDicomStruct
 * builds and adjustDicomHeaderForTPS prunes and re-references before writing.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.core.measure.model.common.MeasureLabel;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;

import lorratec.db.ReportDoctor;
import lorratec.entity.tmr.tmr;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.events.RemoveMeasureEvent;
import lorratec.om.image.DicomStudySaver;
import lorratec.om.image.DrawingVolumeManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.om.structuredReport.KeyObjectNotes;
import lorratec.om.structuredReport.model.DSRImageFrameList;
import lorratec.om.structuredReport.model.DSRImageReferenceValue;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

/**
 * This class holds the objects associated with a DicomStudy.
 */
@SuppressWarnings("unchecked")
public class StudyLayerObjects extends StudyLayer {
    // ------------------------------------------------------------
    // CONSTANTS
    // ------------------------------------------------------------
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 2312505817502415674L;

    /**
     * Shared logger; the costly debug and trace messages are built only inside
     * isDebugEnabled/isTraceEnabled guards.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    // ------------------------------------------------------------
    // FIELDS
    // ------------------------------------------------------------
    /**
     * All the MultiSliceObjects in this StudyLayerObjects.
     */
    private DefaultListModel<MultiSliceObject> myObjects = new DefaultListModel<MultiSliceObject>();

    /**
     * Holds the current MultiSliceObject: getCurrentObject and setCurrentObject read and write it
     * here, and listeners added with addListSelectionListener are registered on it, not on the
     * list model.
     */
    private StudyLayerList.AbstractSelectionObject<MultiSliceObject> selectionManager = new StudyLayerList.AbstractSelectionObject<MultiSliceObject>(this);

    /**
     * All the ObjectOverlays in this StudyLayer that are propagate onto all slices.
     */
    private Vector<ObjectOverlay> myObjectsOnAllSlices = new Vector<ObjectOverlay>();

    /**
     * Counter (at the MultiSliceObject level) of the objects drawn by the user on this StudyLayerObjects.
     */
    private int objectsCounter = 1;

    /**
     * Temporary helper list to transfer object information (ROI description and number) from RTStruct header into
     * MultiSliceObjects.
     */
    private List<MultiSliceObject> structObjectsFromHeader = new ArrayList<MultiSliceObject>();

    /**
     * Colors attributed to objects in a cyclic fashion.
     */
    private static final Color[] objectColors = new Color[] { new Color(51, 255, 51), new Color(255, 51, 51),
            new Color(51, 51, 255), new Color(255, 153, 51), new Color(153, 51, 255), new Color(51, 255, 255),
            new Color(255, 51, 255), new Color(51, 153, 255), new Color(153, 153, 153) };

    /**
     * Offset in the array of object colors
     */
    private int colorOffset = 0;

    /**
     * Non-volumic object created by the constructor and painted in the default colour;
     * setCurrentObject refuses it so it never becomes the selection, and removeAllObjects sets it
     * back to null.
     */
    private MultiSliceObject refLinesObject = null;

    // ------------------------------------------------------------
    // CONSTRUCTOR(S)
    // ------------------------------------------------------------
    /**
     * Creates a new StudyLayerObjects.
     */
    public StudyLayerObjects(StudyLayerList ll, String name) {
        // Builds the layer as type TMSTRUCT, then gives every image of the study an image layer
        // linked to this layer, so later lookups through getImageLayer(this) find one for each
        // slice.
        super(ll, name);

        // ---- init this layer from myStudy's layer information
        this.setType(LayerType.TMSTRUCT);
        // With no report doctor the physician is left as the superclass set it.
        ReportDoctor rd = ll.getDicomStudy().getReportDoctor();
        if (rd != null) {
            this.setPhysician(rd.getName());
        }

        // ---- init the image layers which relate to this StudyLayerObjects
        for (int i = 0; i < this.getStudyLayerList().getDicomStudy().data.size(); i++) {
            // Each image is first tied to the study of the given list, then asked to create its
            // object layer for this StudyLayerObjects.
            dicomImage di = this.getStudyLayerList().getDicomStudy().data.get(i);
            di.setDicomStudy(ll.getDicomStudy());
            di.getImageLayers().createLayerObjects(this);
        }

        // Uses the first counter value: objectsCounter starts at 1, so this object is named "ROI
        // 1" with number 1 and the counter moves to 2, which makes the first user object "ROI 2".
        // Being non-volumic, it leaves colorOffset at 0.
        refLinesObject = createObject(false);
        // Non-volumic objects get no palette colour in createObject, so the default colour is set
        // here.
        refLinesObject.setColor(MultiSliceObject.DEFAULT_COLOR);

        // Clears the selection so the new layer starts with no current object.
        this.selectionManager.clearSelection();

    }

    /**
     * Returns a new list of the volumic objects in list order; it is empty when no object is
     * volumic, and changing it does not change the layer.
     */
    public List<MultiSliceObject> getVolumes() {
        List<MultiSliceObject> result = new ArrayList<MultiSliceObject>();

        for (Enumeration<MultiSliceObject> elements = myObjects.elements(); elements.hasMoreElements();) {
            MultiSliceObject obj = elements.nextElement();
            if (obj.isVolumic()) {
                result.add(obj);
            }
        }

        return result;
    }

    // ------------------------------------------------------------
    // METHODS
    // ------------------------------------------------------------
    /**
     * returns true if empty layer; (empty should not be displayed with empty data)
     */
    @Override
    public boolean isEmpty() {
        // A null model (after removeMe) counts as empty, and so does a layer whose objects all
        // exist but hold no sub-objects; one object holding anything makes the layer non-empty.
        if (myObjects == null)
            return true;

        for (int i = 0; i < myObjects.size(); i++) {
            if (myObjects.elementAt(i).getNumberOfObjects() != 0)
                return false;
        }
        return true;
    }

    /**
     * Sets the visibility state of this StudyLayer to a new state. The current StudyLayer is always displayed.
     * @param displayed A boolean indicating whethter this StudyLayer should be visible or not.
     */
    @Override
    void setDisplayed(boolean displayed) {
        // The current layer is always shown: a request to hide it still passes true to the
        // superclass.
        if (this.isCurrent()) {
            super.setDisplayed(true);
        } else {
            super.setDisplayed(displayed);
        }
    }

    /**
     * This method copies a StudyLayerObjects and all its information into a new StudyLayer (with the same name). This
     * is very useful if you want to make a backup copy of an StudyLayerObjects in the same StudyLayerList.
     * @param ll The list this StudyLayer should be associated with.
     * @return A copy of this StudyLayer.
     */
    @Override
    StudyLayer copy(StudyLayerList ll) {
        // The constructor of the copy creates its own image layers and its own reference-lines
        // object, copyData transfers the base data, and removeAllObjects then empties the copy
        // before this layer's objects copy themselves into it.
        StudyLayerObjects sl = new StudyLayerObjects(ll, this.getName());
        super.copyData(sl);

        // ---- copy the image layer pointers info
        sl.removeAllObjects();

        if (myObjects != null) {
            for (int i = 0; i < myObjects.size(); i++) {
                MultiSliceObject msobj = myObjects.elementAt(i);
                msobj.copy(sl);
                msobj.setEnabled(sl.isModifiable());
            }
        }

        // Re-derives the counter from the copied numbers, so numbers 1, 3 and 4 make the next new
        // object number 5.
        sl.startCounter();
        return sl;
    }

    /**
     * Removes all non-mandatory internal references, so that the StudyLayer object can be garbage-collected
     */
    @Override
    void removeMe() {
        // removeAllObjects must run before the model is nulled, because it returns at once on a
        // null model; after this, every method that checks for a null model returns early.
        removeAllObjects();
        myObjects = null;
        super.removeMe();
    }

    /**
     * Creates a new MultiSliceObject named "ROI" and numbered with the object counter.
     */
    MultiSliceObject createObject(boolean volumic) {
        // The name and the number both come from objectsCounter, which both overloads share, so
        // numbers stay unique within the layer until startCounter resets them. Volumes take the
        // next palette colour, and the offset wraps: after the ninth colour, (8 + 1) % 9 = 0 gives
        // the tenth volume green again.
        MultiSliceObject msobj = new MultiSliceObject(this, "ROI " + objectsCounter, volumic);
        msobj.setNumber(objectsCounter);

        if (volumic) {
            msobj.setColor(objectColors[colorOffset]);
            colorOffset = (colorOffset + 1) % objectColors.length;
        }

        objectsCounter++;

        return msobj;
    }

    /**
     * Creates a new MultiSliceObject named after the given base name and numbered with the object counter.
     */
    public MultiSliceObject createObject(boolean volumic, String baseName) {
        // Same as the other overload but with a caller-chosen prefix, so base name "Volume" with
        // the counter at 5 gives "Volume 5" numbered 5.
        MultiSliceObject msobj = new MultiSliceObject(this, baseName + " " + objectsCounter, volumic);
        msobj.setNumber(objectsCounter);

        if (volumic) {
            msobj.setColor(objectColors[colorOffset]);
            colorOffset = (colorOffset + 1) % objectColors.length;
        }

        objectsCounter++;

        return msobj;
    }

    /**
     * Adds an object to the layer's object collection and makes it the current one.
     * @param obj Object to be added.
     */
    void addObject(MultiSliceObject obj) {
        // Ignores null objects and calls after removeMe; the added object becomes current and is
        // displayed, except for the reference-lines object, which setCurrentObject skips.
        if (myObjects == null || obj == null)
            return;
        myObjects.addElement(obj);
        this.setCurrentObject(obj);
    }

    /**
     * Only calls removeMe on the object; taking it out of the model and choosing a new current
     * object happen in removeObjectRefs.
     */
    void removeObject(MultiSliceObject obj) {
        if (obj == null)
            return;

        obj.removeMe();

        // ---- removeMe will call removeObjectRefs/SelectionHandler below
    }

    protected void removeObjectRefs(MultiSliceObject obj) {
        if (obj == null)
            return;

        // Whether the object was current is read before it leaves the model. If it was current,
        // the first remaining object becomes current; if none remains, the selection is left
        // untouched.
        boolean wasCurrent = (this.getCurrentObject() == obj);

        if (myObjects == null) {
            return;
        }

        myObjects.removeElement(obj);
        if (wasCurrent) {
            if (!myObjects.isEmpty()) {
                this.setCurrentObject(myObjects.elementAt(0));
            }
        }
    }

    void removeAllObjects() {
        if (myObjects == null)
            return;

        // Walks from the end so the remaining indices stay valid as objects leave the model, and
        // also drops each object from the all-slices vector.
        int nbobj = myObjects.size();
        for (int i = (nbobj - 1); i >= 0; i--) {
            MultiSliceObject obj = myObjects.elementAt(i);
            obj.removeMe();
            myObjects.removeElement(obj);
            myObjectsOnAllSlices.removeElement(obj);
        }

        // Resetting the offset makes the next volume green again; objectsCounter is not reset, so
        // numbering continues from where it was.
        refLinesObject = null;
        colorOffset = 0;
    }

    /**
     * Walks the overlays shown on all slices from the end. A ComplexObject whose data model is
     * saved, or whose tracker label forbids deletion, is kept; any other ComplexObject with a
     * model is marked deleted and announced with a RemoveMeasureEvent before removeMe. Overlays
     * with no model, or that are not ComplexObjects, are removed directly. For example, with three
     * overlays of which one is saved, two are removed and the method returns false.
     */
    public boolean deleteAllNewObjects() {
        boolean allDeleted = false;

        // With no vector there is nothing to keep, so the result is true.
        if (this.getObjectsOnAllSlices() == null) {
            return true;
        }

        int nbobj = this.getObjectsOnAllSlices().size();
        int savedObjectCount = 0;
        int linkedToMeasureFollowUpCount = 0;

        boolean continueDeletion = true;

        // Iterating from the end keeps the indices of the overlays not yet visited valid if
        // removal shrinks the vector.
        for (int i = (nbobj - 1); i >= 0; i--) {
            ObjectOverlay oo = this.getObjectsOnAllSlices().elementAt(i);
            // Reset for each overlay so one kept overlay does not stop the deletion of the next.
            continueDeletion = true;

            if (oo instanceof ComplexObject) {
                ComplexObject co = (ComplexObject) oo;

                if (co.getDataModel() != null) {
                    if (co.getDataModel().getIsSaved()) {
                        savedObjectCount++;
                        continueDeletion = false;
                    }

                    // If measure is used by Follow-up tracker measures should not be deleted

                    if (!co.getDataModel().getMeasureLabel(MeasureLabel.MEASURE_TRACKER).canDelete()) {
                        // The two checks are counted separately, so an overlay that is both saved
                        // and tracked raises both counters; the result only tests that both are
                        // zero.
                        linkedToMeasureFollowUpCount++;
                        continueDeletion = false;
                    }

                    if (continueDeletion) {
                        if (LOGGER.isDebugEnabled()) {
                            String measureID = co.getDataModel().getMeasureId();
                            MeasureType measureType = co.getDataModel().getType();
                            LOGGER.debug("Deleting '{}' object '{}'", measureType.getLabel(), measureID);
                        }

                        // ---- mark the measure as deleted
                        co.getDataModel().setDeleted("1");
                        // The measure is flagged deleted with the string "1" and the event is
                        // fired before the overlay's own removeMe below.
                        co.currentImageSlice.getEventProducer().fireEvent(new RemoveMeasureEvent(co));
                    }
                }
            }

            if (continueDeletion) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Deleting object '{}' without any DataModel", oo.getClass());
                }
                oo.removeMe();
            }
        }

        if ((savedObjectCount == 0) && (linkedToMeasureFollowUpCount == 0)) {
            allDeleted = true;
        }

        return allDeleted;
    }

    /**
     * Both names are trimmed before comparing, so "ROI 2 " finds "ROI 2"; the first match in list
     * order wins, and a null name or null model gives null.
     */
    MultiSliceObject getMultiSliceObject(String name) {
        if ((myObjects == null) || (name == null))
            return null;
        for (int i = 0; i < myObjects.size(); i++) {
            MultiSliceObject obj = myObjects.elementAt(i);
            if (obj.getName().trim().equals(name.trim()))
                return (obj);
        }
        return null;
    }

    /**
     * Returns the first object with this number in list order. The header readers use it to match
     * sequence items to objects, and a miss is logged at info level and returns null.
     */
    public MultiSliceObject getMultiSliceObject(int number) {
        if (myObjects == null) {
            return null;
        }

        for (int i = 0; i < myObjects.size(); i++) {
            MultiSliceObject obj = myObjects.elementAt(i);
            if (obj.getNumber() == number) {
                return (obj);
            }
        }

        LOGGER.info("MultiSliceObject with key " + number + " not found");

        return null;
    }

    // ------------------------------------------------------------
    // METHODS: GET/SET
    // ------------------------------------------------------------
    public MultiSliceObject getObjectToAddTo(boolean mayBeVolumic) {
        // Gives null when the layer cannot be modified. Otherwise it reuses the current object
        // unless there is none, or a non-volumic target is wanted and the current object is
        // volumic or already holds something, or volumes are allowed but no volume is being drawn,
        // or the object has no study layer. In those cases it creates a fresh non-volumic object
        // in the default colour.
        if (!isModifiable()) {
            return null;
        }

        MultiSliceObject obj = this.getCurrentObject();

        if (obj == null || (!mayBeVolumic && obj.isVolumic())
                || (!mayBeVolumic && !obj.isVolumic() && !obj.isEmpty())
                || (mayBeVolumic && !DrawingVolumeManager.getDrawingVolumeManager().isDrawingVolume()) || obj.getStudyLayer() == null) {
            obj = createObject(false);
            obj.setColor(MultiSliceObject.DEFAULT_COLOR);
        }

        return obj;
    }

    MultiSliceObject getCurrentObject() {
        // Delegates to the selection manager, so the value follows list selection changes made
        // through it.
        return selectionManager.getSelectedValue();
    }

    void setCurrentObject(MultiSliceObject currentObject) {
        // Null and the reference-lines object are ignored, so the reference lines can never become
        // current; a newly current object is also switched to displayed.
        if ((currentObject == null) || (currentObject == refLinesObject)) {
            return;
        }

        this.selectionManager.setSelectedValue(currentObject);
        currentObject.setDisplayed(true);
    }

    /**
     * Sets the counter to the highest number in the model plus one: an empty model gives 1, and a
     * null model leaves the counter unchanged.
     */
    private void startCounter() {
        if (myObjects == null)
            return;
        int temp = 0;
        for (int i = 0; i < myObjects.size(); i++) {
            int obj = myObjects.elementAt(i).getNumber();
            temp = Math.max(temp, obj);
        }
        objectsCounter = temp + 1;
    }

    /**
     * Returns the live vector, so a caller that changes it changes which overlays this layer
     * treats as shown on all slices.
     */
    public Vector<ObjectOverlay> getObjectsOnAllSlices() {
        return this.myObjectsOnAllSlices;
    }

    /**
     * Compares by reference, not by equals, so only this very overlay instance matches.
     */
    public boolean isObjectOnAllSlices(ObjectOverlay oo) {
        for (int i = 0; i < myObjectsOnAllSlices.size(); i++) {
            ObjectOverlay curr = myObjectsOnAllSlices.elementAt(i);
            if (oo == curr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turning the flag on is refused with false for related overlays. Otherwise the call adds or
     * removes the overlay only when its membership actually changes, never adds a duplicate, and
     * returns true, including when nothing changed.
     */
    public boolean setObjectOnAllSlices(ObjectOverlay oo, boolean sel) {
        if (sel && oo.getObjectOverlayParams().isRelated())
            return false;

        if (isObjectOnAllSlices(oo) && !sel) {
            clearObjectOnAllSlices(oo);
        } else if (!isObjectOnAllSlices(oo) && sel && !oo.getObjectOverlayParams().isRelated()) {
            myObjectsOnAllSlices.addElement(oo);
        }

        return true;
    }

    /**
     * Removes every reference to the overlay, scanning backwards so removeElementAt does not shift
     * an element that is still to be checked.
     */
    private void clearObjectOnAllSlices(ObjectOverlay oo) {
        for (int i = myObjectsOnAllSlices.size() - 1; i >= 0; i--) {
            ObjectOverlay curr = myObjectsOnAllSlices.elementAt(i);
            if (oo == curr) {
                myObjectsOnAllSlices.removeElementAt(i);
            }
        }
    }

    // ------------------------------------------------------------
    // METHODS: read from headers
    // ------------------------------------------------------------
    /**
     * Tells each image to read their curves from the header. Returns true if at least one image has curves.
     */
    public boolean initCurves(final ImageSliceViewer myImageWindow) {
        // Needs a layer list and a study, otherwise returns false without changes. It turns the
        // layer into a CURVE layer with status 2 and a fixed name, clears its objects, then asks
        // each image to read its curves, returning true if at least one image has any.
        if (this.getStudyLayerList() == null) {
            return false;
        }
        dicomStudy ds = this.getStudyLayerList().getDicomStudy();
        if (ds == null) {
            return false;
        }

        this.setType(LayerType.CURVE);
        this.setStatus(2);
        this.setName("Original DICOM Curves");

        boolean curves = false;

        try {

            if (myImageWindow != null) {
                // The info line and the progress bar are only touched when a viewer is given; the
                // finally block resets both, even if reading throws.
                myImageWindow.setInfoLine(Language.translate("Initialising curves"), 2);
            }

            removeAllObjects();

            boolean basicInfo = false;

            Vector images = ds.getImages();

            for (int i = 0; i < images.size(); i++) {
                if (myImageWindow != null) {
                    // Progress is i out of the image count as a percentage, for example image 5 of
                    // 20 gives 25.
                    myImageWindow.setProgressState((int) (100 * ((float) i / images.size())), 2);
                }

                dicomImage di = (dicomImage) images.elementAt(i);

                // extractInfoFromHeader is called for each image until one image's header supplies
                // the private layer comments; after that no further header info is read.
                if (!basicInfo) {
                    this.extractInfoFromHeader(di.getDicomHeader());
                    if (initPrivateStudyLayerCommentsFromHeader(di.getDicomHeader())) {
                        basicInfo = true;
                    }
                }

                if (di.getImageLayers().initCurves(this)) {
                    curves = true;
                }
            }

        } finally {
            if (myImageWindow != null) {
                myImageWindow.setInfoLine("");
                myImageWindow.setProgressState(0, 2);
            }
        }

        if (curves && myImageWindow != null) {
            // Volume curves are only set up when some image had curves and a viewer is available.
            System.out.println("StudyLayerObjects: initialization of volume curves...");
            // ---- initialises visibility table...
            // ---- reads the previously created CurveVolume from the header
            myImageWindow.initVolumeCurves(this.getName());
            System.out.println("StudyLayerObjects: volume curves initialized");

            // ---- init volume curves for propagation
            List<ImageSliceViewer> viewersForPropagation = myImageWindow.getViewersForPropagation(false, true);
            // Each propagation viewer is initialised with a null name, while the main viewer gets
            // this layer's name.
            for (ImageSliceViewer window : viewersForPropagation) {
                window.initVolumeCurves(null);
            }
        }

        return curves;
    }

    /**
     * Removes curves from header... This does not concern any specific ImageLayerObjects, but a complete StudyLayer of
     * type CURVE, so it needs a dicomStudy reference.
     */
    public static void removeCurvesFromHeader(dicomStudy ds) {
        // Static because it works on a whole study, not on one layer; for each image it strips the
        // repeating-group elements of the group computed from the given tag, and a null study does
        // nothing.
        if (ds == null) {
            return;
        }

        for (int i = 0; i < ds.data.size(); i++) {
            dicomImage di = ds.data.get(i);
            di.getDicomHeader().removeAllRepeatingGroupTLVs(dicomTLV.getTagGroup(1342189568));
        }
    }

    // saves the curve data in the DICOM header and write to DICOM file
    public void saveAsDicomLayer(SaveStudyLayerInformation ssli) {
        // For each slice: when saving as CURVE, the image's existing repeating group is removed
        // and rewritten from its ImageLayerObjects; the private layer comments are then written to
        // every image header whatever the save type. The study is saved afterwards to
        // destinationDirectory/destinationFileName.
        dicomStudy ds = this.getStudyLayerList().getDicomStudy();
        if (ds == null) {
            return;
        }

        try {
            if (ssli.displayImageWindow != null) {
                ssli.displayImageWindow.setInfoLine(Language.translate("Exporting in DICOM"), 2);
            }

            // ---- for each ImageLayerObjects, remove the existing repeating
            // ---- groups then add the curves as repeating groups of this image
            for (int i = 0; i < ds.getNbSlices(); i++) {
                if (ssli.displayImageWindow != null) {
                    ssli.displayImageWindow.setProgressState((int) (100 * ((float) i / ds.getNbSlices())), 2);
                }

                dicomImage di = ds.data.get(i);
                ImageLayer il = di.getImageLayers().getImageLayer(this);

                if (ssli.layerSaveType == LayerType.CURVE) {
                    di.getDicomHeader().removeAllRepeatingGroupTLVs(dicomTLV.getTagGroup(1342189568));
                    if (il instanceof ImageLayerObjects) {
                        ((ImageLayerObjects) il).saveToHeaderAsCurves();
                    }
                }

                savePrivateStudyLayerCommentsToHeader(di.getDicomHeader());

            }

            new DicomStudySaver(ds, ds.getData(), new File(ssli.destinationDirectory, ssli.destinationFileName), true,
                    null, null).save();
        } catch (Throwable e) {
            // Any failure, including errors, is caught here: it is shown as a dialog only in
            // interactive use and always logged, and the caller gets no signal.
            if (thisLorratecApplication.isUserInteractive()) {
                LorratecDialog.errorDialog(Language.translate("Save"), thisLorratecApplication.getReferenceFrame());
            }
            LOGGER.error(e.getMessage(), e);
        } finally {
            if (ssli.displayImageWindow != null) {
                ssli.displayImageWindow.setInfoLine("");
                ssli.displayImageWindow.setProgressState(0, 2);
            }
        }
    }

    /**
     * Writes the curves into the in-memory image headers and then calls createDicomNumbersAndUids
     * with the existing study UID; unlike saveAsDicomLayer, it does not remove old groups first
     * and writes no file. Failures are only logged.
     */
    protected void saveAsCurvesInImages(ImageSliceViewer isv) {
        dicomStudy ds = this.getStudyLayerList().getDicomStudy();
        if (ds == null) {
            return;
        }

        try {
            if (isv != null) {
                isv.setInfoLine(Language.translate("Exporting in DICOM"), 2);
            }

            for (int i = 0; i < ds.getNbSlices(); i++) {
                if (isv != null) {
                    isv.setProgressState((int) (100 * ((float) i / ds.getNbSlices())), 2);
                }

                dicomImage di = ds.data.get(i);
                ImageLayer il = di.getImageLayers().getImageLayer(this);

                if (il instanceof ImageLayerObjects) {
                    ((ImageLayerObjects) il).saveToHeaderAsCurves();
                }

            }
            ds.createDicomNumbersAndUids(ds.getStudyInstanceUID());
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            if (isv != null) {
                isv.setInfoLine("");
                isv.setProgressState(0, 2);
            }
        }
    }

    // ------------------------------------------------------------
    // METHODS: read from headers
    // ------------------------------------------------------------
    /**
     * Initializes the state StudyLayer from the header of an RTStruct file.
     */
    void initStruct(ImageSliceViewer isv) {
        // RT Struct headers are read by the same full routine as the other ROI layers.
        this.initStructComplete(isv);
    }

    /**
     * Sets status 2 and a type derived from the header's modality; with no header nothing else
     * happens. The notes are loaded and must be document type 6, which the error message below
     * calls a key object; any other type is logged and the method returns with the objects already
     * cleared.
     */
    public void initKeyObjectNotes(final ImageSliceViewer isv) {
        this.setStatus(2);

        dicomHeader dh = this.getDicomHeader();
        dicomFileManager dfm = new dicomFileManager(dh);
        String modality = dfm.getModality();
        this.setType(StudyLayer.getTypeFromModality(modality));

        if (dh != null) {
            this.removeAllObjects(); // cleanir si on relit

            // -- create the observations
            KeyObjectNotes keyObjectNotes = new KeyObjectNotes();
            keyObjectNotes.loadFromHeader(dh);
            if (keyObjectNotes.getDocumentType() != 6) {
                LOGGER.error("StudyLayerObjects.initKeyObjectNotes: structured report is not a key object :"
                        + keyObjectNotes.getDocumentTypeName());
                return;
            }

            extractInfoFromHeader(dh);
            this.setName(keyObjectNotes.getDocumentTypeName());
            this.setDescription(keyObjectNotes.getKeyObjectDescription());

            final List<DSRImageReferenceValue> imageReferenceValues = keyObjectNotes.getImageReferenceValues();

            // The viewer is dereferenced without a null check, so callers must pass one.
            List<dicomImage> dicomImages = isv.getDicomImages();
            for (final dicomImage image : dicomImages) {
                final dicomHeader imageHeader = image.getDicomHeader();
                // Each image's UID string, read from its own header, is compared with the SOP
                // instance UIDs referenced by the notes; the notes object is attached to every
                // image with at least one match.
                final String imageSopInstanceUid = imageHeader.getTLVString(524312);

                if (VectorUtilities.atLeastOne(imageReferenceValues, new Condition<DSRImageReferenceValue>() {
                    @Override
                    public boolean test(DSRImageReferenceValue value) {

                        if (value.getSOPInstanceUID().equals(imageSopInstanceUid)) {
                            DSRImageFrameList frameList = value.getFrameList();
                            // For an image that came from a multi-frame file and a non-empty frame
                            // list, the frame list value must also equal the image's multi-frame
                            // index as a string, for example "3"; otherwise a UID match alone is
                            // enough.
                            if (frameList != null && !frameList.isEmpty() && imageHeader.isMultiFrameOrigin()) {
                                return frameList.getValue().equals("" + imageHeader.getIndexInMultiFrame());
                            } else
                                return true;
                        } else
                            return false;

                    }
                }))
                    image.setKeyObjectNotes(keyObjectNotes);
            }
        }
    }

    /**
     * Initializes the state StudyLayer from the header of an RT Dose file holding a ROI collection.
     */
    void initDose(ImageSliceViewer isv) {
        // Prints the value of one header element as a diagnostic, then reads the header like a
        // struct layer.
        System.out.println("StudyLayerObjects.initDose: first time RT Dose as RT Struct: please report data:");
        System.out.println("    " + this.getDicomHeader().getTLV(524312).getString());
        this.initStructComplete(isv);
    }

    /**
     * Read the whole layer.
     * @param myImageWindow An ImageWindow; if not null, progress indicators will be updated.
     */
    public void initStructComplete(ImageSliceViewer myImageWindow) {
        // Order matters: status and type, then with a header: clear the objects, read the info,
        // name and private comments, create the objects, attach their contours, add observations.
        // Each of the two empty checks shows a warning, removes this layer from its list and
        // returns; the finally block still resets the progress display on those returns.
        this.setStatus(2);

        try {
            if (myImageWindow != null) {
                myImageWindow.setInfoLine(Language.translate("Initialising ROI"), 2);
            }

            dicomHeader dh = this.getDicomHeader();
            dicomFileManager dfm = new dicomFileManager(dh);
            String modality = dfm.getModality();
            this.setType(StudyLayer.getTypeFromModality(modality));

            if (dh != null) {
                this.removeAllObjects(); // cleanir si on relit
                this.extractInfoFromHeader(dh);

                this.setName((String) dh.getTlvValue(805699586));

                this.initPrivateStudyLayerCommentsFromHeader(this.getDicomHeader());

                // ---- create the objects
                this.createStructObjectsFromHeader();
                // No objects after creation means the header described no ROI, so the contour and
                // observation steps never run.
                if (myObjects.isEmpty()) {
                    LorratecDialog.dialog(
                            Language.translate("Empty ROI layer"),
                            StringUtilities.formatMessage(Language.translate(" \"{0}\" contains no ROI."),
                                    new Object[] { this.getExtendedOrigin() }), Language.translate("OK"), null,
                            myImageWindow, LorratecDialog.ICON_WARNING);

                    this.getStudyLayerList().removeLayer(this);
                    return;
                }

                // ---- append them the contour slices
                this.initStructObjectsFromHeader(myImageWindow);
                // Objects exist, but none got any contour on these images; the message says they
                // probably reference images from another series.
                if (this.isEmpty()) {
                    LorratecDialog.dialog(
                            Language.translate("Empty ROI layer"),
                            String.format(Language.translate("The contours from \"%s\" can not be initialised on the images.\n"
                                    + Language.translate("The contours probably reference images from another CT/MR")), this
                                    .getExtendedOrigin()), Language.translate("OK"), null, myImageWindow,
                            LorratecDialog.ICON_WARNING);

                    this.getStudyLayerList().removeLayer(this);
                    return;
                }

                // ---- set the observations
                this.addStructObjectObservationsFromHeader();
            }

        } finally {
            if (myImageWindow != null) {
                myImageWindow.setInfoLine("");
                myImageWindow.setProgressState(0, 2);
            }
        }
    }

    /**
     * Create the objects for ROI creation information
     */
    private void createStructObjectsFromHeader() {
        // ---- create the object
        dicomTLV t = this.getDicomHeader().findATLV(805699616);
        // Creates one volumic object for each item of the ROI sequence, in header order, each
        // taking the next counter number and palette colour before reading its item. Later steps
        // find these objects by number through getMultiSliceObject(int).
        if (t == null || t.getRelatedTLV() == null) {
            return;
        }

        Vector<Vector<dicomTLV>> tempRel = t.getRelatedTLV();
        for (Vector<dicomTLV> aTempRel : tempRel) {
            // Each created object is also appended to the helper list structObjectsFromHeader.
            MultiSliceObject msobj = this.createObject(true);

            this.structObjectsFromHeader.add(msobj);

            msobj.initStructFromHeader(aTempRel);
        }
    }

    /**
     * Initilizes ("re-read") the ObjectContourOverlays of each MultiSliceObject.
     */

    private void initStructObjectsFromHeader(ImageSliceViewer isv) {
        // ---- read the ROI contour sequence
        dicomTLV t = this.getDicomHeader().findATLV(805699641);
        // For each item of the ROI contour sequence, the number read by the inner lookup selects
        // the object that reads the contours. Items lacking that element, or naming a number no
        // object has, are skipped; the miss is only logged by getMultiSliceObject.
        if (t == null || t.getRelatedTLV() == null) {
            return;
        }

        Vector<Vector<dicomTLV>> tempRel = t.getRelatedTLV();
        for (int i = 0; i < tempRel.size(); i++) {
            if (isv != null) {
                // Progress is the item index over the item count, for example 3 of 12 gives 25.
                isv.setProgressState((int) (100 * ((float) i / tempRel.size())), 2);
            }

            dicomTLV tlv = dicomTLV.findATLVInSequenceItem(805699716, tempRel.get(i));
            if (tlv == null) {
                continue;
            }

            MultiSliceObject msobj = this.getMultiSliceObject(tlv.getInt());
            if (msobj == null) {
                continue;
            }

            msobj.initStructObjectsFromHeader(tempRel.get(i));
        }
    }

    /**
     * Adds the ROI observations read from the header to the objects.
     */
    private void addStructObjectObservationsFromHeader() {
        // Matches each observation item to an object by the same number lookup as the contour
        // items and skips items that do not match.
        dicomTLV t = this.getDicomHeader().findATLV(805699712);
        if (t == null || t.getRelatedTLV() == null) {
            return;
        }

        Vector<Vector<dicomTLV>> tempRel = t.getRelatedTLV();
        for (Vector<dicomTLV> aTempRel : tempRel) {
            dicomTLV tlv = dicomTLV.findATLVInSequenceItem(805699716, aTempRel);
            if (tlv == null) {
                continue;
            }

            MultiSliceObject msobj = this.getMultiSliceObject(tlv.getInt());
            if (msobj == null) {
                continue;
            }

            msobj.addStructObservationsFromHeader(aTempRel);
        }
    }

    // ------------------------------------------------------------
    // METHODS: save as ROI RTStruct
    // ------------------------------------------------------------

    // saves the struct data in the DICOM header and write to DICOM file
    private void buildStructTLVs(dicomHeader imageHeader, dicomHeader structHeader, SaveStudyLayerInformation ssli) {
        // Builds the body of a new struct header. The instance elements come first, seeded with
        // one value from the image header; two values are then read back from structHeader itself
        // and copied into two other elements, so they take whatever the earlier calls put there.
        // The reference, ROI, contour and observation sequences follow.
        dicomTLV t = null;

        // ---- instance creation information; does not depend on individual
        // ---- contours
        structHeader.addNewInstanceTlvs((String) imageHeader.getTlvValue(2097165), null, 1);
        String modality = ssli.layerSaveType.getModality();
        // The modality element is written only when the chosen save type defines a modality.
        if (modality != null) {
            structHeader.addTextTLV(524384, modality);
        }
        structHeader.addTextTLV(805699586, this.getName());
        structHeader.addTextTLV(805699588, this.getName());
        structHeader.addTextTLV(524416, this.getInstitution());

        structHeader.addTextTLV(805699592, structHeader.getTLV(524306).getString());
        structHeader.addTextTLV(805699593, structHeader.getTLV(524307).getString());

        // ---- referenced image sequence TLV is independent of any objects
        t = this.buildStructRefFrameOfRefSequenceTLV(imageHeader);
        structHeader.addATLV(t);

        // ---- add the ROI TLVs
        // ---- the StructureSetROISequence
        t = this.buildStructROISequenceTLV(imageHeader);
        structHeader.addATLV(t);

        // ---- the ROIContourSequence
        t = this.buildStructROIContourSequenceTLV(ssli);
        structHeader.addATLV(t);

        // ---- the RTROIObservationsSequence
        this.addStructObjectObservationsFromHeader();
        // The observations sequence is built from the objects in the model, whatever the header
        // read above contained.
        t = this.buildStructROIObservationsSequenceTLV();
        structHeader.addATLV(t);

        // ---- Add the SOP Class UID for ROIs
        structHeader.addUidTLV(524310, "1.2.840.10008.5.1.4.1.1.481.3");
    }

    /**
     * Creates one ROI item per object, in model order, each built by the object from the image
     * header.
     */
    private dicomTLV buildStructROISequenceTLV(dicomHeader imageHeader) {
        // --- RoiSequence
        dicomTLV res = new dicomTLV(805699616, new byte[] {});
        res.relatedTLV = new Vector<Vector<dicomTLV>>();

        for (int i = 0; i < myObjects.size(); i++) {
            MultiSliceObject msobj = myObjects.elementAt(i);
            Vector<dicomTLV> elem = msobj.buildStructROIItem(imageHeader);
            res.relatedTLV.add(elem);
        }

        return res;
    }

    /**
     * Creates one contour item per object in model order; progress is the index over the count,
     * for example object 3 of 4 gives 75.
     */
    private dicomTLV buildStructROIContourSequenceTLV(SaveStudyLayerInformation ssli) {
        // --- ROIContourSequence
        dicomTLV res = new dicomTLV(805699641, new byte[] {});
        res.relatedTLV = new Vector<Vector<dicomTLV>>();

        for (int i = 0; i < myObjects.size(); i++) {
            if (ssli.displayImageWindow != null) {
                ssli.displayImageWindow.setProgressState((int) (100.0f * ((float) i / (float) myObjects.size())), 2);
            }

            MultiSliceObject msobj = myObjects.elementAt(i);
            Vector<dicomTLV> elem = msobj.buildStructROIContourItem();
            res.relatedTLV.add(elem);
        }

        return res;
    }

    /**
     * Observation items are numbered by list position starting at 1, not by object number: the
     * first object gets 1 even if its number is 2.
     */
    private dicomTLV buildStructROIObservationsSequenceTLV() {
        // --- RTROIObservationsSequence
        dicomTLV res = new dicomTLV(805699712, new byte[] {});
        res.relatedTLV = new Vector<Vector<dicomTLV>>();

        for (int i = 0; i < myObjects.size(); i++) {
            MultiSliceObject msobj = myObjects.elementAt(i);
            Vector<dicomTLV> elem = msobj.buildStructROIObservationsItem(i + 1);
            res.relatedTLV.add(elem);
        }

        return res;
    }

    /**
     * Builds a single item holding the frame of reference value copied from the image header, and
     * inside it one nested item with a fixed class UID string and the image header's study value.
     * That item holds another with the series value and the contour image sequence. Every string
     * element is created with createFromString and then trailWithNull.
     */
    private dicomTLV buildStructRefFrameOfRefSequenceTLV(dicomHeader imageHeader) {
        // --- ReferencedFrameOfReferenceSequence
        dicomTLV res = new dicomTLV(805699600, new byte[] {});
        res.relatedTLV = new Vector<Vector<dicomTLV>>();

        dicomTLV t = null;
        String temp = null;

        // ---- frame of reference UID
        Vector<dicomTLV> elem = new Vector<dicomTLV>();
        temp = imageHeader.getTLV(2097234).getString();
        t = new dicomTLV();
        t.createFromString(2097234, temp);
        t.trailWithNull();
        elem.addElement(t);

        // ---- RT referenced study sequence
        dicomTLV t2 = new dicomTLV(805699602, new byte[] {});
        t2.relatedTLV = new Vector<Vector<dicomTLV>>();
        Vector elem2 = new Vector<dicomTLV>();
        t = new dicomTLV();
        t.createFromString(528720, "1.2.840.10008.3.1.2.3.2");
        t.trailWithNull();
        elem2.addElement(t);
        temp = imageHeader.getTLV(2097165).getString();
        t = new dicomTLV();
        t.createFromString(528725, temp);
        t.trailWithNull();
        elem2.addElement(t);

        // ---- RT referenced series sequence
        dicomTLV t3 = new dicomTLV(805699604, new byte[] {});
        t3.relatedTLV = new Vector<Vector<dicomTLV>>();
        Vector elem3 = new Vector<dicomTLV>();
        temp = imageHeader.getTLV(2097166).getString();
        t = new dicomTLV();
        t.createFromString(2097166, temp);
        t.trailWithNull();
        elem3.addElement(t);

        // ---- contour image sequence
        // ---- with respective slices
        t = this.buildStructContourImageSequenceTLV();
        elem3.addElement(t);

        t3.relatedTLV.add(elem3);
        elem2.addElement(t3);
        t2.relatedTLV.add(elem2);
        elem.addElement(t2);
        res.relatedTLV.add(elem);

        return res;
    }

    /**
     * Adds one item for each image, in study order, whose object layer holds at least one object;
     * the item carries that image's header value and its UID. The cast assumes every image has an
     * ImageLayerObjects for this layer, which the constructor creates.
     */
    private dicomTLV buildStructContourImageSequenceTLV() {
        // ---- contour image sequence
        // ---- with respective slices
        dicomTLV res = new dicomTLV(805699606, new byte[] {});
        res.relatedTLV = new Vector<Vector<dicomTLV>>();

        dicomTLV t = null;
        String temp = null;
        dicomStudy ds = this.getStudyLayerList().getDicomStudy();

        // ---- add all slices holding objects
        for (int i = 0; i < ds.data.size(); i++) {
            dicomImage di = ds.data.get(i);
            if (((ImageLayerObjects) di.getImageLayers().getImageLayer(this)).getNumberOfObjects() > 0) {
                Vector<dicomTLV> elem = new Vector<dicomTLV>();
                // ---- <- 00080016
                temp = di.getDicomHeader().getTLV(524310).getString();
                t = new dicomTLV();
                t.createFromString(528720, temp);
                t.trailWithNull();
                elem.addElement(t);
                String im = di.getUID();
                // ---- <- 00080018
                t = new dicomTLV();
                t.createFromString(528725, im);
                t.trailWithNull();
                elem.addElement(t);

                res.relatedTLV.add(elem);
            }
        }

        return res;
    }

    // ------------------------------------------------------------
    // METHODS: save
    // ------------------------------------------------------------

    // burns the objects into the images and write to DICOM file
    public void saveAsDicomBurn(SaveStudyLayerInformation ssli) {
        // Burns all objects of each slice, not only the visible ones, into the image, renumbers
        // with the existing study UID, then saves the study to the destination file.
        dicomStudy ds = this.getStudyLayerList().getDicomStudy();
        if (ds == null) {
            return;
        }

        try {
            if (ssli.displayImageWindow != null) {
                ssli.displayImageWindow.setInfoLine(Language.translate("Exporting in DICOM"), 2);
            }

            for (int i = 0; i < ds.getNbSlices(); i++) {
                if (ssli.displayImageWindow != null) {
                    ssli.displayImageWindow.setProgressState((int) (100 * ((float) i / ds.getNbSlices())), 2);
                }

                dicomImage di = ds.data.get(i);
                ImageLayer il = di.getImageLayers().getImageLayer(this);

                if (il instanceof ImageLayerObjects) {
                    di.burnObjects(ssli.displayImageWindow, ((ImageLayerObjects) il).getObjects());
                }
            }
            ds.createDicomNumbersAndUids(ds.getStudyInstanceUID());

            new DicomStudySaver(ds, ds.getData(), new File(ssli.destinationDirectory, ssli.destinationFileName), true,
                    null, null).save();
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError gets its own dialog; its catch has to come before the Throwable
            // catch, which handles every other failure with a generic save error dialog.
            if (thisLorratecApplication.isUserInteractive()) {
                LorratecDialog.outOfMemoryDialog(null);
            }
            LOGGER.error(e.getMessage(), e);
        } catch (Throwable e) {
            if (thisLorratecApplication.isUserInteractive()) {
                LorratecDialog.errorDialog(Language.translate("Save"), thisLorratecApplication.getReferenceFrame());
            }
            LOGGER.error(e.getMessage(), e);
        } finally {
            if (ssli.displayImageWindow != null) {
                ssli.displayImageWindow.setInfoLine("");
                ssli.displayImageWindow.setProgressState(0, 2);
            }
        }
    }

    /**
     * Burns only the visible objects of each slice and renumbers, but writes no file; failures are
     * only logged.
     */
    protected void burnInImages(ImageSliceViewer isv) {
        dicomStudy ds = this.getStudyLayerList().getDicomStudy();
        if (ds == null) {
            return;
        }

        try {
            if (isv != null) {
                isv.setInfoLine(Language.translate("Exporting in DICOM"), 2);
            }

            // ---- for each ImageLayerObjects, burn the visible objects into the image
            for (int i = 0; i < ds.getNbSlices(); i++) {
                if (isv != null) {
                    isv.setProgressState((int) (100 * ((float) i / ds.getNbSlices())), 2);
                }

                dicomImage di = ds.data.get(i);
                ImageLayer il = di.getImageLayers().getImageLayer(this);

                if (il instanceof ImageLayerObjects) {
                    di.burnObjects(isv, ((ImageLayerObjects) il).getVisibleObjects());
                }
            }
            ds.createDicomNumbersAndUids(ds.getStudyInstanceUID());
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            if (isv != null) {
                isv.setInfoLine("");
                isv.setProgressState(0, 2);
            }
        }
    }

    // saves the struct data in the DICOM header and write to DICOM file
    public boolean saveAsDicomStruct(SaveStudyLayerInformation ssli) {
        // Saving as RTSTRUCT without Capabilities.isRT() returns false before any file is created.
        if (ssli.layerSaveType == LayerType.RTSTRUCT && !Capabilities.isRT()) {
            return false;
        }

        File out = null;
        FileOutputStream fos = null;

        try {
            if (ssli.displayImageWindow != null) {
                ssli.displayImageWindow.setInfoLine(Language.translate("Exporting in DICOM"), 2);
            }

            // The name gets ".dcm" appended. The stream is opened before the header is built, so a
            // failure afterwards lands in the catch block, which closes the stream and deletes the
            // file.
            out = new File(ssli.destinationDirectory, ssli.destinationFileName + ".dcm");
            fos = new FileOutputStream(out);

            // ---- if not provided, read the (first image's) header information
            if (ssli.generalInfoHeader == null) {
                dicomStudy ds = this.getStudyLayerList().getDicomStudy();
                // The first image's header is used by default and stored into ssli, so the
                // caller's object keeps it after the call.
                ssli.generalInfoHeader = ds.data.get(0).getDicomHeader();
            }

            dicomHeader structHeader = null;
            // The header is rebuilt when ssli forces it, when the status is not 2, or when the
            // layer has no header; otherwise the existing layer header is reused as it is.
            boolean stop = false;

            // ---- header already read ?

            if (ssli.forceRecreateHeader || this.getStatus() != 2 || this.getDicomHeader() == null) {

                // ---- cancel potential imageProcessing in the image viewer
                ImageSliceViewer isv = ssli.displayImageWindow;
                if (isv != null) {
                    for (MouseToolsManager.ToolSides side : MouseToolsManager.ToolSides.values()) {
                        // Cancels the tool on every mouse side of the viewer before the header is
                        // built.
                        isv.getMouseToolsManager().getTool(side).getTool().cancel(isv);
                    }
                }

                if (!stop) {
                    // ---- init header ;

                    structHeader = new dicomHeader();

                    // ---- From CT if possible
                    structHeader.transferTextTLV(ssli.generalInfoHeader, 1048592);
                    // The values transferred from the general info header come first, then the
                    // physician and description of this layer, then the generated sequences and
                    // the private comments.
                    structHeader.transferTextTLV(ssli.generalInfoHeader, 1048608);
                    structHeader.transferTextTLV(ssli.generalInfoHeader, 1048624);
                    structHeader.transferTextTLV(ssli.generalInfoHeader, 1048640);

                    structHeader.transferTextTLV(ssli.generalInfoHeader, 2097165);
                    structHeader.transferTextTLV(ssli.generalInfoHeader, 524320);
                    structHeader.transferTextTLV(ssli.generalInfoHeader, 524336);

                    structHeader.addTextTLV(524432, this.getPhysician());
                    structHeader.transferTextTLV(ssli.generalInfoHeader, 2097168);
                    structHeader.transferTextTLV(ssli.generalInfoHeader, 524368);

                    structHeader.addTextTLV(528432, this.getDescription());

                    this.buildStructTLVs(ssli.generalInfoHeader, structHeader, ssli);

                    this.savePrivateStudyLayerCommentsToHeader(structHeader);
                }
            } else {
                // The reused header is the one getDicomHeader returns, and the pruning below edits
                // it in place.
                structHeader = this.getDicomHeader();
            }

            // check for referencing problems
            if (!stop) {
                // When adjustDicomHeaderForTPS finds no ROI left it returns false, and the branch
                // below closes the stream and deletes the file instead of writing it.
                stop = !adjustDicomHeaderForTPS(structHeader, ssli.generalInfoHeader, ssli.displayImageWindow);
            }

            if (!stop) {
                // ---- write the file
                structHeader.writeToDicomFile(fos, 1, 0, true);
                structHeader.writeToDicomFile(fos, 1, 0, false);
                fos.close();
                fos = null;
            } else {
                fos.close();
                fos = null;
                out.delete();
            }

        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
            // A failure can happen before the stream is opened; exceptions from close are ignored,
            // the file is deleted, and the method returns false.
            try {
                fos.close();
            } catch (Exception e1) {
                // nothing
            }
            fos = null;
            out.delete();
            // Failure returns false, as does an unavailable RT export.
            return false;
        } finally {
            if (ssli.displayImageWindow != null) {
                ssli.displayImageWindow.setInfoLine("");
                ssli.displayImageWindow.setProgressState(0, 2);
            }
        }
        return true;
    }

    /**
     * remove ROIs with no contours and warn if still empty
     */
    private static boolean adjustDicomHeaderForTPS(dicomHeader struct, dicomHeader imageHeader,
            ImageSliceViewer isv) {
        // Strips ROIs that have no contours, then contours that reference no image. If the ROI
        // sequence is then empty, it warns and returns false. Otherwise the references are rebuilt
        // from the images the remaining contours use, and three values are copied from the image
        // header.
        String names = checkForEmptyVolumes(struct);
        // The collected names are only used to decide whether removal is needed; they are never
        // shown.
        if (!names.isEmpty()) {
            removeEmptyVolumes(struct);
        }

        removeContoursWithNoImage(struct);

        if (!checkForVolumes(struct)) {
            LorratecDialog.dialog(Language.translate("No ROI"),
                    Language.translate("There are no ROI to export."), Language.translate("Cancel"), null,
                    isv, LorratecDialog.ICON_ERROR);
            return false;
        }

        resetStructReferences(struct, imageHeader);
        // ---- carry patient name, id and sex from the image header
        struct.transferTextTLV(imageHeader, 1048592);
        struct.transferTextTLV(imageHeader, 1048608);
        struct.transferTextTLV(imageHeader, 1048640);
        return true;
    }

    private static void removeContoursWithNoImage(dicomHeader struct) {
        // For each item of the ROI contour sequence, removes from its inner contour list every
        // contour lacking the image-reference element, scanning backwards; items with no contour
        // list are skipped. The contour sequence element must exist, since its result is used
        // without a check.
        dicomTLV t = struct.getTLV(805699641);
        Vector<Vector<dicomTLV>> related = t.getRelatedTLV();
        if (related != null) {
            for (Vector volume : related) {
                dicomTLV contoursTLV = dicomTLV.findATLVInSequenceItem(805699648, volume);
                if (contoursTLV == null) {
                    continue;
                }

                // --- look if there are images in the contour
                Vector<Vector<dicomTLV>> contours = contoursTLV.getRelatedTLV();
                if (contours == null) {
                    continue;
                }

                for (int k = contours.size() - 1; k >= 0; k--) {
                    Vector contour = contours.get(k);

                    dicomTLV imagesTLV = dicomTLV.findATLVInSequenceItem(805699606, contour);
                    if (imagesTLV == null) {
                        contours.remove(contour);
                    }
                }
            }
        }
    }

    private static String checkForEmptyVolumes(dicomHeader struct) {
        // For each contour-sequence item with no contour list, finds the ROI-sequence items with
        // the same number and appends a newline, four spaces and the item's description. Items are
        // visited from the end, so two empty ROIs described "A" then "B" give "\n    B\n    A";
        // with none, the result is "".
        String names = "";

        dicomTLV t1 = struct.getTLV(805699641);
        Vector<Vector<dicomTLV>> volumes1 = t1.getRelatedTLV();
        if (volumes1 != null) {
            dicomTLV t2 = struct.getTLV(805699616);
            Vector<Vector<dicomTLV>> volumes2 = t2.getRelatedTLV();
            for (int i = volumes1.size() - 1; i >= 0; i--) {
                Vector currVol = volumes1.get(i);
                dicomTLV contoursTLV = dicomTLV.findATLVInSequenceItem(805699648, currVol);
                if (contoursTLV == null) {
                    int currVolNumber = dicomTLV.findATLVInSequenceItem(805699716, currVol).getInt();
                    // ---- find the matching ROI in volumes2
                    if (volumes2 != null) {
                        for (int j = volumes2.size() - 1; j >= 0; j--) {
                            Vector volume = volumes2.get(j);
                            int hisNumber = dicomTLV.findATLVInSequenceItem(805699618, volume).getInt();
                            if (hisNumber == currVolNumber) {
                                // ---- we add the roi description to names
                                names += "\n    "
                                        + dicomTLV.findATLVInSequenceItem(805699622, volume).getString();
                            }
                        }
                    }
                }
            }
        }

        return names;
    }

    private static void removeEmptyVolumes(dicomHeader struct) {
        // --- the ROIs without contours are removed from the ROI contour,
        // --- ROI and RT ROI observations sequences
        dicomTLV t1 = struct.getTLV(805699641);
        Vector<Vector<dicomTLV>> volumes1 = t1.getRelatedTLV();
        if (volumes1 != null) {
            // Goes backwards over the contour-sequence items; each one without contours is
            // removed, together with the first ROI item and the first observation item with the
            // same number found from the end. The break keeps this to one of each even when
            // numbers repeat, so the three sequences lose the same ROIs.
            for (int i = volumes1.size() - 1; i >= 0; i--) {
                dicomTLV t2 = struct.getTLV(805699616);
                Vector<Vector<dicomTLV>> volumes2 = t2.getRelatedTLV();
                Vector currVol = volumes1.get(i);
                dicomTLV contoursTLV = dicomTLV.findATLVInSequenceItem(805699648, currVol);
                if (contoursTLV == null) {
                    int currVolNumber = dicomTLV.findATLVInSequenceItem(805699716, currVol).getInt();
                    // ---- we remove the volume from volumes1, to keep both
                    // arrays consistent
                    volumes1.remove(currVol);
                    if (volumes2 != null) {
                        for (int j = volumes2.size() - 1; j >= 0; j--) {
                            Vector volume = volumes2.get(j);
                            int hisNumber = dicomTLV.findATLVInSequenceItem(805699618, volume).getInt();
                            if (hisNumber == currVolNumber) {
                                volumes2.remove(volume);
                                break; // ---- we remove a single one!!
                            }
                        }
                    }

                    // --- RTROIObservationsSequence
                    dicomTLV t3 = struct.getTLV(805699712);
                    Vector<Vector<dicomTLV>> volumes3 = t3.getRelatedTLV();
                    if (volumes3 != null) {
                        for (int j = volumes3.size() - 1; j >= 0; j--) {
                            Vector volume = volumes3.get(j);
                            int hisNumber = dicomTLV.findATLVInSequenceItem(805699716, volume).getInt();
                            if (hisNumber == currVolNumber) {
                                volumes3.remove(volume);
                                break; // ---- we remove a single one!!
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when the ROI sequence has at least one item left after pruning.
     */
    private static boolean checkForVolumes(dicomHeader struct) {
        dicomTLV t = struct.getTLV(805699616);
        List volumes = t.getRelatedTLV();
        return volumes != null && !volumes.isEmpty();
    }

    private static void resetStructReferences(dicomHeader struct, dicomHeader imageHeader) {
        // Rebuilds the frame of reference nesting like buildStructRefFrameOfRefSequenceTLV, but
        // lists the images the contours in the struct header actually reference rather than the
        // layer's images, and adds the result to struct with addATLV.
        dicomTLV res = new dicomTLV(805699600, new byte[] {});
        res.relatedTLV = new Vector<Vector<dicomTLV>>();

        dicomTLV t = null;
        String temp = null;

        // ---- frame of reference UID
        Vector<dicomTLV> elem = new Vector<dicomTLV>();
        temp = imageHeader.getTLV(2097234).getString();
        t = new dicomTLV();
        t.createFromString(2097234, temp);
        t.trailWithNull();
        elem.addElement(t);

        // ---- RT referenced study sequence
        dicomTLV t2 = new dicomTLV(805699602, new byte[] {});
        t2.relatedTLV = new Vector<Vector<dicomTLV>>();
        Vector<dicomTLV> elem2 = new Vector<dicomTLV>();
        t = new dicomTLV();
        t.createFromString(528720, "1.2.840.10008.3.1.2.3.2");
        t.trailWithNull();
        elem2.addElement(t);

        temp = imageHeader.getTLV(2097165).getString();
        t = new dicomTLV();
        t.createFromString(528725, temp);
        t.trailWithNull();
        elem2.addElement(t);

        // ---- RT referenced series sequence
        dicomTLV t3 = new dicomTLV(805699604, new byte[] {});
        t3.relatedTLV = new Vector<Vector<dicomTLV>>();
        Vector<dicomTLV> elem3 = new Vector<dicomTLV>();
        temp = imageHeader.getTLV(2097166).getString();
        t = new dicomTLV();
        t.createFromString(2097166, temp);
        t.trailWithNull();
        elem3.addElement(t);

        // ---- contour image sequence
        // ---- with respective slices
        dicomTLV t4 = new dicomTLV(805699606, new byte[] {});
        t4.relatedTLV = new Vector<Vector<dicomTLV>>();
        // The two vectors are parallel: the class at index i belongs to the UID at index i.
        Vector<String>[] refs = getReferencedImages(struct);
        Vector<String> refcl = refs[0];
        Vector<String> refim = refs[1];
        for (int i = 0; i < refim.size(); i++) {
            Vector<dicomTLV> refelem = new Vector<dicomTLV>();
            // ---- <- 00080016
            t = new dicomTLV();
            t.createFromString(528720, refcl.elementAt(i));
            t.trailWithNull();
            refelem.addElement(t);
            // ---- <- 00080018
            t = new dicomTLV();
            t.createFromString(528725, refim.elementAt(i));
            t.trailWithNull();
            refelem.addElement(t);
            t4.relatedTLV.add(refelem);
        }

        elem3.addElement(t4);
        t3.relatedTLV.add(elem3);
        elem2.addElement(t3);
        t2.relatedTLV.add(elem2);
        elem.addElement(t2);
        res.relatedTLV.add(elem);

        struct.addATLV(res);
    }

    /**
     * Gathers distinct referenced image UIDs, each with the class of its first occurrence, by a
     * linear search through the UIDs found so far. Contours are read from the last to the first
     * within each ROI, so contours referencing u1, u2 and u3 in that order give [u3, u2, u1].
     */
    private static Vector<String>[] getReferencedImages(dicomHeader struct) {
        Vector<String> classes = new Vector<String>();
        Vector<String> uids = new Vector<String>();
        dicomTLV t = struct.getTLV(805699641);
        Vector<Vector<dicomTLV>> related = t.getRelatedTLV();
        if (related != null) {
            for (Vector volume : related) {
                dicomTLV contoursTLV = dicomTLV.findATLVInSequenceItem(805699648, volume);
                if (contoursTLV == null) {
                    continue;
                }

                // --- look if there are images in the contour
                Vector<Vector<dicomTLV>> contours = contoursTLV.getRelatedTLV();
                if (contours == null) {
                    continue;
                }

                for (int k = contours.size() - 1; k >= 0; k--) {
                    Vector contour = contours.get(k);

                    dicomTLV imagesTLV = dicomTLV.findATLVInSequenceItem(805699606, contour);
                    if (imagesTLV == null) {
                        continue;
                    }

                    Vector<Vector<dicomTLV>> images = imagesTLV.getRelatedTLV();
                    if (images == null) {
                        continue;
                    }

                    for (Vector image : images) {
                        String imageType = dicomTLV.findATLVInSequenceItem(528720, image).getString();
                        String imageUid = dicomTLV.findATLVInSequenceItem(528725, image).getString();
                        // check if uid is already in uids
                        boolean exists = false;
                        for (int m = 0; m < uids.size(); m++) {
                            if (uids.elementAt(m).equals(imageUid)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            classes.addElement(imageType);
                            uids.addElement(imageUid);
                        }
                    }
                }
            }
        }
        // The generic array is created unchecked: index 0 holds the classes and index 1 the UIDs.
        Vector<String>[] res = new Vector[2];
        res[0] = classes;
        res[1] = uids;
        return res;
    }

    // ------------------------------------------------------------
    // METHODS
    // ------------------------------------------------------------
    @Override
    protected void saveAsDicom(SaveStudyLayerInformation ssli) {
        // An empty layer, by isEmpty, writes nothing, and the boolean from saveAsDicomStruct is
        // dropped.
        if (!isEmpty()) // only if there is something else to show
        {
            this.saveAsDicomStruct(ssli);
        }
    }

    // ------------------------------------------------------------
    // METHODS: GET/SET
    // ------------------------------------------------------------
    public int getNumberOfObjects() {
        // Counts MultiSliceObjects, including empty ones, unlike isEmpty, which looks at their
        // contents.
        return myObjects.getSize();
    }

    /**
     * returns the studylayer header, if defined, or the header of the first image having an object layer
     */
    @Override
    public dicomHeader getDicomHeader() {
        // Without its own header, the layer lends the header of the first image, in study order,
        // whose layer for it is an ImageLayerObjects, or null when there is none.
        dicomHeader dh = super.getDicomHeader();
        if (dh != null) {
            return dh;
        }

        Vector<ImageLayerObjects> curves = this.getImageLayers();
        if (curves == null || curves.isEmpty()) {
            return null;
        }

        ImageLayerObjects ilp = curves.elementAt(0);
        return ilp.getImageLayerList().getDicomImage().getDicomHeader();
    }

    /**
     * Returns the image layers related to this StudyLayer
     */
    private Vector<ImageLayerObjects> getImageLayers() {
        // Collects in study order the image layers linked to this layer, skipping images whose
        // layer is not an ImageLayerObjects.
        Vector<ImageLayerObjects> curves = new Vector<ImageLayerObjects>();

        dicomStudy ds = this.getStudyLayerList().getDicomStudy();
        for (int i = 0; i < ds.getNbSlices(); i++) {
            dicomImage di = ds.data.get(i);
            ImageLayer ilp = di.getImageLayers().getImageLayer(this);

            if (ilp instanceof ImageLayerObjects) {
                curves.addElement((ImageLayerObjects) ilp);
            }
        }

        return curves;
    }

    /**
     * Toolbar action that starts a new volume on the current objects layer. It creates a volumic
     * object named "Volume n", repaints, selects the left polygon tool and turns on volume
     * drawing, the flag getObjectToAddTo checks before reusing a volumic target.
     */
    public static class VolumeStartAction extends ImageWindowAction {
        public VolumeStartAction(ImageWindow iw) {
            super(iw, "VolumeStart", Language.translate("New volume"), "draw-free_32.png");
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            // The cast assumes the current layer of the OBJECTS category is a StudyLayerObjects.
            StudyLayerObjects sl = (StudyLayerObjects) getImageWindow().getStudyLayers().getCurrentLayer(
                    StudyLayerList.LayerCategory.OBJECTS);
            sl.createObject(true, "Volume");
            getImageWindow().repaintMyDicomStudySlices();
            this.getImageSliceViewer().getMouseToolsManager().setActionSelected("DrawPolyLeft", true);
            DrawingVolumeManager.getDrawingVolumeManager().setDrawingVolume(true);
        }

        @Override
        public boolean isValid() {
            // Valid only when tmr.isTmrHE() holds, then as the parent action decides.
            if (!tmr.isTmrHE()) {
                return false;
            }

            return super.isValid();
        }

        @Override
        public boolean isActionEnabled() {
            // Enabled only for volumic studies, then as the parent action decides.
            if (!getImageWindow().getDicomStudy().isVolumicStudy()) {
                return false;
            }

            return super.isActionEnabled();
        }
    }

    public MultiSliceObject getRefLinesObject() {
        return refLinesObject;
    }

    /**
     * Empties the reference-lines object but keeps the object itself.
     */
    public void removeRefLines() {
        refLinesObject.removeAllObjects();
    }

    /**
     * Exposes the live model, so a Swing list shows additions and removals as they happen.
     */
    public ListModel getModel() {
        return myObjects;
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        this.selectionManager.addListSelectionListener(listener);
    }

    public void removeListSelectionListener(ListSelectionListener listSelectionListener) {
        this.selectionManager.removeListSelectionListener(listSelectionListener);
    }

    public DefaultListModel getMyObjects() {
        return myObjects;
    }

    /**
     * Replaces the model without touching the selection manager, the counter or the palette
     * offset; startCounter is not called.
     */
    public void setMyObjects(DefaultListModel myObjects) {
        this.myObjects = myObjects;
    }
}
