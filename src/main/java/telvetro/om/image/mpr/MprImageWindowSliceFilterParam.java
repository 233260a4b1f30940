/*
 * Holds the settings of one MPR slice filter: the current and initial voxel reslice axes, MIP
 * parameters, the interpolation mode, the pixel spacing policy and several display flags. The
 * interpolation mode is read from the mprInterpolationMode application property when an instance
 * is built. Events from the owned MIP params are refired on this object's producer through
 * mipParamsEventListener. The setters in this class fire no events. copyParams moves values
 * between two existing filters without touching their listeners. equals and hashCode cover every
 * value field except the initial axes, so filters with the same settings match.
 */
package telvetro.om.image.mpr;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import java.util.Objects;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.HashCodeUtil;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;
import lorratec.util.geometry.VoxelResliceAxes;

public class MprImageWindowSliceFilterParam {

    /**
     * Used only to report an unrecognised value of the interpolation property.
     */
    private static final Logger MPR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);

    /**
     * How pixel spacing is chosen; AUTO is the default through DEFAULT_PIXEL_SPACING_POLICY.
     */
    public enum PixelSpacingComputation {
        AUTO, X, Y
    }

    final static PixelSpacingComputation DEFAULT_PIXEL_SPACING_POLICY = PixelSpacingComputation.AUTO;

    private final DefaultEventProducer eventProducer = new DefaultEventProducer();

    /**
     * Starts as the identity matrix, with ones at entries 0, 5, 10 and 15 of the 16 values, until
     * setVoxelResliceAxes or copyParams replaces it.
     */
    private VoxelResliceAxes voxelResliceAxes = new VoxelResliceAxes(new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });

    /**
     * Built through the VoxelResliceAxes constructor from the default axes; in this class only
     * storeInitialValue replaces it, and copyParams leaves it alone.
     */
    private VoxelResliceAxes initialVoxelResliceAxes = new VoxelResliceAxes(voxelResliceAxes);

    /**
     * Because it is final, copyParams must copy values into it rather than replace it, which keeps
     * the listener registered in the constructor attached.
     */
    private final MprMipParams mipParams = new MprMipParams();

    private boolean isPerformanceLogged = false;
    private boolean proto = false;
    /**
     * The constructor replaces this start value with the mode read from the mprInterpolationMode
     * property.
     */
    private int interpolationMode = INTERPOLATION_LINEAR;
    private boolean isNavigationPanel = true;
    private boolean keepPatientOrientation = true;
    private boolean isOverviewPanel = false;
    private MprImageWindowSliceFilterParam.PixelSpacingComputation pixelSpacingPolicy = DEFAULT_PIXEL_SPACING_POLICY;

    // Interpolation modes
    public static final int INTERPOLATION_NEAREST_NEIGHBOUR = 0;
    /**
     * These are the values computeInterpolationModeFromProperty returns; setInterpolationMode
     * accepts any int without checking it against them.
     */
    public static final int INTERPOLATION_LINEAR = 1;
    public static final int INTERPOLATION_CUBIC = 3;

    protected MprImageWindowSliceFilterParam() {
        // Field initializers have run by this point, so mipParamsEventListener is already non-null
        // when it is wrapped below.
        interpolationMode = computeInterpolationModeFromProperty("mprInterpolationMode");
        mipParams.getEventProducer().addEventListener(new WeakEventListener(mipParamsEventListener));
    }

    /**
     * @param interpolationProperty the name of the property containing the interpolation mode
     */
    static int computeInterpolationModeFromProperty(String interpolationProperty) {
        // Linear is the fallback. For example, "CUBIC" gives 3 because matching ignores case,
        // "Bicubic" logs an error and returns 1, and a missing or empty property returns 1 without
        // logging.
        int interpolationMode = INTERPOLATION_LINEAR;
        String interpolationModeValue = thisLorratecApplication.getProperties(interpolationProperty);
        // Calling equalsIgnoreCase on the literal keeps a null property value from throwing; the
        // null value fails each test and falls through to the default.
        if ("Cubic".equalsIgnoreCase(interpolationModeValue)) {
            interpolationMode = INTERPOLATION_CUBIC;
        } else if ("NearestNeighbour".equalsIgnoreCase(interpolationModeValue)) {
            interpolationMode = INTERPOLATION_NEAREST_NEIGHBOUR;
        } else if ("Linear".equalsIgnoreCase(interpolationModeValue)) {
            interpolationMode = INTERPOLATION_LINEAR;
        } else if (interpolationModeValue != null && !interpolationModeValue.isEmpty()) {
            MPR_LOGGER
                    .error("Invalid value for the " + interpolationProperty + " property. Valid values are : Cubic, NearestNeighbour, Linear");
        }
        return interpolationMode;
    }

    /**
     * Get voxel reslice axes
     */
    public VoxelResliceAxes getVoxelResliceAxes() {
        return voxelResliceAxes;
    }

    /**
     * Set voxel reslice axes
     */
    public void setVoxelResliceAxes(VoxelResliceAxes voxelResliceAxes) {
        // Stores the given reference; storeInitialValue later builds the initial axes from
        // whatever is stored here.
        this.voxelResliceAxes = voxelResliceAxes;
    }

    /**
     * Get initial voxel reslice axes
     */
    public VoxelResliceAxes getInitialVoxelResliceAxes() {
        return initialVoxelResliceAxes;
    }

    /**
     * Saves current reslice axes as initial value
     */
    public void storeInitialValue() {
        // Replaces the initial axes with a new VoxelResliceAxes built from the current ones; no
        // method in this class calls it on its own.
        initialVoxelResliceAxes = new VoxelResliceAxes(voxelResliceAxes);
    }

    /**
     * Copies the param values but doesn't copy the listeners. Used to copy a MprSliceFilter settings to another one
     * 
     * @param source the param to copy the values from
     */
    public void copyParams(MprImageWindowSliceFilterParam source) {
        // The source axes pass through the VoxelResliceAxes constructor, as in storeInitialValue,
        // instead of having the source's reference assigned.
        voxelResliceAxes = new VoxelResliceAxes(source.voxelResliceAxes);
        mipParams.copyParams(source.mipParams);
        // proto and the initial axes are not among the copied values, so they keep this filter's
        // own settings.
        isPerformanceLogged = source.isPerformanceLogged;
        interpolationMode = source.interpolationMode;
        isNavigationPanel = source.isNavigationPanel;
        isOverviewPanel = source.isOverviewPanel;
        keepPatientOrientation = source.keepPatientOrientation;
        pixelSpacingPolicy = source.pixelSpacingPolicy;

    }

    public MprMipParams getMipParams() {
        return mipParams;
    }

    public boolean isPerformanceLogged() {
        return isPerformanceLogged;
    }

    public void setPerformanceLogged(boolean isPerformanceLogged) {
        this.isPerformanceLogged = isPerformanceLogged;
    }

    public void setProto(boolean proto) {
        this.proto = proto;
    }

    public boolean isProto() {
        return proto;
    }

    public int getInterpolationMode() {
        return interpolationMode;
    }

    public void setInterpolationMode(int interpolationMode) {
        this.interpolationMode = interpolationMode;
    }

    public boolean isNavigationPanel() {
        return isNavigationPanel;
    }

    public void setNavigationPanel(boolean isNavigationPanel) {
        this.isNavigationPanel = isNavigationPanel;
    }

    public boolean isOverviewPanel() {
        return isOverviewPanel;
    }

    public void setOverviewPanel(boolean isOverviewPanel) {
        this.isOverviewPanel = isOverviewPanel;
    }

    public DefaultEventProducer getEventProducer() {
        return eventProducer;
    }

    public void setKeepPatientOrientation(boolean keepPatientOrientation) {
        this.keepPatientOrientation = keepPatientOrientation;
    }

    public boolean isKeepPatientOrientation() {
        return keepPatientOrientation;
    }

    /**
     * An event listener for the mip params; forwards their events.
     */
    @SuppressWarnings("rawtypes")
    public IEventListener mipParamsEventListener = new IEventListener() {
        @Override
        public void eventReceived(Event<?> event) {
            // Refires the received event object unchanged on this filter's producer.
            getEventProducer().fireEvent(event);
        }
    };

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof MprImageWindowSliceFilterParam)) {
            return false;
        }
        MprImageWindowSliceFilterParam p = (MprImageWindowSliceFilterParam) obj;

        // Fields are compared one by one and the first mismatch returns false; the initial axes
        // and the listeners take no part.
        if (interpolationMode != p.interpolationMode) {
            return false;
        }
        if (isNavigationPanel != p.isNavigationPanel) {
            return false;
        }
        if (isOverviewPanel != p.isOverviewPanel) {
            return false;
        }
        if (isPerformanceLogged != p.isPerformanceLogged) {
            return false;
        }
        if (keepPatientOrientation != p.keepPatientOrientation) {
            return false;
        }
        if (proto != p.proto) {
            return false;
        }
        // Axes are compared by value, so two filters with equal but separate axes objects are
        // equal. Separate filters stay equal after copyParams, which creates new axes.
        if (!Objects.equals(voxelResliceAxes, p.voxelResliceAxes)) {
            return false;
        }
        if (pixelSpacingPolicy != p.pixelSpacingPolicy) {
            return false;
        }
        // The last step delegates to the MIP params' equals, so two filters match only when their
        // MIP params also match.
        return mipParams.equals(p.getMipParams());

    }

    @Override
    public int hashCode() {
        // Starts from 23 and folds in each field that equals compares through HashCodeUtil.hash,
        // so equal filters produce equal hashes.
        int result = 23;
        result = HashCodeUtil.hash(result, interpolationMode);
        result = HashCodeUtil.hash(result, isNavigationPanel);
        result = HashCodeUtil.hash(result, isOverviewPanel);
        result = HashCodeUtil.hash(result, isPerformanceLogged);
        result = HashCodeUtil.hash(result, keepPatientOrientation);
        result = HashCodeUtil.hash(result, proto);
        // Hashes the axes object, matching the value comparison used in equals. Separate but equal axes
        // therefore make equal hashes, which keeps the hash contract.
        result = HashCodeUtil.hash(result, voxelResliceAxes);
        result = HashCodeUtil.hash(result, mipParams);
        result = HashCodeUtil.hash(result, pixelSpacingPolicy);
        return result;
    }

    @Override
    public String toString() {
        // Only the spacing policy and the MIP params appear; the axes and flags are left out.
        return "MPR Slice Filter param: spacing = " + pixelSpacingPolicy + " " + mipParams;
    }

    public void setPixelSpacingPolicy(PixelSpacingComputation pixelSpacingPolicy) {
        // Accepts null; equals compares the policy with != like any enum reference.
        this.pixelSpacingPolicy = pixelSpacingPolicy;
    }

    public PixelSpacingComputation getPixelSpacingPolicy() {
        return pixelSpacingPolicy;
    }

}
