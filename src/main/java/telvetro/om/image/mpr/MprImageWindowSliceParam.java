package telvetro.om.image.mpr;

import lorratec.om.image.DisplayedImageParam;
import lorratec.om.image.sliceParam;
import lorratec.util.DicomUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

/**
 * The params for a single MPR slice. Also used for the overview and navigation panels.
 */
public class MprImageWindowSliceParam extends DisplayedImageParam {

    private MprImageWindowSliceFilterParam filterParam = new MprImageWindowSliceFilterParam();
    private String mprId = "";


    /**
     * Both the minimum and the default zoom inside are 80%.
     */
    public MprImageWindowSliceParam() {
        // Set the zoomInside value by default at 80%
        zoomInsideMinimum = 80;
        zoomInsideDefault = 80;
        // Every constructor registers this, so filter events, and through them MIP events, reach
        // this param's listeners.
        filterParam.getEventProducer().addEventListener(new WeakEventListener(filterEventListener));
    }

    /**
     * Builds an MPR slice param from a sliceParam
     * 
     * @param sliceParam sliceparam
     */
    public MprImageWindowSliceParam(sliceParam sliceParam) {
        super(sliceParam);
        filterParam.getEventProducer().addEventListener(new WeakEventListener(filterEventListener));
    }

    /**
     * Builds a axial panel param with sensible default values (directly sensible, without signals emitted).
     */
    public static MprImageWindowSliceParam buildAxialPanelParam(MprImageWindow window) {
        return new MprImageWindowSliceParam(buildAxialResliceAxes(window));
    }

    /**
     * Builds a coronal panel param with sensible default values (directly sensible, without signals emitted).
     */
    public static MprImageWindowSliceParam buildCoronalPanelParam(MprImageWindow window) {
        return new MprImageWindowSliceParam(buildCoronalResliceAxes(window));
    }

    /**
     * Builds a sagittal panel param with sensible default values (directly sensible, without signals emitted).
     */
    public static MprImageWindowSliceParam buildSagittalPanelParam(MprImageWindow window) {
        return new MprImageWindowSliceParam(buildSagittalResliceAxes(window));
    }

    /**
     * Builds a native panel param with sensible default values (directly sensible, without signals emitted).
     */
    public static MprImageWindowSliceParam buildNativePanelParam(MprImageWindow window) {
        return new MprImageWindowSliceParam(buildNativeResliceAxes(window));
    }

    /**
     * Keeps the given axes object without copying it. The constructor does not call the other
     * constructors, so the zoom defaults of 80% are not set here.
     */
    public MprImageWindowSliceParam(VoxelResliceAxes axes) {
        filterParam.setVoxelResliceAxes(axes);
        filterParam.getEventProducer().addEventListener(new WeakEventListener(filterEventListener));
    }

    public MprImageWindowSliceFilterParam getFilterParam() {
        return filterParam;
    }

    @Override
    public MprImageWindowSliceParam clone() throws CloneNotSupportedException {
        MprImageWindowSliceParam clone = (MprImageWindowSliceParam)super.clone();
        if (clone.filterParam != null) {
            // The clone gets its own filter and listener, so its filter events reach only the
            // clone's listeners.
            clone.filterParam = new MprImageWindowSliceFilterParam();
            clone.filterParam.copyParams(filterParam);
            clone.filterEventListener = clone.createFilterEventListener();
            clone.filterParam.getEventProducer().addEventListener(new WeakEventListener(clone.filterEventListener));
            clone.setMprId(new String(mprId));
        }
        return clone;
    }

    /**
     * Copies this param in sp, except filters params that are copied by copyParams
     */
    @Override
    public void copyTo(DisplayedImageParam sp) {
        super.copyTo(sp);
        if (sp instanceof MprImageWindowSliceParam) {
            MprImageWindowSliceParam sliceParam = (MprImageWindowSliceParam)sp;
            if (filterParam != null) {
                // Copies values into the target's own filter, so the target keeps its own filter
                // and listeners.
                sliceParam.filterParam.copyParams(filterParam);
            }
            sliceParam.setMprId(mprId);
        }
    }

    /**
     * An event listener for filter param.
     */
    public IEventListener filterEventListener = createFilterEventListener();

