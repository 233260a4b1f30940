/*
 * Runs a background thread that applies refresh records queued by the watched dicom study to the
 * viewers of the study's document. Progress is reported as a percentage of the compressor's
 * resolution count. The constructor opens an overview viewer for the study and then starts the
 * thread. Producers call refresh(), which appends to refreshInfos under this object's monitor and
 * may block on queueEmptiedSemaphore while the queue is above limits taken from the viewers. The
 * thread sleeps on this object while the queue is empty and leaves its loop once finish() has set
 * FINISH and the queue has drained, or after an OutOfMemoryError. It then marks matching viewers
 * finished, may initialise study layers, fires the document-loaded callback and releases its
 * references through closeAll().
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * The dicomWindowSpy thread watches an input <code>dicomStudy</code> data structure,
 * and refreshes the viewers of its document each time refresh information is queued.
 * 	    Multiple Caller Support.
 * 		Several callers may share the same dicomWindowSpy.
 * 	Each caller registers through <code>increaseNumberOfDicomStudySpies()</code> and calls
 * <code>finish()</code> when done; the thread only stops once every caller has finished.
 * @see ImageWindow
 * @see dicomStudy
 */

public class dicomWindowSpy extends Thread implements WindowSpy, IEventListener {

    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Implemented by viewers that bound how far decompression may run ahead of display;
     * computeMaxMinQueueSizeLimits reads both values from such a viewer.
     */
    public interface MaximumDecompressionQueueSizeViewer {

        int getMaximumDecompressionQueueSize();

        /**
         * Must not be null once the maximum is below Integer.MAX_VALUE, because
         * getMinimumQueueSizeLimit unboxes the stored value to int.
         */
        Integer getMinimumDecompressionQueueSize();
    }

    /**
     * Default refresh record: the index to refresh next and how many resolutions it adds, which
     * run() sums to compute progress.
     */
    public static class BasicRefreshInfo implements WindowSpy.RefreshInfo {


        /**
         * The -1 defaults are always overwritten, since both constructors set these fields.
         */
        private int nextToRefresh = -1;
        private int nbResAdded = -1;
        private DMManager.DocumentLoadedCallback documentLoadedCallback = null;

        /**
         * A single-argument record counts as one added resolution.
         */
        public BasicRefreshInfo(int nextToRefresh) {
            this(nextToRefresh, 1);
        }

        public BasicRefreshInfo(int nextToRefresh, int nbResAdded) {
            this.nextToRefresh = nextToRefresh;
            this.nbResAdded = nbResAdded;
        }

        @Override
        public String toString() {
            return "BasicRefreshInfo{next=" +nextToRefresh+", nbRes="+nbResAdded+"}";
        }

        @Override
        public int getNextToRefresh() {
            return nextToRefresh;
        }

        @Override
        public int getNbResAdded() {
            return nbResAdded;
        }

        @Override
        public void refreshViewer(Viewer viewer, int progress) {
            // run() calls this on the Swing event thread for ImageWindow viewers and on the spy
            // thread for all others.
            viewer.refresh(this, progress);
        }

        @Override
        public DMManager.DocumentLoadedCallback getDocumentLoadedCallback() {
            return documentLoadedCallback;
        }

        public void setDocumentLoadedCallback(DMManager.DocumentLoadedCallback documentLoadedCallback) {
            this.documentLoadedCallback = documentLoadedCallback;
        }
    }

    /**
     * the <code>dicomStudy</code> to watch
     */
    dicomStudy ds = null;
    /**
     * queue of refresh informations
     */
    List<WindowSpy.RefreshInfo> refreshInfos = new ArrayList<>();
    /**
     * Flags describing the state of the watch dog
     * idle on first creation, turned into FINISH once every caller has finished
     */
    static int IDLE = 1, FINISH = 2;

    /**
     * the URL of the viewer opened for the watched study
     */

    ViewerURL v = null;

    /**
     * the state of the watch dog; FINISH quits the life of the thread
     */
    int state = IDLE;

    /**
     * Set by run() after an OutOfMemoryError; it ends the loop and makes refresh() stop queuing
     * and return false.
     */
    boolean outOfMemory = false;

