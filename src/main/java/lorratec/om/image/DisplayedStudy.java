/*
 * Holds a dicomStudy together with its ImageWindowParam, a StudyLayerPlane and a
 * DicomImageAndParamList with one DicomImageAndParam per slice, built by a pluggable factory.
 * Events raised by that list are re-fired on the study's own event producer through a forwarding
 * listener, so observers subscribe only to the study. The factory must be set after the study,
 * since setting it builds or rebuilds the per-slice list from the study's data. Cloning gives the
 * copy its own producer, listener and list, cloned per slice, while sharing the layer and the
 * underlying dicomStudy. Mammography helpers qualify images, convert old viewer indices once per
 * instance and adjust the open mammography windows.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.awt.Viewer2DComparator;
import lorratec.awt.ViewerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.layer.StudyLayerPlane;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.DicomUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * This class is used to handle a dicomStudy to draw.
 * <p>
 * It encapsulates only the global parameters used to open it. The detailed
 * parameters of each slice are store inside the dicomImage class.
 */
public class DisplayedStudy implements Cloneable {
    /**
     * Used only to log per-slice clone failures.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();


    /** dicomStudy this DisplayedStudy is based on */
    private dicomStudy dicomStudy;

    /** parameters associated with this DisplayedStudy. */
    private ImageWindowParam parameters;

    /**
     * Shared by reference: clone hands the same layer to the copy.
     */
    private StudyLayerPlane layer;


    /**
     * Re-fires every event it receives on the owning study's producer, unchanged, so list events
     * reach the study's listeners.
     */
    private static final class ForwardDicomImageAndParamsListListener implements IEventListener {
        private final DisplayedStudy displayedStudy;


        public ForwardDicomImageAndParamsListListener(DisplayedStudy ds) {
            displayedStudy = ds;
        }

        public void eventReceived(final Event event) {
            displayedStudy.getEventProducer().fireEvent(event);
        }
    }

    /**
     * This factory creates a <code>DicomImageAndParam</code> object constructed for the given
     * <code>dicomImage</code>.
     */
    public static interface DicomImageAndParamsFactory {
        /**
         * Called once per slice when the list is built and once per addDicomImage call. It is also
         * called once as a probe whose result is used only for its class when an existing list is
         * checked.
         */
        DicomImageAndParam createNewDicomImageAndParam(DisplayedStudy displayedStudy, dicomImage dicomImage);
    }

    /** An <code>DefaultEventProducer</code> for the events of this <code>DisplayedStudy</code>. */
    private DefaultEventProducer eventProducer = new DefaultEventProducer();

    /** The associated <code>DicomImageAndParam</code> list. Must not be <code>null</code> */
    private DicomImageAndParamList dicomImageAndParams = new DicomImageAndParamList();

    /** The factory to construct new <code>DicomImageAndParam</code> objects. */
    private DicomImageAndParamsFactory dicomImageAndParamFactory;

    /**
     * Becomes true after the first mammography index conversion, so convertOldIndex runs at most
     * once per instance; super.clone copies the current value into clones.
     */
    private boolean oldIndexConverted;

    /** used to forward the events of the DicomImageAndParam list to the event producer of this study */
    private IEventListener forwardDicomImageAndParamsListListener = new ForwardDicomImageAndParamsListListener(this);


    /**
     * Constructs a <code>DisplayedStudy</code> with default table
     * <p>
     * The <code>DicomImageAndParamsFactory</code> is given later.
     */
    public DisplayedStudy() {
        // Without this subscription, changes to the per-slice list would never reach listeners of
        // the study.
        this.dicomImageAndParams.getEventProducer().addEventListener(forwardDicomImageAndParamsListListener);
    }