    private IEventListener createFilterEventListener() {
        return new IEventListener() {

            @Override
            public void eventReceived(Event evt) {
                getEventProducer().fireEvent(evt);
            }
        };
    }

    /**
     * Builds resliceAxes associated with an axial panel
     */
    public static VoxelResliceAxes buildAxialResliceAxes(MprImageWindow window) {
        double[] data = new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
        return buildResliceAxes(window, data);
    }

    /**
     * Builds resliceAxes associated with a coronal panel
     */
    public static VoxelResliceAxes buildCoronalResliceAxes(MprImageWindow window) {
        // Patient axes data is a row-major 4x4 matrix. Here the second row picks the z direction
        // and the third row the negated y direction.
        double[] data = new double[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1 };
        return buildResliceAxes(window, data);
    }

    /**
     * Builds resliceAxes associated with a saggital panel
     */
    public static VoxelResliceAxes buildSagittalResliceAxes(MprImageWindow window) {
        double[] data = new double[] { 0, 0, -1, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 1 };
        return buildResliceAxes(window, data);
    }

    /**
     * Builds resliceAxes from the patient axes of the first image, falling back to axial axes
     */
    public static VoxelResliceAxes buildNativeResliceAxes(MprImageWindow window) {
        if (window != null && window.getCurrentVoxelData() != null) {
            // Only the first image's axes are used. An empty image list would throw here.
            PatientAxes patientAxes = DicomUtilities.getPatientAxes(window.getDicomImages().get(0));
            if (patientAxes == null) {
                return buildAxialResliceAxes(window);
            } else {
                return buildResliceAxes(window, patientAxes.getData());
            }
        }
        return buildAxialResliceAxes(window);
    }

    /**
     * Same as buildResliceAxes, except that the origin of the given patient axes is converted and set on the result
     */
    public static VoxelResliceAxes buildResliceAxesKeepingOrigin(MprImageWindow window, double[] data) {
        // Without voxel data or an orientation, the patient axes are used as voxel axes unchanged
        // and not normalized.
        if (window == null || window.getCurrentVoxelData() == null || window.getCurrentVoxelData().getPatientOrientation() == null) {
            return new VoxelResliceAxes(data);
        }
        PatientAxes patientAxes = new PatientAxes(data);
        PatientPosition3D patientOrigin = patientAxes.getOrigin();
        PatientOrientation patientOrientation = window.getCurrentVoxelData().getPatientOrientation();
        VoxelResliceAxes voxelResliceAxes = patientOrientation.computeVoxelResliceAxes(patientAxes);
        // The result is normalized first, because setOrigin afterwards would be lost if
        // normalization came later.
        voxelResliceAxes = voxelResliceAxes.getNormalized();
        VoxelPosition3D voxelOrigin = patientOrientation.computeVoxelPosition3D(patientOrigin);
        voxelResliceAxes.setOrigin(voxelOrigin);
        return voxelResliceAxes;

    }

    /**
     * Builds normalized resliceAxes from the given patient axes data
     */
    public static VoxelResliceAxes buildResliceAxes(MprImageWindow window, double[] data) {
        // This has the same fallback as above: the raw data is returned unconverted and not
        // normalized.
        if (window == null || window.getCurrentVoxelData() == null || window.getCurrentVoxelData().getPatientOrientation() == null) {
            return new VoxelResliceAxes(data);
        }
        PatientAxes patientAxes = new PatientAxes(data);
        PatientOrientation patientOrientation = window.getCurrentVoxelData().getPatientOrientation();
        VoxelResliceAxes voxelResliceAxes = patientOrientation.computeVoxelResliceAxes(patientAxes);
        // Only the normalized axes are returned. Their origin is whatever normalization keeps,
        // since no origin is converted here, unlike the method above.
        VoxelResliceAxes normalizedVoxelAxes = voxelResliceAxes.getNormalized();
        return normalizedVoxelAxes;

    }

    /**
     * Set the MPR Id
     */
    public void setMprId(String mprId) {
        this.mprId = mprId;
    }

    /**
     * Get the MPR Id
     * 
     * @return mpr id
     */
    public String getMprId() {
        return mprId;
    }

    @Override
    public String toString() {
        String str = super.toString();
        str += "[" + mprId + "]";
        return str;
    }
}