    /**
     * Number of registered callers; finish() decrements it and sets FINISH only when it reaches
     * zero or below.
     */
    private int numberOfDicomStudySpies = 0;

    private String layersPath = null;
    private DMManager.DocumentLoadedCallback documentLoadedCallback;

    /**
     * Monitor on which producers blocked in refresh() wait; run() notifies it after a removal that
     * leaves the queue at or below the minimum limit.
     */
    private Object queueEmptiedSemaphore = new Object();
    /**
     * Both limits stay null until computeMaxMinQueueSizeLimits first fills them.
     */
    private Integer maximumQueueSizeLimit = null;
    private Integer minimumQueueSizeLimit = null;

    /**
     * Keep a reference to the DM viewers, allowing to quickly iterate on them
     */
    private List<Viewer> viewers = null;

    /**
     * Set when run() gets a null viewer list; refresh() then returns false.
     */
    private boolean abort = false;

    /**
     * Taken from dssParam.getForcedViewerParams() and passed to playItOverview.
     */
    private ImageWindowParam imageWindowParam = null;

    /**
     * the dicomWindowSpy constructor initializes its containers
     * and starts a thread for watching the input dicom study
     *
     * @param d input dicom study
     * @param dssp study spy parameters (may be null)
     */

    public dicomWindowSpy(dicomStudy d, dssParam dssp) {
        // Delegates with serieAlreadyLoaded set to false.
        this(d, dssp, false);
    }

    public dicomWindowSpy(dicomStudy d, dssParam dssp, boolean serieAlreadyLoaded) {
        super("DicomWindowSpy");
        ds = d;
        if (dssp != null) {
            this.imageWindowParam = dssp.getForcedViewerParams();
            this.documentLoadedCallback = dssp.getDocumentLoadedCallback();
        }

        // A fresh increment from dicomStudy distinguishes this viewer instance, and num is the
        // study's index among its document's elements; with index 2 and increment 7 the title
        // reads "<doc name> me 2 (n°7)".
        String inst = String.valueOf(dicomStudy.getIncrement());
        int num = ds.getDmRef().getElementsVector().indexOf(ds);
        v = new ViewerURL(thisLorratecApplication.getName(), ds.getDmRef().getId(), ds.getId(), inst, ds.getDmRef().getName() + " me " + num + " (n°" + inst + ")");

        // Tools are switched to the linked-viewers domain before the viewer opens only when the
        // caller asked for the last user-navigated viewer and at least one comparison group
        // exists.
        if (imageWindowParam!=null && imageWindowParam.isViewerMustBeLastUserNavigated() && ComparisonManager.getInstance().getNumberOfComparisonGroups()>0){

            // comparison tools domain
            imageWindowParam.setToolsApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Manually setting the upcoming viewer for study '{}' in comparison mode as is was requested to be set as LastUserNavigated. Probably a document opening related to a display measure trigger", d.getId());
            }
        }

        // The viewer may be null, in which case no progress line is set and the callback is not
        // told about an opened viewer.
        Viewer viewer = ds.playItOverview(v, "", imageWindowParam, serieAlreadyLoaded);

        if (viewer != null) {
            viewer.setInfoLine(Language.translate("Decompressing images"), 2);
            viewer.setProgressState(0, 2);
        }

        if (documentLoadedCallback != null && viewer!=null) {
            Set<Viewer> viewers = new HashSet<>();
            viewers.add(viewer);
            documentLoadedCallback.onViewerOpened(viewers);
        }