    /**
     *
     * @param ds the dicomStudy
     * @param iwp The <code>ImageWindowParam</code> object associated with this <code>DisplayedStudy</code>
     */
    public DisplayedStudy(dicomStudy ds, ImageWindowParam iwp) {
        this();
        // Parameters are set before the study because setDicomStudy adjusts them; in the reverse
        // order getImageWindowParam would still be null and the nuclear-medicine defaults would be
        // skipped.
        this.setImageWindowParam(iwp);
        this.setDicomStudy(ds);
    }

    /**
     * @return the dicomStudy
     */
    public dicomStudy getDicomStudy() {
        return dicomStudy;
    }

    /**
     * @param ds the dicomStudy to set
     */
    public void setDicomStudy(dicomStudy ds) {
        this.dicomStudy = ds;
        // For a nuclear-medicine study with parameters present, saturation computing is switched
        // on unless isMinMaxCB is true, and online SUV is switched on for SUV studies. A null
        // study or null parameters change nothing beyond the field.
        if (ds != null) {
            if (ds.isNuclearMedicine()) {
                if (this.getImageWindowParam() != null) {
                    if (!this.getImageWindowParam().isMinMaxCB()) {
                        this.getImageWindowParam().setSaturationComputingUsed(true);
                    }
                    if (ds.isSUVStudy()) {
                        this.getImageWindowParam().setOnlineSUV(true);
                    }
                }
            }
        }
    }

    /**
     * @return the parameters
     */
    public ImageWindowParam getImageWindowParam() {
        return parameters;
    }

    /**
     * @param parameters the parameters to set
     */
    public void setImageWindowParam(ImageWindowParam parameters) {
        this.parameters = parameters;
    }

