/*
 * Builds and keeps up to date a percentage-enhancement curve for each region of interest drawn on
 * an MPR window. For each ROI, it has the viewer produce every image of the window and places one
 * ROI on each image, reusing the ROI itself on the image whose key matches the captured key. It
 * then measures the mean inside each of them. These per-image means, with phase positions computed
 * from the images, feed an EnhancementCurveFrame. Listeners on the ROIs, the slice actors and the
 * viewer recompute the curve when a member is edited, recolored or deleted, or when the displayed
 * slices change; closing the window or frame deletes the copies and notifies the owner.
 */
package lorratec.om.image.activitycurve;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorratec.awt.PreviewDispositionUpdater;
import lorratec.awt.ViewerManager;
import lorratec.om.Viewer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.activitycurve.exceptions.EnhancementCurveException;
import lorratec.om.image.activitycurve.phaseposition.EnhancementCurvePhasePositionManager;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.actors.SliceActorList;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.irm.KeySerieGenerator;
import lorratec.om.image.irm.KeySerieGeneratorFactory;
import lorratec.om.image.irm.KeySerieSequencer;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectEvent;
import lorratec.om.image.layer.IBasicROI;
import lorratec.om.image.layer.IComplexROI;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.ROIData;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.om.image.mpr.MprDicomImageProducer;
import telvetro.om.image.mpr.MprImageWindow;

/**
 * Class for scanning ROI and display their enhancementCurve
 */