        // Started last, so run() begins only after every field above has been set.
        start();
    }

    /**
     * the thread itself: a continuous loop testing the input dicom study
     */
    @Override
    public void run() {
        // Listening for viewer creation and removal lets eventReceived drop the cached viewer
        // list.
        ViewerManager.getEventProducer().addEventListener(new WeakEventListener(this));

        long nbRefreshes = 0;
        boolean firsttime = true;
        boolean sstop = false;
        while (((!sstop) && (!outOfMemory))) {
            if (!refreshInfos.isEmpty()) {
                try {
                    // Studies whose name contains "-CTI" get computeHW once, before the first
                    // record is applied.
                    if (firsttime) {
                        firsttime = false;
                        if (ds.getName().contains("-CTI")) {
                            ds.computeHW();
                        }
                    }

                    final WindowSpy.RefreshInfo thisRI;
                    // The record is read without being removed, so it still counts toward the
                    // queue size that producers compare against the limits until it has been
                    // applied.
                    synchronized (this) {
                        thisRI = refreshInfos.get(0);
                    }

                    // The count is cumulative across records, so progress only grows.
                    nbRefreshes += thisRI.getNbResAdded();
                    List<? extends Viewer> docViewers = getViewers();
                    if (docViewers == null) {
                        abort = true;
                    }
                    for (final Viewer tempviewer : docViewers) {
                        try {
                            // Example: 3 resolutions added so far out of 12 gives (int)(300.0 /
                            // 12) = 25; any exception other than OutOfMemoryError, including one
                            // from this cast, is logged and the next viewer is tried.
                            final int progress = (int) ((100.0 * nbRefreshes) / ((DicomStudyCompressor) ds.getCompressor()).getNumberOfResolutions());

                            final WindowSpy.RefreshInfo finalRI = thisRI;
                            // invokeAndWait blocks until the event thread has applied the record,
                            // so ImageWindow viewers see records in queue order.
                            if (tempviewer instanceof ImageWindow) {
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalRI.refreshViewer(tempviewer, progress);
                                    }
                                });
                            } else {
                                finalRI.refreshViewer(tempviewer, progress);
                            }
                        } catch (OutOfMemoryError e) {
                            // Rethrown so the outer handler stops the whole spy, while any other
                            // failure only skips this viewer.
                            throw e;
                        } catch (Throwable e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                } catch (OutOfMemoryError oeme) {
                    // On out of memory the loop ends, a dialog is shown for the viewer chosen by
                    // getViewer(), and the children of the document are killed when it is a dm.
                    outOfMemory = true;
                    LOGGER.error("(" + (ds == null ? "ds == null" : ds.getId())
                            + "): STOPPING because " + oeme.getMessage(), oeme);
                    LorratecDialog.outOfMemoryDialog(getViewer());
                    if (ds != null) {
                        DocMM study = ds.getDmRef();
                        if (study instanceof dm) {
                            ((dm) study).killChildren();
                        }
                    }
                } catch (Throwable f) {
                    LOGGER.error("(" + (ds == null ? "ds == null" : ds.getId())
                            + "): " + f.getMessage(), f);
                }

                int size;
                synchronized (this) {
                    // The record is removed whether or not applying it succeeded, so a failing
                    // record is not retried.
                    refreshInfos.remove(0);
                    size = refreshInfos.size();
                }

                synchronized (queueEmptiedSemaphore) {
                    // Example: with a maximum of 10 and a minimum of 5, a producer blocked at size
                    // 10 is woken once the size falls to 5; with no limiting viewer the minimum is
                    // Integer.MIN_VALUE and this never fires.
                    if (size <= getMinimumQueueSizeLimit()) {
                        queueEmptiedSemaphore.notifyAll();
                    }
                }

            } else {
                // FINISH is honoured only on an empty queue, so every record queued before
                // finish() is still applied.
                if (state == FINISH) {
                    sstop = true;
                }
                try {
                    synchronized (this) {
                        // Re-checked under the monitor so a notify from refresh() or finish()
                        // between the isEmpty test and wait() is not lost; the timeout caps each
                        // wait at one second.
                        if (refreshInfos.isEmpty() && (!sstop) && (!outOfMemory)) {
                            wait(1000);
                        }
                    }
                } catch (Exception e0) {
                    LOGGER.error("(" + (ds == null ? "ds == null" : ds.getId()) + "): Exception in sleep: " + e0.getMessage(), e0);
                }
            }
        }

        // when done or on out of memory

        List<? extends Viewer> viewers = getViewers();
        // Picks the first visible slice viewer whose state 2 is neither 0 nor 1 to receive the
        // study layers.
        ImageSliceViewer isv = null;
        for (final Viewer tempviewer : viewers) {
            if (tempviewer instanceof ImageSliceViewer) {
                final ImageSliceViewer thisIw = (ImageSliceViewer) tempviewer;
                if (isv == null && tempviewer.isVisible() && thisIw.getState(2) != 0 && thisIw.getState(2) != 1) {
                    isv = thisIw;
                }
            }
        }

        // Scans every viewer, not only this document's: viewers of this study are marked
        // decompression-finished and reported to the callback, while other study viewers have a
        // progress bar left at 100 reset to 0.
        List<Viewer> list = ViewerManager.getViewerList();
        Set<Viewer> concernedViewers = new HashSet<>();
        for (final Viewer tempviewer : list) {
            if (tempviewer instanceof DicomStudyViewer) {
                JProgressBar progressBar = ((DicomStudyViewer) tempviewer).getProgressBar();

                if (((DicomStudyViewer) tempviewer).getDicomStudy() == ds) {
                    tempviewer.setDecompressionFinished();
                    concernedViewers.add(tempviewer);
                } else {
                    if (progressBar != null && progressBar.getValue() == 100) {
                        progressBar.setValue(0);
                    }
                }
            }
        }

        if (isv != null) {

            if (ds != null && ds.getStudyLayers() != null) {

                try {
                    // layersPath is null unless setLayersPath was called.
                    ds.getStudyLayers().initLayers(isv, layersPath);
                } catch (Throwable e) {
                    LOGGER.error("unable to init layers", e);
                }
            }
        }

        if (documentLoadedCallback != null) {
            documentLoadedCallback.onDocumentLoaded(concernedViewers);
        }

        // Releases the study, URL and queue only after viewers, layers and callback have been
        // handled.
        this.closeAll();
    }

    @Override
    public List<? extends Viewer> getViewers() {
        // The cached list is reused until eventReceived clears it on viewer creation or removal.
        if (viewers != null) {
            return viewers;
        }
        if (ds != null && ds.getDmRef() != null) {
            Vector<Viewer> list = ViewerManager.getViewerListForDoc(ds.getDmRef().getId());
            List<Viewer> result = VectorUtilities.collect(list, new Condition<Viewer>() {
                @Override
                public boolean test(Viewer viewer) {
                    if (viewer instanceof DicomStudyViewer) {
                        dicomStudy viewerStudy = ((DicomStudyViewer) viewer).getDicomStudy();
                        // A study viewer is kept only when its study and the watched study agree
                        // on whether their names start with "FUSION"; viewers of other kinds
                        // always pass.
                        if (viewerStudy.getName().startsWith("FUSION") != ds.getName().startsWith("FUSION")) {
                            return false;
                        }
                    }
                    return true;
                }
            });
            this.viewers = result;
            return result;
        }
        // An empty, uncached list is returned when there is no study or document, for example
        // after closeAll().
        return new ArrayList<>();
    }

    /**
     * method called by the dicom study in order to refresh the spy;
     * the refresh info is queued, waiting first while the queue is full
     *
     * @param refreshInfo dicom study refresh info to refresh to
     * @return true if successfully added, false if an out of memory occured or the spy aborted
     */
    @Override
    public boolean refresh(WindowSpy.RefreshInfo refreshInfo) {
        // After an out-of-memory stop nothing more is queued.
        if (!outOfMemory) {
            int size;
            synchronized (this) {
                size = refreshInfos.size();
            }

            // The producer blocks once the queue reaches the maximum limit and resumes only after
            // it drops to the minimum limit; without any limiting viewer the maximum is
            // Integer.MAX_VALUE and it never blocks.
            if (size >= getMaximumQueueSizeLimit()) {
                try {
                    do {

                            synchronized (queueEmptiedSemaphore) {
                                synchronized (this) {
                                    // The size is re-read while holding queueEmptiedSemaphore, so
                                    // a notifyAll from run() between this check and wait() is not
                                    // missed.
                                    size = refreshInfos.size();
                                }
                                if (size > getMinimumQueueSizeLimit()) {
                                    queueEmptiedSemaphore.wait();
                                }
                            }

                        synchronized (this) {
                            size = refreshInfos.size();
                        }
                    } while (size > getMinimumQueueSizeLimit());
                }
                catch (InterruptedException e) {
                    // An interruption ends the wait early, and the record is still queued.
                    LOGGER.error(e.getMessage(), e);
                }
            }

            synchronized (this) {
                refreshInfos.add(refreshInfo);
                // Wakes run() if it is waiting on an empty queue.
                notifyAll();
            }
        }
        // Returns false when out of memory or aborted, even if the record was queued just before.
        return (!outOfMemory && !abort);
    }

    private int getMinimumQueueSizeLimit() {
        computeMaxMinQueueSizeLimits();
        return minimumQueueSizeLimit;
    }

    private int getMaximumQueueSizeLimit() {
        computeMaxMinQueueSizeLimits();
        return maximumQueueSizeLimit;
    }

    public void computeMaxMinQueueSizeLimits() {
        // Computed once: the limits start at MAX_VALUE and MIN_VALUE (no limit), and each limiting
        // viewer whose maximum is below Integer.MAX_VALUE overwrites both, so the last such viewer
        // in getViewers() order wins; the values are kept even when the viewer list changes later.
        if (maximumQueueSizeLimit == null || minimumQueueSizeLimit == null) {
            maximumQueueSizeLimit = Integer.MAX_VALUE;
            minimumQueueSizeLimit = Integer.MIN_VALUE;
            for (Viewer viewer : getViewers()) {
                if (viewer instanceof MaximumDecompressionQueueSizeViewer) {
                    MaximumDecompressionQueueSizeViewer maxViewer = (MaximumDecompressionQueueSizeViewer) viewer;
                    int max = maxViewer.getMaximumDecompressionQueueSize();
                    if (max < Integer.MAX_VALUE) {
                        maximumQueueSizeLimit = max;
                        minimumQueueSizeLimit = maxViewer.getMinimumDecompressionQueueSize();
                    }
                }
            }
        }
    }

    @Override
    public void increaseNumberOfDicomStudySpies() {
        numberOfDicomStudySpies++;
    }

    @Override
    public void finish() {
        // Example: after two registrations the first finish leaves 1 and the second reaches 0 and
        // sets FINISH; with no registration a single finish goes to -1 and also stops the thread.
        if (--numberOfDicomStudySpies <= 0) {
            synchronized (this) {
                state = FINISH;
                // Wakes run() so it can see FINISH without waiting out the one-second timeout.
                notify();
            }
        }
    }

    @Override
    public synchronized void closeAll() {
        ds = null;
        v = null;
        refreshInfos.clear();
        refreshInfos = null;
    }

    /**
     * Prefers a viewer whose state 2 is neither 0 nor 1 and that is still decompressing, then any
     * viewer with such a state, then the first viewer, or null when there are none; run() uses it
     * for the out-of-memory dialog.
     */
    public Viewer getViewer(){
        List<? extends Viewer> viewers = getViewers();
        for(Viewer viewer:viewers){
            if(viewer.getState(2) != 0 && viewer.getState(2) != 1 && !viewer.isDecompressionFinished()){
                return viewer;
            }
        }

        for(Viewer viewer:viewers){
            if(viewer.getState(2) != 0 && viewer.getState(2) != 1){
                return viewer;
            }
        }

        return viewers.isEmpty()?null : viewers.get(0);
    }

    public void setLayersPath(String path) {
        layersPath = path;
    }

    @Override
    public boolean isOutOfMemory() {
        return outOfMemory;
    }

    @Override
    public void setDocumentLoadedCallback(DMManager.DocumentLoadedCallback documentLoadedCallback) {
        this.documentLoadedCallback = documentLoadedCallback;
    }

    @Override
    public void eventReceived(Event event) {
        if (event instanceof ViewerManager.NewViewerEvent || event instanceof ViewerManager.RemoveViewerEvent) {
            // Only the viewer list is reset; queue size limits computed earlier are kept.
            this.viewers = null;  // invalidate the cached viewer list
        }
    }
}