    @Override
    public DisplayedStudy clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the producer, forwarding listener and list would
        // be shared with the original; the next lines replace each of them so the events of the
        // copy and of the original stay apart.
        DisplayedStudy ds = (DisplayedStudy) super.clone();
        ds.eventProducer = new DefaultEventProducer();
        ds.forwardDicomImageAndParamsListListener = new ForwardDicomImageAndParamsListListener(ds);
        ds.dicomImageAndParams = new DicomImageAndParamList();
        ds.dicomImageAndParams.getEventProducer().addEventListener(ds.forwardDicomImageAndParamsListListener);
        if (parameters != null) {
            ds.parameters = parameters.cloneMe();
        }
        ds.setDicomStudy(this.getDicomStudy());
        ds.setImageWindowParam((this.getImageWindowParam() != null) ? this.getImageWindowParam().cloneMe() : null);
        //the layer is shared with the clone
        ds.setStudyLayer(layer);
        // Each entry is cloned into the new list, which fires events on the clone's producer. An
        // entry that fails to clone is logged and skipped, so the copy can end up with fewer
        // slices.
        for (DicomImageAndParam originaldicomImageAndParam : this.dicomImageAndParams) {
            try {
                DicomImageAndParam clone = originaldicomImageAndParam.clone();
                ds.dicomImageAndParams.add(clone);
            } catch (CloneNotSupportedException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        //FIXME: this might create a new object while the original might not use the factory at all!
        if (this.dicomImageAndParamFactory != null) {
            ds.setDicomImageAndParamFactory(this.dicomImageAndParamFactory);
        }
        return ds;
    }

    /**
     * @return the layer
     */
    public StudyLayerPlane getStudyLayer() {
        return layer;
    }

    public void setStudyLayer(StudyLayerPlane layer) {
        this.layer = layer;
    }

    /**
     * Set the MPR images computed from the dicom slices.
     * @param mprImages
     */
    public void setMprImages(List<dicomImage[]> mprImages) {
        // Delegates to the dicomStudy, so a study must be set first or a NullPointerException
        // follows.
        this.getDicomStudy().setMprImages(mprImages);
    }

    /**
     * Return the MPR images computed from the dicom slices.
     * @return the array of dicom images of the MPR images
     */
    public dicomImage[] getMprImages() {
        return this.getDicomStudy().getMprDicomImages();
    }


    /**
     * This method compute the estimated memory size needed to display this study.
     *
     * @param viewerType the type of viewer
     *
     * @return the estimated memory size
     */
    public long getEstimatedMemorySize(final ViewerType viewerType) {
        // The 3D path is taken when either the argument or the stored parameters ask for
        // VIEWER_3D. The estimate then comes from the ortho window factory found for a one-study
        // list, and only when no factory is found does it fall back to the uncompressed size
        // below.
        if (viewerType == ViewerType.VIEWER_3D
                || (this.getImageWindowParam() != null
                && this.getImageWindowParam().getViewerType() == ViewerType.VIEWER_3D)) {
            final OrthoWindowFactory factory = OrthoWindowUtilities.getFactory(new DisplayedStudyList(this));
            if (factory != null) {
                return factory.getEstimatedMemorySize(this);
            }
        }

        // The returned Long is unboxed, so it must not be null; for example, 52,428,800 bytes
        // gives 52,431,800.
        Long estimatedUncompressedSize = this.getDicomStudy().getEstimatedUncompressedSize();
        return estimatedUncompressedSize + 3000l; /* fixed additional size */
    }

    /**
     * Get the associated <code>DicomImageAndParamList</code>.
     * <p>
     * May return an empty <code>DicomImageAndParamList</code> but never <code>null</code>
     *
     * @return the associated <code>DicomImageAndParamList</code>.
     */
    public DicomImageAndParamList getDicomImageAndParams() {
        return this.dicomImageAndParams;
    }

    /**
     * Sets the associated <code>DicomImageAndParamFactory</code>.
     * <p> The set <code>DicomImageAndParamFactory</code> must be associated to the defined
     * <code>dicomImages</code>
     *
     * @param displayedParamFactory the newly associated <code>DicomImageAndParamFactory</code>.
     */
    public void setDicomImageAndParamFactory(DicomImageAndParamsFactory displayedParamFactory) {
        // Order matters: the study must already be set, and the factory is used at once. Setting
        // it builds the per-slice list, or rebuilds it when the existing entries have another
        // class.
        this.dicomImageAndParamFactory = displayedParamFactory;
        this.createDicomImageAndParams();
    }


    /**
     * Creates the <code>DicomImageAndParams</code> objects for this list.
     * <p>
     * This method uses the set <code>DicomImageAndParamsFactory</code>.
     */
    private void createDicomImageAndParams(){
        // Two paths: an empty list is filled with one entry per image of the study, in the study's
        // order. A non-empty list is rebuilt only when its first entry's class differs from what
        // the factory produces, and is left alone otherwise.
        dicomStudy ds = this.getDicomStudy();
        //FIXME: this will only work as long as the class changed is the same for all eventually available dicomimageandparams
        if(!this.dicomImageAndParams.isEmpty()){
            DicomImageAndParam existingdicomImageAndParam = this.dicomImageAndParams.get(0);
            Class<? extends DicomImageAndParam> aClass = existingdicomImageAndParam.getClass();
            DicomImageAndParamsFactory factory = dicomImageAndParamFactory;
            // A throwaway entry is created for the first image just to learn which class the
            // factory builds; it is never added.
            Class<? extends DicomImageAndParam> factClass = factory.createNewDicomImageAndParam(this,existingdicomImageAndParam.getDicomImage()).getClass();
            if(!aClass.equals(factClass)){
                // The snapshot is taken before clearing, since clear empties the list that the
                // rebuild reads from.
                List<DicomImageAndParam> existingdicomImageAndParams = new ArrayList<DicomImageAndParam>(this.dicomImageAndParams.getList());
                this.dicomImageAndParams.clear();
                for (DicomImageAndParam dicomImageAndParam : existingdicomImageAndParams) {
                    DicomImageAndParam newdicomImageAndParam = this.dicomImageAndParamFactory.createNewDicomImageAndParam(this, dicomImageAndParam.getDicomImage());
                    // Copying the old parameters into the new entry keeps the per-slice settings
                    // across the rebuild.
                    dicomImageAndParam.getParameters().copyTo(newdicomImageAndParam.getParameters());
                    this.dicomImageAndParams.add(newdicomImageAndParam);
                }
            }
        }
        else{
            // Requires a non-null study; an empty data list leaves the list empty.
            List<dicomImage> data = ds.getData();
            for (dicomImage dcmImage : data) {
                DicomImageAndParam dicomImageAndParam = this.dicomImageAndParamFactory.createNewDicomImageAndParam(this, dcmImage);
                this.dicomImageAndParams.add(dicomImageAndParam);
            }
        }
    }

    public DefaultEventProducer getEventProducer() {
        return eventProducer;
    }

    public DicomImageAndParamList getSelectedDicomImageAndParams() {
        DicomImageAndParamList result = new DicomImageAndParamList();
        if (this.dicomImageAndParams == null) {
            return result;
        }
        // Entry i is taken when slice i of the study is selected, so the list order must match the
        // study's slice order. For example, with three entries and slices 0 and 2 selected, the
        // result holds entries 0 and 2. The result is a new list holding the same entry objects.
        for (int i = 0; i < dicomImageAndParams.size(); i++) {
            if (this.getDicomStudy().isSelected(i)) {
                result.add(this.dicomImageAndParams.get(i));
            }
        }
        return result;
    }

    /**
     * Adds a slice to the general table and to the associated <code>DicomImageAndParamList</code>
     *
     * @param dicomImage the <code>dicomImage</code>.
     *
     * @return the added <code>DicomImageAndParam</code> created for <code>dicomImage</code>.
     */
    public DicomImageAndParam addDicomImage(dicomImage dicomImage) {
        // The slice joins the study before its entry is built. The factory must already be set, or
        // a NullPointerException follows after the study has already changed.
        this.getDicomStudy().addThisSliceToStudy(dicomImage);
        final DicomImageAndParam newDicomImageAndParam = this.dicomImageAndParamFactory.createNewDicomImageAndParam(this, dicomImage);
        this.dicomImageAndParams.add(newDicomImageAndParam);
        return newDicomImageAndParam;
    }

    public boolean isFirstResolutionAvailable() {
        // Scans from the last entry to the first and stops at the first null entry or entry in
        // state 2; an empty list yields true.
        for (int i = this.getDicomImageAndParams().size() - 1; i >= 0; i--) {
            final DicomImageAndParam dicomImageAndParam = this.getDicomImageAndParams().get(i);
            if (dicomImageAndParam == null) {
                return false;
            }
            else if (dicomImageAndParam.getState() == 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * initialize mammo image params
     *
     * @param di dicom image used to create mammo params
     * @return true if the image should be refreshed, false otherwise
     */
    protected boolean initMammoParams(final dicomImage di) {
        // refresh starts true and turns false in one case only: a classified study in MAMMO mode
        // with a layout for the image, a SOP Class UID other than the literal below, decompression
        // not finished and no study URL.
        boolean refresh = true;
        // Taken once at the start and reused in the MAMMO block below.
        final boolean firstResOfEachImageAvailable = this.isFirstResolutionAvailable();

        // SOP Class UID (0008,0016)
        String sopClass = di.getDicomHeader().getTLVString(0x00080016);

        if (di.getDicomStudy().getMammoClassification() != null) {
            final dicomStudy ds = this.getDicomStudy();

            // The layout may be null; then the image is not qualified and no index conversion
            // happens.
            final InstanceDisplayLayout idl = ds.getInstanceDisplayLayout(di);
            if (idl != null) {
                idl.qualifyImage(di, ds);
            }
            if (this.parameters.getMode() == ViewerMode.MAMMO) {
                if (idl != null) {
                    if (!"1.2.840.10008.5.1.4.1.1.13.1.3".equals(sopClass)) { //not breast tomosynthesis
                        // Runs once per instance, the first time a qualifying image with a layout
                        // arrives in MAMMO mode.
                        if (!this.oldIndexConverted) {
                            this.convertOldIndex(idl);
                            this.oldIndexConverted = true;
                        }
                        // A study with a URL counts as ready even when this image's decompression
                        // has not finished.
                        if (di.isDecompressionFinished() || getDicomStudy().getUrl() != null) {
                            refresh = true;
                        }
                        else {
                            refresh = false;
                        }
                    }
                }
            }
        }

        // Runs independently of the mammography classification; only the parameters' mode and the
        // header's mammo flag gate it, and this.parameters must be non-null here.
        if (this.parameters.getMode() == ViewerMode.MAMMO) {
            if (di.getDicomHeader().isMammoImage()) {
                if (firstResOfEachImageAvailable) {
                    Viewer2DComparator.notifyFirstResolutionAvailable(this.getDicomStudy());
                }
                // The outline is computed only when the property is true (default true) and the
                // image is fully decompressed; otherwise it is skipped for this call.
                if (thisLorratecApplication.getBooleanProperty("mammoComputeOutline", true)) {
                    if (di.isDecompressionFinished()) {
                        di.initMammoImageInformations();
                    }
                }
            }
        }

        return refresh;
    }

    private void convertOldIndex(final InstanceDisplayLayout idl) {
        // Looks up the first viewer of the study's dm reference; conversion happens only if that
        // viewer is an ImageWindow, and the dm reference id is passed along.
        final Viewer viewer = ViewerManager.getFirstViewer(this.getDicomStudy().getDmRef());
        if (viewer instanceof ImageWindow) {
            final ImageWindow iw = (ImageWindow) viewer;
            iw.getImageWindowParam().convertOldIndex(idl, this.getDicomStudy().getDmRef().getId());
        }
    }

    /**
     * Optimize the 2D MAMMO index and if it exist the others viewers 2D.
     */
    private void optimizeIndex() {
        // Returns early unless the first viewer for this study is an ImageWindow in MAMMO mode.
        Viewer viewer = ViewerManager.getFirstViewer(this.getDicomStudy().getDmRef());
        if (viewer != null && viewer instanceof ImageWindow) {
            ImageWindow iw = (ImageWindow) viewer;
            if (iw.getImageWindowParam().getMode() != ViewerMode.MAMMO) {
                return;
            }
            // The window is looked up again by the dm reference id of that window's own study,
            // before its open history windows are gathered.
            iw = (ImageWindow) ViewerManager.getFirstViewer(iw.getDicomStudy().getDmRef().getId());
            final List<ImageSliceViewer> viewers = HangingProtocolManager.getInstance().getOpenHistoryWindows(iw);
            final List<ImageWindow> windows = new ArrayList<ImageWindow>();
            for (ImageSliceViewer imageSliceViewer : viewers) {
                if (imageSliceViewer instanceof ImageWindow) {
                    windows.add((ImageWindow) imageSliceViewer);
                }
            }
            if (windows != null) {
                // When the main window's index changed, copySliceIndex is applied from the main
                // window's parameters to each gathered window's parameters.
                boolean optimizedIndex = iw.getImageWindowParam().optimizeIndex(windows);
                if (optimizedIndex) {
                    for (ImageWindow window : windows) {
                        ImageWindowParam imageWindowParam = window.getImageWindowParam();
                        iw.getImageWindowParam().copySliceIndex(imageWindowParam);
                    }
                }

                final List<DisplayedStudy> studies = new ArrayList<DisplayedStudy>();
                for (ImageWindow window : windows) {
                    studies.add(window.getBaseDisplayedStudy());
                }
                final HangingProtocolData hp = HangingProtocolManager.getInstance().getHangingProtocol(iw, null);

                // If the optimizer reports changed bounds for the base studies under the hanging
                // protocol, each window closes its continuous viewers and reloads from its own
                // parameters.
                if (DisplayOptimizer.optimizeViewerBoundsForSingleImage(studies, hp)) {
                    for (ImageWindow imageWindow : windows) {
                        ViewerManager.closeContinuousViewers(VectorUtilities.newVector(imageWindow.getDicomStudy().getDmRef().getId()), imageWindow);
                        imageWindow.updateFromImageWindowParam(imageWindow.getImageWindowParam(), true);
                    }
                }

                // Windows whose study is in a tomo context, per isTomoContext, are skipped. For
                // the rest, a redraw is forced only when optimizeMatrix returns false and the
                // index changed.
                for (ImageWindow window : windows) {
                    if (window != null) {
                        if (window.getDicomStudy() != null && !DicomUtilities.isTomoContext(window.getDicomStudy())) {
                            if (!window.optimizeMatrix(true)) {
                                if (optimizedIndex) {
                                    window.redrawInside();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Renumber the study.
     */
    public void renumberImages() {
        // The study is renumbered first, then entry i gets slice number i; for example, the third
        // entry gets 2. This relies on the list following the study's slice order.
        this.getDicomStudy().renumberImages();
        for (int i = 0; i < this.getDicomImageAndParams().size(); i++) {
            this.getDicomImageAndParams().get(i).getParameters().setSliceNumber(i);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DisplayedStudy)) return false;

        DisplayedStudy that = (DisplayedStudy) o;

        // Compares every field, including the event producer and the forwarding listener, so
        // equality also depends on how those classes define equals. hashCode combines the same
        // fields and must change together with this method.
        if (oldIndexConverted != that.oldIndexConverted) return false;
        if (dicomStudy != null ? !dicomStudy.equals(that.dicomStudy) : that.dicomStudy != null) return false;
        if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null) return false;
        if (layer != null ? !layer.equals(that.layer) : that.layer != null) return false;
        if (eventProducer != null ? !eventProducer.equals(that.eventProducer) : that.eventProducer != null)
            return false;
        if (dicomImageAndParams != null ? !dicomImageAndParams.equals(that.dicomImageAndParams) : that.dicomImageAndParams != null)
            return false;
        if (dicomImageAndParamFactory != null ? !dicomImageAndParamFactory.equals(that.dicomImageAndParamFactory) : that.dicomImageAndParamFactory != null)
            return false;
        return forwardDicomImageAndParamsListListener != null ? forwardDicomImageAndParamsListListener.equals(that.forwardDicomImageAndParamsListListener) : that.forwardDicomImageAndParamsListListener == null;
    }

    @Override
    public int hashCode() {
        // Uses the usual combination with a multiplier of 31 over the fields used in equals, with
        // 0 for null fields and 1 or 0 for the flag.
        int result = dicomStudy != null ? dicomStudy.hashCode() : 0;
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        result = 31 * result + (layer != null ? layer.hashCode() : 0);
        result = 31 * result + (eventProducer != null ? eventProducer.hashCode() : 0);
        result = 31 * result + (dicomImageAndParams != null ? dicomImageAndParams.hashCode() : 0);
        result = 31 * result + (dicomImageAndParamFactory != null ? dicomImageAndParamFactory.hashCode() : 0);
        result = 31 * result + (forwardDicomImageAndParamsListListener != null ? forwardDicomImageAndParamsListListener.hashCode() : 0);
        result = 31 * result + (oldIndexConverted ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DisplayedStudy{" +
                "dicomImageAndParamFactory=" + dicomImageAndParamFactory +
                ", dicomStudy=" + dicomStudy +
                ", parameters=" + parameters +
                ", layer=" + layer +
                ", eventProducer=" + eventProducer +
                ", dicomImageAndParams=" + dicomImageAndParams +
                ", forwardDicomImageAndParamsListListener=" + forwardDicomImageAndParamsListListener +
                ", oldIndexConverted=" + oldIndexConverted +
                '}';
    }
}