public class EnhancementCurveDisplayer extends EnhancementCurveTimeCalculation
        implements PreviewDispositionUpdater.WindowFinishListener {
    /**
     * Notified through onCloseEnhancementCurve once the frame has been torn down.
     */
    private final EnhancementCurveOwner owner;
    /**
     * Created with the first curve that has at least two points and reset to null when the frame
     * closes; several paths use it without a null check, so they rely on a curve already being
     * shown.
     */
    private EnhancementCurveFrame mrEnhancementFrame;
    /**
     * ROIs drawn by the user, one curve each; an entry is removed when its ROI is deleted.
     */
    private final List<ComplexObject> originalROIs = new ArrayList<>();
    /**
     * Maps each original ROI to one ROI per image, in the order of dicomImages, so list entry i is
     * measured on image i. The list also holds the original itself at the index of the image it
     * was drawn on, which lets getOriginalComplexObject resolve originals as well as copies.
     */
    private Map<ComplexObject, List<ComplexObject>> rois = new HashMap<>();
    private final dicomStudy study;
    private final MprImageWindow viewer;
    /**
     * Clones of the images the viewer produces, appended asynchronously; a batch counts as
     * complete when its size equals the viewer's image count.
     */
    private List<dicomImage> dicomImages = new ArrayList<>();
    /**
     * Key of the series shown when the last ROI was added; the image whose header generates this
     * key receives the original ROI instead of a copy.
     */
    private KeySerieSequencer currentKey;

    /**
     * Records the ROI and a sequencer built from the viewer's current key values, then starts
     * image generation only for a complete ROI; an incomplete ROI leaves the displayer with no
     * frame and no listeners. The study comes from the viewer manager's current image slice
     * viewer, not from the passed viewer.
     */
    public EnhancementCurveDisplayer(ComplexObject roiObject, MprImageWindow viewer,
                                     EnhancementCurveOwner owner) {
        this.originalROIs.add(roiObject);
        this.viewer = viewer;
        this.study = ViewerManager.getCurrentImageSliceViewer().getDicomStudy();
        this.currentKey = new KeySerieSequencer(viewer.getCurrentKeySerieSequencer().getValues());
        this.owner = owner;

        if (!roiObject.isComplete()) {
            return;
        }

        retrieveAllDicomImages(roiObject);
    }

    /**
     * Adds a further ROI to an existing displayer. Unlike the first ROI, curves with fewer than
     * two points are still pushed to the frame, and the window, viewer and slice listeners are not
     * registered again, so this relies on the registrations made for the first ROI.
     */
    public void addEnhancementCurve(final ComplexObject roiObject) {
        // The image list is rebuilt from the viewer each time a ROI is added. produceData for the
        // new ROI runs once the last expected image has arrived.
        dicomImages.clear();
        this.originalROIs.add(roiObject);
        this.currentKey = new KeySerieSequencer(viewer.getCurrentKeySerieSequencer().getValues());
        viewer.generateDicomImage(new MprDicomImageProducer.IDicomImageListener() {
            @Override
            public void onDicomImageAvailable(dicomImage di, int progress, int maxProgress) {
                dicomImages.add(di.clone());
                // Nothing happens until the last image arrives; if the ROI is still incomplete at
                // that moment, its curve is never produced.
                if (!roiObject.isComplete() || viewer.getAllDicomImages().size() != dicomImages.size()) {
                    return;
                }

                // The original is listened to before its copies exist; produceData then creates
                // them, each registering the same listener.
                roiObject.getEventProducer().addEventListener(roiListener);
                EnhancementCurveData mrad = produceData(roiObject);
                if (mrad == null) {
                    return;
                }
                // This assumes the frame already exists, meaning the first ROI produced a curve
                // with at least two points.
                mrEnhancementFrame.refreshGraph(mrad);
                updateColor(roiObject, mrEnhancementFrame.getColorSerie(mrad.getName()));
            }
        });

    }

    /**
     * listener for all actions about event
     */
    private IEventListener roiListener = new IEventListener() {

        // Handles three kinds of event. An actor change recomputes the curve of every original
        // whose family owns the edited basic object. A delete removes that ROI's curve and copies.
        // A color change spreads the new color to the family and its series.
        @Override
        public void eventReceived(Event event) {
            if (event instanceof SliceActorList.ActorEvent) {
                SliceActorList.ActorEvent actorEvent = (SliceActorList.ActorEvent) event;

                final ISliceActor currentActor = actorEvent.getCurrentActor();
                if (currentActor instanceof BasicObjectActor) {

                    for (ComplexObject roiObject : originalROIs) {

                        // Originals whose family was never created have no list and are skipped.
                        if (rois.get(roiObject) != null) {
                            for (ComplexObject copy : rois.get(roiObject)) {
                                // Membership is tested per family member, so an edit on one image
                                // recomputes the whole curve over all images of that ROI.
                                if (copy.getBasicObjects().contains(((BasicObjectActor) currentActor).getRelatedBasicObject())) {

                                    EnhancementCurveData activityCurve = produceData(roiObject);
                                    mrEnhancementFrame.refreshGraph(activityCurve);
                                    roiObject.repaintSlices();
                                }
                            }

                        }
                    }
                }
            }

            if (event instanceof ComplexObjectEvent.ComplexObjectEventDelete) {

                // The source may be a copy or the original; both resolve to the original, and the
                // lookup must happen before deleteRoiCopies removes the map entry.
                ComplexObject roiObject = (ComplexObject) event.getSource();
                originalROIs.remove(getOriginalComplexObject(roiObject));
                deleteRoiCopies(roiObject);
                roiObject.repaintSlices();
                // Once the last family is gone, the frame is closed as if the window had finished,
                // which also notifies the owner.
                if (rois.isEmpty()) {
                    onWindowFinish(null);
                }
            }
            if (event instanceof ComplexObjectEvent.ComplexObjectEventColorChange) {
                ComplexObject roiObject = (ComplexObject) event.getSource();
                setColor(roiObject);
            }
        }
    };
    /**
     * Reacts to the viewer replacing its image slices: the new default slice's actor list gets the
     * ROI listener, and each original's curve is recomputed and repainted.
     */
    private IEventListener viewerListener = new IEventListener() {

        @Override
        public void eventReceived(Event event) {
            if (event instanceof ImageSliceViewer.ImageSlicesChangedEvent) {
                if (viewer.getDefaultImageSlice() != null) {
                    for (ComplexObject originalRoiObject : originalROIs) {

                        viewer.getDefaultImageSlice().getActorsList().getEventProducer().addEventListener(roiListener);
                        originalRoiObject.getEventProducer().addEventListener(roiListener);
                        mrEnhancementFrame.refreshGraph(produceData(originalRoiObject));
                        originalRoiObject.repaintSlices();
                    }
                }
            }
        }
    };

    /**
     * Resolves the original, drops its map entry and its series, then resets every family member
     * to yellow and detaches it from this displayer. Members other than the original are removed
     * from their image layer and deleted, while the original stays on its image. A second call for
     * the same family finds no entry and does nothing.
     */
    private void deleteRoiCopies(ComplexObject roiObject) {
        final ComplexObject original = getOriginalComplexObject(roiObject);
        if (original != null && rois.get(original) != null) {
            List<ComplexObject> copies = rois.get(getOriginalComplexObject(roiObject));
            rois.remove(original);
            if (mrEnhancementFrame != null) {
                // Series names follow the "ROI" plus hash code scheme set in produceData.
                mrEnhancementFrame.removeSerie("ROI" + original.hashCode());
            }
            List<ComplexObject> roisObject = new ArrayList<>(copies);

            if (!roisObject.isEmpty()) {
                for (ComplexObject complexObject : roisObject) {
                    complexObject.setColor(Color.YELLOW);
                    complexObject.getEventProducer().removeEventListener(roiListener);
                    complexObject.refreshEnhancementLinkedROIs();
                    if (complexObject != original) {
                        complexObject.removeMeFromImageLayer();
                        complexObject.doDeleteAction();
                        complexObject.removeMe();
                    }
                }
            }
        }
    }

    /**
     * @return the number of image in window
     */
    private int getImageCount() {
        // The viewer's count, not dicomImages, sizes the curve arrays in produceData, so the two
        // must agree when a curve is built.
        return viewer.getAllDicomImages().size();
    }

    /**
     * @param roi
     * @return the original ROI the given copy belongs to, or null
     */
    public ComplexObject getOriginalComplexObject(ComplexObject roi) {
        // Matches by identity, so an equal but distinct ROI is not found; the first family
        // containing the ROI wins.
        for (ComplexObject originalComplexObject : this.rois.keySet()) {

            for (ComplexObject copy : rois.get(originalComplexObject)) {
                if (copy == roi) {
                    return originalComplexObject;
                }
            }
        }
        return null;
    }

    /**
     * Requests every image of the window and builds the first curve when the last one arrives. A
     * curve with fewer than two points opens no frame and registers no listener. Otherwise the
     * frame is created or refreshed, and the family takes the series color. Listeners are then
     * attached to the ROI, window, viewer and default slice actors, and every image slice viewer
     * repaints its study slices so the copies appear.
     */
    private void retrieveAllDicomImages(final ComplexObject roiObject) {

        viewer.generateDicomImage(new MprDicomImageProducer.IDicomImageListener() {
            @Override
            public void onDicomImageAvailable(dicomImage di, int progress, int maxProgress) {
                dicomImages.add(di.clone());
                if (viewer.getAllDicomImages().size() == dicomImages.size()) {
                    EnhancementCurveData mrad = produceData(roiObject);
                    if (mrad == null || mrad.getNbValues() < 2) {
                        return;
                    }
                    if (mrEnhancementFrame == null) {
                        mrEnhancementFrame = new EnhancementCurveFrame(mrad, EnhancementCurveDisplayer.this);
                        mrEnhancementFrame.setVisible(true);
                    } else {
                        mrEnhancementFrame.refreshGraph(mrad);
                    }
                    updateColor(roiObject, mrEnhancementFrame.getColorSerie(mrad.getName()));
                    roiObject.getEventProducer().addEventListener(roiListener);
                    viewer.addWindowFinishListener(EnhancementCurveDisplayer.this);
                    viewer.getEventProducer().addEventListener(viewerListener);

                    viewer.getDefaultImageSlice().getActorsList().getEventProducer().addEventListener(roiListener);
                    List<Viewer> viewers = ViewerManager.getViewerList();
                    for (Viewer eachViewer : viewers) {
                        if (eachViewer instanceof ImageSliceViewer) {
                            ((ImageSliceViewer) eachViewer).repaintMyDicomStudySlices();
                        }
                    }
                }
            }

        });

    }

    /**
     * Applies the color without propagation to the original and to each family member; the family
     * includes the original, which is simply set twice.
     */
    private void updateColor(ComplexObject originalRoiObject, Color color) {
        if (originalRoiObject != null) {
            originalRoiObject.setColorWithoutPropagate(color);

            if (rois.get(originalRoiObject) != null) {
                for (ComplexObject roiObject : rois.get(originalRoiObject)) {
                    roiObject.setColorWithoutPropagate(color);
                }
            }
        }
    }

    /**
     * Takes the color of whichever member changed and applies it to the whole family and its curve
     * series; a ROI that belongs to no family is ignored.
     */
    public void setColor(ComplexObject roiObject) {
        Color color = roiObject.getColor();
        final ComplexObject originalRoiObject = getOriginalComplexObject(roiObject);
        if (originalRoiObject != null) {

            updateColor(originalRoiObject, color);
            mrEnhancementFrame.setColorSerie("ROI" + originalRoiObject.hashCode(), color);

        }
    }

    /**
     * Fills the family list through one createROIOnImageWindow call per image, in image order, and
     * returns the list stored for the original.
     */
    private List<ComplexObject> createOtherROIs(ComplexObject originalRoiObject, List<dicomImage> dicomImages) {

        for (dicomImage image : dicomImages) {
            createROIOnImageWindow(originalRoiObject, image);
        }
        return rois.get(originalRoiObject);
    }

    /**
     * Places one family member on image di. The image whose generated key equals currentKey gets
     * the original ROI itself. Any other image gets a copy in the study layer's target object,
     * tagged with that image's key and given actors on the last clicked slice. The copy is
     * measured on di, shares the original's slice list and is listened to. The family list is
     * created on first use.
     */
    private void createROIOnImageWindow(ComplexObject originalRoiObject, dicomImage di) {
        KeySerieGenerator generator = KeySerieGeneratorFactory.getInstance().createKeySerieGenerator(study);
        StudyLayerObjects slo = (StudyLayerObjects) di.getImageLayers().getCurrentLayerObjects().getStudyLayer();
        MultiSliceObject msobj = slo.getObjectToAddTo(false);

        List<ComplexObject> localCopies = rois.get(originalRoiObject);
        if (localCopies == null) {
            localCopies = new ArrayList<>();
            rois.put(originalRoiObject, localCopies);
        }

        if (currentKey.equals(generator.generateKey(di.getDicomHeader()))) {
            localCopies.add(originalRoiObject);
        } else {
            ComplexObject copy = originalRoiObject.copy(msobj, di, false);
            copy.getObjectOverlayParams().getObjectReferences().setOriginalKey(generator.generateKey(di.getDicomHeader()));

            copy.createBasicObjectActorsOnImageSlice(viewer.getLastClickedImageSlice());
            copy.setEnabled(true);
            ((IComplexROI) copy).getBasicROI().computeValues(di);
            copy.getDataModel().setSlices(originalRoiObject.getDataModel().getSlices());
            copy.getEventProducer().addEventListener(roiListener);
            localCopies.add(copy);
        }

    }

    /**
     * produce the data to be used in the graph
     *
     * @param originalRoiObject
     * @return the curve data, or null if there is no image or the phases are invalid
     */
    private EnhancementCurveData produceData(ComplexObject originalRoiObject) {
        // Builds the curve in stages: creates the family if missing, finds the first image with a
        // non-zero mean (initTime), computes phase positions, then expresses each later mean as a
        // percentage change from the mean at initTime.
        int initTime = 0;
        int imageCount = getImageCount();
        if (imageCount == 0) {
            return null;
        }
        float[] yy = new float[imageCount];
        float[] ymeans = new float[imageCount];
        float initvalue = 0;

        List<ComplexObject> localCopies = rois.get(originalRoiObject);
        if (localCopies == null) {
            // The family is linked together only when first created; later calls reuse the stored
            // list.
            localCopies = createOtherROIs(originalRoiObject, dicomImages);
            for (ComplexObject ROI : localCopies) {
                ROI.addEnhancementLinkedROIs(localCopies);
            }
        }

        // Look for the first non-zero mean
        ROI_LOOP: for (int i = 0; i < dicomImages.size(); i++) {
            final dicomImage di = dicomImages.get(i);
            if (di == null) {
                break;
            }
            IBasicROI basicROI = ((IComplexROI) localCopies.get(i)).getBasicROI();
            basicROI.computeValues(di);
            // initTime stays 0 when every mean is zero or a null image stops the scan.
            if (Double.compare(basicROI.getValues().getMean(), 0.0) != 0) {
                initTime = i;
                break ROI_LOOP;
            }
        }

        final float[] xx;
        // Compute phases
        try {
            // On failure, onEnhancementCurveFrameFinish closes the frame and deletes all copies
            // before null is returned.
            xx = EnhancementCurvePhasePositionManager.computePhasesPosition(dicomImages);
        } catch (EnhancementCurveException e) {
            LorratecDialog.errorDialog(viewer, Language.translate("4D calculation error"),
                    Language.translate("The time is invalid or not strictly ascending. Cannot display the graph"));
            onEnhancementCurveFrameFinish();
            return null;
        }

        for (int i = initTime; i < dicomImages.size(); i++) {
            final dicomImage di = dicomImages.get(i);
            if (di == null) {
                break;
            }
            IBasicROI basicROI = ((IComplexROI) localCopies.get(i)).getBasicROI();
            // Flags each measured ROI as part of an enhancement curve.
            if (!basicROI.isInEnhancementCurve()) {
                basicROI.setInEnhancementCurve(true);
            }
            basicROI.computeValues(di);
            ROIData values = basicROI.getValues();
            if (values != null) {
                // With a mean of 200 at initTime and 250 at a later image, yy is (250 - 200) / 200
                // * 100 = 25 percent while ymeans keeps 250; entries before initTime keep 0 in
                // both arrays.
                if (i == initTime) {
                    initvalue = values.getMean();
                    yy[i] = 0.0f;
                    ymeans[i] = initvalue;
                } else {
                    float currentMean = values.getMean();
                    yy[i] = (currentMean - initvalue) / initvalue * 100.0f;
                    ymeans[i] = currentMean;
                }
            }
        }

        // The series name must match the one used by deleteRoiCopies and setColor.
        return new EnhancementCurveData("ROI" + originalRoiObject.hashCode(), xx, yy, ymeans);
    }

    /*
     * (non-Javadoc)
     * @see lorratec.awt.PreviewDispositionUpdater.WindowFinishListener#onWindowFinish(lorratec.om.Viewer)
     */
    @Override
    public void onWindowFinish(Viewer window) {
        // Acts only while a frame exists, and the frame reference is cleared during teardown, so a
        // repeated notification does nothing.
        if (mrEnhancementFrame != null) {
            mrEnhancementFrame.setVisible(false);
            mrEnhancementFrame.dispose();
            onEnhancementCurveFrameFinish();
        }
    }

    /**
     * Action for finish frame
     */
    public void onEnhancementCurveFrameFinish() {
        // Each original's family is deleted and its listener removed; the frame reference is
        // cleared before the owner is told the curve is closed.
        for (ComplexObject roiObject : originalROIs) {
            roiObject.getEventProducer().removeEventListener(roiListener);
            viewer.getEventProducer().removeEventListener(viewerListener);
            deleteRoiCopies(roiObject);
        }
        this.mrEnhancementFrame = null;
        owner.onCloseEnhancementCurve();
    }

    public dicomStudy getStudy() {
        return study;
    }

}
