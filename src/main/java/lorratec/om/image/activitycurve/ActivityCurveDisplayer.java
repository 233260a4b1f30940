/*
 * Builds and shows activity curves for a completed ROI across the image windows of one study. The
 * constructor checks the ROI, calls produceData, opens an ActivityCurveFrame and registers
 * listeners. produceData chooses the time and numbering fields, caches the sorted windows in
 * viImage, places faded copies of the ROI on the other windows' images, and returns a time curve
 * and a slice curve. Each curve gives the ROI mean as a percent change from a reference image. The
 * listeners recompute the curves when the ROI is edited, and remove the copies and listeners when
 * the frame closes or the ROI is deleted.
 */
package lorratec.om.image.activitycurve;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lorratec.awt.PreviewDispositionUpdater;
import lorratec.awt.ViewerManager;
import lorratec.om.Viewer;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.actors.SliceActorList;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectEvent;
import lorratec.om.image.layer.IBasicROI;
import lorratec.om.image.layer.IComplexROI;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.ROIData;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Inherits computeTimeInSec, which computeTimeInSecond wraps, and receives onWindowFinish from
 * every window it registers with.
 */
public class ActivityCurveDisplayer extends EnhancementCurveTimeCalculation
        implements PreviewDispositionUpdater.WindowFinishListener {
    /**
     * Set only by the constructor; it stays null when the constructor returns early, and in that
     * case no listener is registered either.
     */
    private ActivityCurveFrame mrActivityFrame = null;

    /**
     * Filled by the first successful sortImages call and never reassigned afterwards, so the set
     * of windows in the curves is fixed from that call on.
     */
    private Vector<Viewer> viImage;

    /**
     * produceData and the curve builders cast this to IComplexROI; the constructor returns before
     * any of them runs if that cast would fail.
     */
    protected final ComplexObject roiObject;

    /**
     * Disabled, translucent copies of the ROI, one per other window image. createOtherROIs fills
     * the list and deleteRoiCopies empties it; while it is non-empty, produceData updates the
     * copies instead of creating new ones.
     */
    protected List<ComplexObject> copies = new ArrayList<ComplexObject>();

    protected final dicomStudy study;

    protected final ImageSliceViewer viewer;

    private SerieTimeComparator timeComparator = new SerieTimeComparator();

    private SerieSliceComparator sliceComparator = new SerieSliceComparator();

    /**
     * Set by createOtherROIs as a side effect of the constructor's produceData call; the
     * constructor reads it once to show the warning label.
     */
    private boolean warning_unsynchronised_slices = false;

    /**
     * Comparator that viImage was sorted with; sortImages compares against it by reference to
     * decide whether the cache can be returned as is.
     */
    private Comparator viImageComparator = null;

    /**
     * ADC window found by the first sortImages build; every later ordering puts it back at the
     * head of the list.
     */
    private Viewer viImageAdcViewer = null;

    /**
     * Records which header field setTimeMethod picked for the time axis. NoTime makes every
     * non-reference time x value 0, and the constructor then switches the frame to the image axis.
     */
    public static enum TimeDicomField {
        ContentTime, FrameTime, ActualFrameDuration, AcquisitionTime, NoTime
    }

    /**
     * Selects whether getImageNumber reads getInstanceNumber or getNumber.
     */
    public static enum DicomNumber {
        ImageNumber, InstanceNumber
    }

    /**
     * setTimeMethod only runs for ActivityCurveInsideSerieDisplayer instances, so other instances
     * keep ContentTime.
     */
    protected TimeDicomField timeMethod = TimeDicomField.ContentTime;

    protected DicomNumber numberMethod = DicomNumber.ImageNumber;

    /***
     * an event listener that listens for {@link ActivityCurveFrame.ActivityFrameCloseEvent}
     */
    public IEventListener activityFrameListener = new IEventListener() {

        @Override
        public void eventReceived(Event event) {
            // Closing the frame stops both listeners, removes the copies and repaints. The frame
            // is disposed again inside deleteRoiCopies.
            if (event instanceof ActivityCurveFrame.ActivityFrameCloseEvent) {
                roiObject.getEventProducer().removeEventListener(roiListener);
                viewer.getEventProducer().removeEventListener(viewerListener);
                deleteRoiCopies();
                roiObject.repaintSlices();
            }
        }
    };

    /***
     * listener that listens to roi movements and reacts to them event listener that reacts to {@link SliceActorList.ActorEvent}s, which get launched if something changes in the ROI (movement, size, ...);
     * 
     * it also reacts to {@link MouseEvent}s, as this are launched inside the {@link SliceActorList.ActorEvent} - in order to check if points are dragged, as this get launched during dragging of points with
     * moving the mouse!
     */
    public IEventListener roiListener = new IEventListener() {

        @Override
        public void eventReceived(Event event) {
            if (event instanceof SliceActorList.ActorEvent) {
                MouseEvent mEvent = ((SliceActorList.ActorEvent) event).getMouseEvent();
                // A press or a drag only repaints, so the curves are not recomputed on every mouse
                // move. A release, or a change with no mouse event, triggers a full produceData.
                boolean refreshGraph = (mEvent == null || (mEvent.getID() != MouseEvent.MOUSE_PRESSED && mEvent.getID() != MouseEvent.MOUSE_DRAGGED));
                SliceActorList.ActorEvent actorEvent = (SliceActorList.ActorEvent) event;
                ISliceActor currentActor = actorEvent.getCurrentActor();
                if (currentActor instanceof BasicObjectActor) {
                    BasicObjectActor activeActor = (BasicObjectActor) currentActor;
                    // Edits to actors of other objects are ignored; only basic objects that belong
                    // to this ROI refresh the graph.
                    if (roiObject.getBasicObjects().contains(activeActor.getRelatedBasicObject())) {
                        if (refreshGraph) {
                            List<ActivityCurveData> activityCurves = produceData();
                            mrActivityFrame.refreshGraph(activityCurves);
                        }
                        roiObject.repaintSlices();
                    }
                }
            }
            // Deleting the ROI runs the same teardown as closing the frame.
            if (event instanceof ComplexObjectEvent.ComplexObjectEventDelete) {
                roiObject.getEventProducer().removeEventListener(roiListener);
                viewer.getEventProducer().removeEventListener(viewerListener);
                deleteRoiCopies();
                roiObject.repaintSlices();
            }
        }
    };

    public IEventListener viewerListener = new IEventListener() {

        @Override
        public void eventReceived(Event event) {
            if (event instanceof ImageSliceViewer.ImageSlicesChangedEvent) {
                // The new default slice's actor list gets roiListener, so edits made after the
                // slice change still reach this displayer.
                if (viewer.getDefaultImageSlice() != null) {
                    viewer.getDefaultImageSlice().getActorsList().getEventProducer().addEventListener(roiListener);
                    roiObject.repaintSlices();
                }
            }
        }
    };

    /**
     * constructor that determines the class by the given parameters and starts generating the activity curve if every needed information is given
     * 
     * @param roiObject - {@link ComplexObject}
     * @param study - {@link dicomStudy}
     * @param viewer - {@link ImageSliceViewer}
     */
    public ActivityCurveDisplayer(final ComplexObject roiObject, dicomStudy study, ImageSliceViewer viewer) {
        this.roiObject = roiObject;
        this.viewer = viewer;
        this.study = study;

        // Without a complete IComplexROI nothing is registered and no frame exists.
        if (!roiObject.isComplete() || !(roiObject instanceof IComplexROI)) {
            return;
        }

        List<ActivityCurveData> mrad = produceData();

        if (mrad == null) {
            return;
        }

        // A time curve needs at least two values to draw. With fewer, the constructor stops before
        // any listener is attached.
        if (mrad.get(0).getNbValues() < 2) {
            return;
        }

        if (mrActivityFrame == null) {
            mrActivityFrame = new ActivityCurveFrame(mrad, true);
            // warning_unsynchronised_slices was set during the produceData call above, when the
            // copies were created.
            if (warning_unsynchronised_slices) {
                mrActivityFrame.setVisibleUnsynchronisedSlicesWarningLabel(warning_unsynchronised_slices);
            }
            mrActivityFrame.getEventProducer().addEventListener(activityFrameListener);
            mrActivityFrame.setVisible(true);
        } else {
            mrActivityFrame.refreshGraph(mrad);
        }
        // setTimeMethod found no usable time field, so the time x values are 0 and the frame is
        // switched to the image axis.
        if (timeMethod == TimeDicomField.NoTime) {
            mrActivityFrame.getImagesButton().setSelected(true);
            mrActivityFrame.changeXAxis();
        }
        // Listeners are added only after the frame exists, because the teardown they trigger
        // disposes it.
        roiObject.getEventProducer().addEventListener(roiListener);
        viewer.addWindowFinishListener(this);
        viewer.getEventProducer().addEventListener(viewerListener);
        viewer.getDefaultImageSlice().getActorsList().getEventProducer().addEventListener(roiListener);

        // Repaints every slice viewer so the newly created ROI copies become visible.
        List<Viewer> viewers = ViewerManager.getViewerList();
        for (Viewer eachViewer : viewers) {
            if (eachViewer instanceof ImageSliceViewer) {
                ((ImageSliceViewer) eachViewer).repaintMyDicomStudySlices();
            }
        }
    }

    /**
     * Detaches the slice and viewer listeners, closes the frame and removes every ROI copy from its image
     * layer. It assumes the frame was created.
     */
    protected void deleteRoiCopies() {
        viewer.getDefaultImageSlice()
            .getActorsList()
            .getEventProducer()
            .removeEventListener(roiListener);
        // viImage is null if sortImages never completed, for example when a window showed more
        // than one image.
        if (viImage != null) {
            for (Viewer eachViewer : viImage) {
                if (eachViewer instanceof ImageWindow) {
                    ((ImageWindow) eachViewer).getEventProducer().removeEventListener(viewerListener);
                }
            }
        }

        mrActivityFrame.dispose();

        if (!copies.isEmpty()) {
            // Each copy is taken off its image layer and deleted. The list is then cleared, so the
            // next produceData on a non-empty cache would create fresh copies.
            for (ComplexObject complexObject : copies) {
                complexObject.removeMeFromImageLayer();
                complexObject.doDeleteAction();
                complexObject.removeMe();
                complexObject = null;
            }
        }
        copies.clear();
    }

    /**
     * method that generates the data for the activity curve
     * 
     * @return list of {@link ActivityCurveData} - the time and slice curve data in the moment in which the method is called.
     */
    public List<ActivityCurveData> produceData() {
        // Only the inside-serie subclass detects the time field; every other instance keeps
        // timeMethod as it is.
        if (this instanceof ActivityCurveInsideSerieDisplayer) {
            boolean timeMethodOK = setTimeMethod();
            if (!timeMethodOK) {
                return null;
            }
        }

        boolean numberMethodOK = setNumberMethod();
        if (!numberMethodOK) {
            return null;
        }

        // Zero when sortImages returned null, which means no exam index or a window showing
        // several images.
        int imageCount = getImageCount();
        if(imageCount == 0) {
            return null;
        }

        int initTime = 0;
        // On the first call the copies are created. On later calls the current ROI values are
        // copied onto each existing copy, so moving the ROI moves its copies.
        if (copies.isEmpty()) {
            boolean roiCreated = createOtherROIs();
            if (!roiCreated) {
                return null;
            }
        } else {
            for (ComplexObject copy : copies) {
                IComplexROI copyROI = null;
                if (copy instanceof IComplexROI) {
                    copyROI = (IComplexROI) copy;
                    copyROI = ((IComplexROI) roiObject).copyValues(copyROI);
                }
            }
        }
        // Finds the reference position: the first window in time order whose ROI mean is non-zero.
        // For example, means 0, 0, 120 and 150 give initTime 2. If no mean is non-zero, or a
        // window does not show exactly one image, initTime stays at its last value, starting from
        // 0.
        for (int i = 0; i < imageCount; i++) {
            dicomImage di = getDicomImageAt(i, getTimeComparator());
            if (di == null) {
                break;
            }

            // Returns the current ROI
            IBasicROI basicROI = ((IComplexROI) roiObject).getBasicROI();
            basicROI.computeValues(di);

            if (basicROI.getValues().getMean() != 0) {
                initTime = i;
                break;
            }
        }

        // Both curves start at initTime. Array slots before it keep 0 in xx, yy and ymeans.
        ActivityCurveData timeActivityCurveData = getTimeActivityCurveData(initTime);
        ActivityCurveData sliceActivityCurveData = getSliceActivityCurveData(initTime);

        List<ActivityCurveData> curves = new ArrayList<ActivityCurveData>();
        curves.add(timeActivityCurveData);
        curves.add(sliceActivityCurveData);

        return curves;
    }

    /**
     * Walks the windows in slice order from initTime on. xx gets the image number, yy the percent
     * change from the reference mean, and ymeans the raw mean. For example, a reference mean of
     * 200 and a mean of 250 give yy = (250-200)/200*100 = 25. Slots after a break at a window
     * showing several images stay 0.
     */
    protected ActivityCurveData getSliceActivityCurveData(int initTime) {
        // Initializes matrix that contains data
        float[] xx = new float[getImageCount()];
        float[] yy = new float[getImageCount()];
        float[] ymeans = new float[getImageCount()];

        float initvalue = 0.0f;

        Set<String> manufacturerModels = new HashSet<String>();
        for (int i = initTime; i < getImageCount(); i++) {
            dicomImage di = getDicomImageAt(i, getSliceComparator());
            if (di == null) {
                break;
            }

            // Returns the current ROI
            IBasicROI basicROI = ((IComplexROI) roiObject).getBasicROI();
            if (!basicROI.isInEnhancementCurve()) {
                // Marks the ROI as part of an enhancement curve before its values are computed.
                basicROI.setInEnhancementCurve(true);
            }
            basicROI.computeValues(di);

            // Returns values associated to the current ROI
            ROIData values = basicROI.getValues();

            if (values != null) {
                // A set keeps each distinct manufacturer model name once, however many images
                // share it.
                String manufacturerModelName = di.getDicomHeader()
                    .getTLVString(0x00081090);
                if (manufacturerModelName != null) {
                    manufacturerModels.add(manufacturerModelName);
                }
                if (i == initTime) {
                    initvalue = values.getMean();

                    // Normalize initial value for ROI
                    yy[i] = 0;
                    ymeans[i] = initvalue;
                    // With ImageNumber numbering, one is added: image number 0 gives x 1. Instance
                    // numbers are used unchanged.
                    xx[i] = getImageNumber(di, true);
                } else {
                    // Returns mean associated to the current values i.e the current ROI
                    float currentMean = values.getMean();
                    yy[i] = (currentMean - initvalue) / initvalue * 100;
                    ymeans[i] = currentMean;

                    xx[i] = getImageNumber(di, true);
                }
            }
        }

        ActivityCurveData currentActivityCurveData = new ActivityCurveData(manufacturerModels, xx, yy, ymeans);
        return currentActivityCurveData;
    }

    /**
     * Same walk as the slice curve, but in time order. xx is the seconds elapsed since the
     * reference image: a start of 3600 and a later time of 3630 give x 30. With NoTime every later
     * x is 0.
     */
    protected ActivityCurveData getTimeActivityCurveData(int initTime) {
        // Initializes matrix that contains data
        float[] xx = new float[getImageCount()];
        float[] yy = new float[getImageCount()];
        float[] ymeans = new float[getImageCount()];

        float initvalue = 0.0f;

        Set<String> manufacturerModels = new HashSet<String>();
        double start = 0;
        for (int i = initTime; i < getImageCount(); i++) {
            dicomImage di = getDicomImageAt(i, getTimeComparator());
            if (di == null) {
                break;
            }

            // Returns the current ROI
            IBasicROI basicROI = ((IComplexROI) roiObject).getBasicROI();
            if (!basicROI.isInEnhancementCurve()) {
                basicROI.setInEnhancementCurve(true);
            }
            basicROI.computeValues(di);

            // Returns values associated to the current ROI
            ROIData values = basicROI.getValues();

            if (values != null) {
                String manufacturerModelName = di.getDicomHeader()
                    .getTLVString(0x00081090);
                if (manufacturerModelName != null) {
                    manufacturerModels.add(manufacturerModelName);
                }
                if (i == initTime) {
                    //Initialize the start time
                    start = computeTimeInSecond(di);
                    xx[i] = 0;

                    initvalue = values.getMean();

                    // Normalize initial value for ROI
                    yy[i] = 0;
                    ymeans[i] = initvalue;
                } else {
                    // Returns mean associated to the current values i.e the current ROI
                    float currentMean = values.getMean();
                    yy[i] = (currentMean - initvalue) / initvalue * 100;
                    ymeans[i] = currentMean;

                    //Use the time between the slice and the start time
                    double thisTime = computeTimeInSecond(di);
                    if (timeMethod == TimeDicomField.NoTime) {
                        xx[i] = 0;
                    } else {
                        xx[i] = (float) (thisTime - start);
                    }
                }
            }
        }

        ActivityCurveData currentActivityCurveData = new ActivityCurveData(manufacturerModels, xx, yy, ymeans);
        return currentActivityCurveData;
    }

    protected int getImageNumber(dicomImage di) {
        if (numberMethod == DicomNumber.InstanceNumber) {
            return di.getInstanceNumber();
        } else {
            return di.getNumber();
        }
    }

    /**
     * plus only matters for ImageNumber numbering, where it shifts the result by one.
     */
    protected int getImageNumber(dicomImage di, boolean plus) {
        int imageNumber = getImageNumber(di);
        if (plus && numberMethod == DicomNumber.ImageNumber) {
            imageNumber++;
        }
        return imageNumber;
    }

    /**
     * Uses the first image of the first two windows in time order. Empty means no images (false);
     * a single image means NoTime. A study with at most one slice keeps the current method.
     * Differing content times choose ContentTime. Equal ones fall through to frame time, then
     * actual frame duration, each chosen if non-zero, then acquisition time if it differs,
     * otherwise NoTime. For example, equal content times, both frame fields 0, and acquisition
     * times 36000 and 36012 choose AcquisitionTime.
     */
    private boolean setTimeMethod() {
        List<dicomImage> twoImages = getTwoImages();
        if (twoImages.isEmpty()) {
            return false;
        }

        if (twoImages.size() != 2) {
            timeMethod = TimeDicomField.NoTime;
            return true;
        }

        if (this.study.getNbSlices() <= 1) {
            return true;
        }

        long contentTime0 = twoImages.get(0)
            .getDicomHeader()
            .getTLVRecursive(0x00080033)
            .getTimeInSeconds();
        long contentTime1 = twoImages.get(1)
            .getDicomHeader()
            .getTLVRecursive(0x00080033)
            .getTimeInSeconds();
        if (contentTime0 == contentTime1) {
            Object frameTimeObject = twoImages.get(0)
                .getDicomHeader()
                .getTLVRecursive(0x00181063)
                .getValueFromVR();
            // The cast requires getValueFromVR to return a Float for this field; any other type
            // throws ClassCastException.
            if (frameTimeObject != null && (Float) frameTimeObject != 0f) {
                timeMethod = TimeDicomField.FrameTime;
            } else {
                Object actualFrameDurationObject = twoImages.get(0)
                    .getDicomHeader()
                    .getTLVRecursive(0x00181242)
                    .getValueFromVR();
                if (actualFrameDurationObject != null && (Integer) actualFrameDurationObject != 0) {
                    timeMethod = TimeDicomField.ActualFrameDuration;
                } else {
                    long acquisitionTime0 = twoImages.get(0)
                        .getDicomHeader()
                        .getTLVRecursive(0x00080032)
                        .getTimeInSeconds();
                    long acquisitionTime1 = twoImages.get(1)
                        .getDicomHeader()
                        .getTLVRecursive(0x00080032)
                        .getTimeInSeconds();
                    if (acquisitionTime0 != acquisitionTime1) {
                        timeMethod = TimeDicomField.AcquisitionTime;
                    } else {
                        timeMethod = TimeDicomField.NoTime;
                    }
                }
            }
        } else {
            timeMethod = TimeDicomField.ContentTime;
        }

        return true;
    }

    /**
     * 
     * @return true if the numberMethod is defined (or if there is only one image, so the default numberMethod is set) false if there is no image
     */
    protected boolean setNumberMethod() {
        // Only the case of equal image numbers with differing instance numbers switches to
        // InstanceNumber; for example, numbers 1 and 1 with instances 5 and 6. The other two-image
        // cases leave numberMethod as it was, without resetting it.
        List<dicomImage> twoImages = getTwoImages();
        if (twoImages.isEmpty()) {
            return false;
        }

        if (twoImages.size() != 2) {
            numberMethod = DicomNumber.ImageNumber;
            return true;
        }

        if (twoImages.get(0).getNumber() != twoImages.get(1).getNumber()
            && twoImages.get(0).getInstanceNumber() != twoImages.get(1).getInstanceNumber()) {
            return true;
        } else if (twoImages.get(0).getNumber() == twoImages.get(1).getNumber()
            && twoImages.get(0).getInstanceNumber() != twoImages.get(1).getInstanceNumber()) {
            numberMethod = DicomNumber.InstanceNumber;
        } else {
            return true;
        }

        return true;
    }

    /**
     * Returns the first image of each of the first two windows in time order. A window that is not
     * an ImageWindow, or has no images, contributes nothing, so the list can hold fewer than two.
     */
    protected List<dicomImage> getTwoImages() {
        List<Viewer> sortedImages = sortImages(getTimeComparator());
        List<dicomImage> twoImages = new ArrayList<dicomImage>();

        if (sortedImages == null) {
            return twoImages;
        }

        if (sortedImages.size() == 1) {
            if (sortedImages.get(0) instanceof ImageWindow) {
                List<dicomImage> dicomImages = ((ImageWindow) sortedImages.get(0)).getDicomImages();
                twoImages.add(dicomImages.get(0));
            }
            return twoImages;
        }

        for (int i = 0; i <= 1; i++) {
            if (sortedImages.get(i) instanceof ImageWindow) {
                List<dicomImage> dicomImages = ((ImageWindow) sortedImages.get(i)).getDicomImages();

                if (!dicomImages.isEmpty()) {
                    twoImages.add(dicomImages.get(0));
                }
            }
        }
        return twoImages;
    }

    /**
     * Logs and returns 0 rather than propagating the failure, so callers treat a failed conversion
     * as time 0.
     */
    protected double computeTimeInSecond(dicomImage di) {
        try {
            return computeTimeInSec(di);
        } catch (Exception e) {
            LOGGER.error("ActivityCurveDisplayer: Time calculation error : ", e);
        }

        return 0;
    }

    /**
     * Counts the sorted windows, including a leading ADC window.
     */
    protected int getImageCount() {
        List<Viewer> images = sortImages(getTimeComparator());
        if (images == null) {
            return 0;
        }
        return images.size();
    }

    /**
     * Returns null unless the window at position shows exactly one image; the curve loops stop at
     * the first null. position must be below getImageCount.
     */
    protected dicomImage getDicomImageAt(int position, Comparator comparator) {
        ImageWindow imageWindow = (ImageWindow) sortImages(comparator).get(position);
        List<DisplayedImage> displayedImages = imageWindow.getDisplayedImages();

        if (displayedImages.size() == 1) {
            return displayedImages.get(0).getDicomImage();
        }
        return null;
    }

    /**
     * Both getters can be overridden to change the order in which the curves read the windows.
     */
    protected Comparator getTimeComparator() {
        return timeComparator;
    }

    protected Comparator getSliceComparator() {
        return sliceComparator;
    }

    /**
     * The viewer list is built and sorted only once and then cached in viImage; a later call with
     * another comparator returns a re-sorted copy of it, keeping a leading ADC viewer first.
     * Returns null when there is
     * no exam index or when any viewer of the study shows more than one image.
     */
    private List<Viewer> sortImages(Comparator comparator) {
        if (viImage != null) {
            if (comparator == viImageComparator) {
                return viImage;
            }
            Vector<Viewer> resorted = new Vector<Viewer>(viImage);
            if (viImageAdcViewer != null) {
                resorted.remove(viImageAdcViewer);
            }
            resorted = VectorUtilities.sort(resorted, comparator);
            if (viImageAdcViewer != null) {
                resorted.add(0, viImageAdcViewer);
            }
            return resorted;
        }

        // First build: collects the ImageWindows of this study, sets aside an ADC window, checks
        // the display layout, registers listeners and caches the result.
        boolean adcSequence = false;
        Viewer adcViewer = null;

        String examIndex = null;
        if (this.study != null) {
            examIndex = this.study.getExamIndex();
        }

        if (examIndex == null) {
            return null;
        }

        // A final copy is needed because the anonymous Condition below reads it.
        final String examIndexToMatch = examIndex;

        List<Viewer> vi = ViewerManager.getViewerList();
        if (vi.isEmpty()) {
            return vi;
        }

        // A window whose first image's type string contains ADC and whose study has the same exam
        // index is taken out of vi. This keeps it out of the sort, and it is put back first later.
        for (int i = 0; i < vi.size(); i++) {
            Viewer viewer_i = vi.get(i);
            if (viewer_i instanceof ImageWindow) {
                List<dicomImage> dicomImages = ((ImageWindow) viewer_i).getDicomImages();

                if (!dicomImages.isEmpty()) {
                    String imageType = dicomImages.get(0)
                        .getDicomHeader()
                        .getTLVRecursive(0x00080008)
                        .toString();

                    if (imageType.contains("ADC") && ((ImageWindow) viewer_i).getDicomStudy() != null
                        && examIndexToMatch.equals(((ImageWindow) viewer_i).getDicomStudy().getExamIndex())) {
                        adcSequence = true;
                        adcViewer = viewer_i;
                        vi.remove(viewer_i);
                    }
                }
            }
        }

        Vector<Viewer> viImageToSort = VectorUtilities.collect(vi, new Condition<Viewer>() {
            @Override
            public boolean test(Viewer viewerToTest) {
                if (viewerToTest instanceof ImageWindow) {
                    ImageWindow iw = (ImageWindow) viewerToTest;
                    if (iw.getDicomStudy() != null && iw.getDicomStudy().getExamIndex().equals(examIndexToMatch)) {
                        return true;
                    }
                }

                return false;
            }
        });

        // A size difference means some windows belong to other studies. The user is warned and
        // those windows are left out, but sorting continues. The dialog's parent is the last
        // viewer in the manager's list.
        if (viImageToSort.size() != vi.size()) {

                LorratecDialog.okDialog(
                    Language.translate("Activity curve limitation"),
                    Language.translate("Activity curves only take into account series of the same study.") + "\n"
                        + Language.translate("These curves do not use series from other studies."),
                    (Window) ViewerManager.getViewerList()
                        .get(ViewerManager.getViewerList()
                            .size() - 1),
                    LorratecDialog.ICON_WARNING, false, true);

        }

        // Any window showing more than one image aborts with a dialog. viImage stays null, so the
        // next call checks again.
        for (Viewer viewer : viImageToSort) {
            if (viewer instanceof ImageWindow && ((ImageWindow) viewer).getDisplayedImages().size() > 1) {
                LorratecDialog.okDialog(Language.translate("Activity curve limitation"),
                    Language.translate("All viewers must display only one image") + "\n"
                        + Language.translate("Please choose display matrix 1x1 on each viewer."),
                    (Window) ViewerManager.getViewerList()
                        .get(ViewerManager.getViewerList()
                            .size() - 1),
                    LorratecDialog.ICON_WARNING, false, true);
                return null;
            }
        }

        // Each kept window reports its closing and its slice changes to this displayer.
        for (Viewer viewer : viImageToSort) {
            ImageWindow iw = (ImageWindow) viewer;
            iw.addWindowFinishListener(this);
            iw.getEventProducer().addEventListener(viewerListener);
        }

        viImage = VectorUtilities.sort(viImageToSort, comparator);
        viImageComparator = comparator;

        // The ADC window goes at index 0 and is registered like the others.
        if (adcSequence) {
            viImage.add(0, adcViewer);
            viImageAdcViewer = adcViewer;
            ((ImageWindow) adcViewer).addWindowFinishListener(this);
            ((ImageWindow) adcViewer).getEventProducer().addEventListener(viewerListener);
        }

        return viImage;
    }

    /**
     * Orders viewers by the acquisition time (0008,0032) of the first image of their study. If
     * either time is 0 the pair compares equal, and so do equal times.
     */
    private static class SerieTimeComparator implements Comparator<Viewer> {

        @Override
        public int compare(Viewer object1, Viewer object2) {
            // Viewers that are not ImageWindows compare equal.
            if (object1 instanceof ImageWindow && object2 instanceof ImageWindow) {
                ImageWindow iw1 = (ImageWindow) object1;
                ImageWindow iw2 = (ImageWindow) object2;

                long time1 = 0;
                long time2 = 0;

                if (iw1.getDicomStudy() != null && !iw1.getDicomStudy().getImages().isEmpty()) {
                    time1 = iw1.getDicomStudy().getImages().get(0).getDicomHeader().getTLVRecursive(
                        0x00080032)
                        .getTimeInSeconds();
                }

                if (iw2.getDicomStudy() != null && !iw2.getDicomStudy().getImages().isEmpty()) {
                    time2 = iw2.getDicomStudy().getImages().get(0).getDicomHeader().getTLVRecursive(
                        0x00080032)
                        .getTimeInSeconds();
                }

                if (time1 != 0 && time2 != 0) {
                    return Long.compare(time1, time2);
                }
            }
            return 0;
        }
    }

    /**
     * Orders viewers by the instance number of the first image of their study, with the same zero
     * handling as the time comparator; equal non-zero numbers return 1, so the order is not
     * symmetric for ties.
     */
    protected static class SerieSliceComparator implements Comparator<Viewer> {

        @Override
        public int compare(Viewer object1, Viewer object2) {
            if (object1 instanceof ImageWindow && object2 instanceof ImageWindow) {
                ImageWindow iw1 = (ImageWindow) object1;
                ImageWindow iw2 = (ImageWindow) object2;

                int slice1 = 0;
                int slice2 = 0;

                if (iw1.getDicomStudy() != null && !iw1.getDicomStudy().getImages().isEmpty()) {
                    slice1 = iw1.getDicomStudy().getImages().get(0).getInstanceNumber();
                }

                if (iw2.getDicomStudy() != null && !iw2.getDicomStudy().getImages().isEmpty()) {
                    slice2 = iw2.getDicomStudy().getImages().get(0).getInstanceNumber();
                }

                if (slice1 != 0 && slice2 != 0) {
                    // Equal non-zero numbers fall into the 1 branch.
                    return slice1 < slice2 ? -1 : 1;
                }
            }
            return 0;
        }
    }

    /**
     * Puts a copy of the ROI on each window's single displayed image that is not the ROI's own
     * image. It returns false only when sortImages gave null.
     */
    protected boolean createOtherROIs() {
        List<Viewer> viImage = sortImages(getTimeComparator());

        if (viImage == null) {
            return false;
        }

        dicomImage selected = roiObject.getObjectOverlayParams().getObjectReferences().getDicomImage();
        for (int i = 0; i < viImage.size(); i++) {
            ImageWindow thisWindow = (ImageWindow) viImage.get(i);
            List<DisplayedImage> displayedImages = thisWindow.getDisplayedImages();

            if (displayedImages.size() == 1 && displayedImages.get(0).getDicomImage() != selected) {
                dicomImage di = displayedImages.get(0).getDicomImage();

                // test if slices are synchronised when tile at display is different than equal
                if (!warning_unsynchronised_slices && thisWindow.getSelectedTAD() != ImageSliceViewer.TAD_LINKED_VIEWERS) {
                    if (di.getNumber() != selected.getNumber()) {
                        warning_unsynchronised_slices = true;
                    }
                }

                createROIOnImageWindow(di);
            }
        }
        return true;
    }

    protected void createROIOnImageWindow(dicomImage di) {
        // Skips the ROI's own image and any image that already holds a copy, so repeated calls add
        // no duplicates.
        if (di != roiObject.getObjectOverlayParams().getObjectReferences().getDicomImage()
            && !isComplexObjectInDicomImage(di)) {
            // The copy goes into the current layer's multi-slice object, as chosen by
            // getObjectToAddTo(false).
            StudyLayerObjects slo = (StudyLayerObjects) di.getImageLayers().getCurrentLayerObjects().getStudyLayer();
            MultiSliceObject msobj = slo.getObjectToAddTo(false);

            ComplexObject copy = roiObject.copy(msobj, di);
            copy.setEnabled(false);

            Color color = roiObject.getColor();
            // Same RGB as the ROI with alpha 64 of 255: red (255,0,0) becomes (255,0,0,64). The
            // copy is disabled, so it is shown but cannot be edited.
            copy.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 64));
            copies.add(copy);
        }
    }

    private boolean isComplexObjectInDicomImage(dicomImage di) {
        for (ComplexObject complexObject : copies) {
            // Matches images by reference, not by content.
            if (complexObject.getObjectOverlayParams().getObjectReferences().getDicomImage() == di) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onWindowFinish(Viewer window) {
        if (mrActivityFrame != null) {
            mrActivityFrame.setVisible(false);
            mrActivityFrame.dispose();
        }
    }
}
