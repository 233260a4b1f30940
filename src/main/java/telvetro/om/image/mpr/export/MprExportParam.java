/*
 * Holds the parameters of one MPR export and keeps scope, slice counts and slice spacing
 * consistent. The scope is split into an up part and a down part around the current plane, and the
 * total slice count is up + down + 1. The lock mode decides what follows a scope change: with
 * LOCK_SPACE_BETWEEN_SLICES the counts are recomputed, otherwise the spacing is. Most setters fire
 * a change event only when the value really differs. The constructor reads its defaults from
 * application properties, and saveCurrentValues writes some of them back.
 */
package telvetro.om.image.mpr.export;

import java.util.ArrayList;
import java.util.List;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.export.LockMode;
import lorratec.om.image.export.MprExportType;
import lorratec.util.VectorUtilities;
import lorratec.util.event.IEventProducer;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.export.events.MprExportParamChangedEvent;

/**
 * This class handles all the exportation parameters
 * and provides convenient methods to calculate derived values of theses parameters.
 * 
 */
public class MprExportParam {

    private static final String SLICE_NUMBER_PROPERTY = "mpr.export.sliceNumber";
    private static final String GAP_PROPERTY = "mpr.export.gap";
    private static final String SPACE_BETWEEN_SLICES_PROPERTY = "mpr.export.spaceBetweenSlices";
    private static final String ANGLE_PPROPERTY = "mpr.export.angle";
    private static final String TYPE_PROPERTY = "mpr.export.type";

    private MprExportType exportType = MprExportType.PARALLEL;
    private double upScope = 25;
    private double downScope = 25;
    private double spaceBetweenSlices = 2;
    private LockMode lockMode = LockMode.LOCK_SPACE_BETWEEN_SLICES;
    private int upSliceNumber;
    private int downSliceNumber;
    private double rotateAngle = 4;
    private SpacePosition3D rotationAxe = new SpacePosition3D(0, 0, 1);
    private List<VoxelPosition3D> curvedMprMarkers = new ArrayList<VoxelPosition3D>();
    private final IEventProducer eventProducer;

    private double direction = 1;

    public MprExportParam(IEventProducer eventProducer) {
        this.eventProducer = eventProducer;
        // Up and down counts share one property, so after loading they start equal.
        upSliceNumber = thisLorratecApplication.getIntProperty(SLICE_NUMBER_PROPERTY, 25);
        downSliceNumber = thisLorratecApplication.getIntProperty(SLICE_NUMBER_PROPERTY, 25);
        // A missing or zero spacing falls back to the GAP property, which defaults to 2.
        spaceBetweenSlices = thisLorratecApplication.getFloatProperty(SPACE_BETWEEN_SLICES_PROPERTY, 0.0F);
        if (spaceBetweenSlices == 0) {
            spaceBetweenSlices = thisLorratecApplication.getFloatProperty(GAP_PROPERTY, 2.0F);
        }
        rotateAngle = thisLorratecApplication.getFloatProperty(ANGLE_PPROPERTY, 10.0F);
        exportType = MprExportType.readFromProperty(TYPE_PROPERTY);
        // Counts below 5 are raised to 5 on each side.
        if (upSliceNumber < 5) {
            upSliceNumber = 5;
        }
        if (downSliceNumber < 5) {
            downSliceNumber = 5;
        }
        // Scope is derived from counts times spacing, e.g. 25 × 2 = 50 on each side.
        updateScope();
    }

    public void adjustParam(ImageSlice is) {
        // If 90% of the smaller slice dimension is below the total scope, that value is split
        // equally. For example, a 100×100 slice gives 90, so a scope of 100 becomes 45 and 45.
        double max = Math.min(is.getWidth(), is.getHeight()) * 0.9;
        if (max < getScope()) {
            setScope(max / 2.0, max / 2.0);
        }
    }

    public double getUpScope() {
        return upScope;
    }

    public double getDownScope() {
        return downScope;
    }

    protected void updateParamFromScope() {
        if (lockMode == LockMode.LOCK_SPACE_BETWEEN_SLICES) {
            updateSliceNumber();
        } else {
            updateGap(getSliceNumber());
        }
    }

    protected void updateScope() {
        // Recomputes both scopes from the counts with no event fired; called here from the
        // constructor.
        upScope = upSliceNumber * spaceBetweenSlices;
        downScope = downSliceNumber * spaceBetweenSlices;
    }

    protected void updateGap(int sliceNumber) {
        // Example: a scope of 100 with 51 slices gives a spacing of 2; a count of 0 or 1 takes the
        // whole scope as the spacing.
        spaceBetweenSlices = sliceNumber > 1 ? getScope() / (sliceNumber - 1) : getScope();
    }

    protected void updateSliceNumber() {
        // Each side is rounded on its own: an up scope of 45 with spacing 2 gives 22.5, which
        // rounds to 23.
        upSliceNumber = Math.round((float) (upScope / spaceBetweenSlices));
        downSliceNumber = Math.round((float) (downScope / spaceBetweenSlices));
    }

    /**
     * @return the scope relative to one image plane
     */
    public double getScope() {
        return upScope + downScope;
    }

    public void setDeltaScope(double deltaScope) {
        // Moves the boundary between the two sides and keeps the total. Counts are recomputed
        // whatever the lock mode, and the values are not clamped at zero.
        upScope -= deltaScope;
        downScope += deltaScope;
        updateSliceNumber();
        fireParamChangedEvent();
    }

    /** Scope is relative to a slice plane */
    public void setScope(double upScope, double downScope) {
        if (this.upScope != upScope || this.downScope != downScope) {
            // Negative inputs are clamped to 0 before the dependent values are updated.
            this.upScope = upScope > 0 ? upScope : 0;
            this.downScope = downScope > 0 ? downScope : 0;
            updateParamFromScope();
            fireParamChangedEvent();
        }
    }

    /** Scope is relative to a slice plane */
    public void setScope(double scope) {
        if (getScope() != scope) {
            // With up 25 and down 25, a scope of 30 keeps down at 25 and sets up to 5. A scope of
            // 20 sets down to 20 and up to 0.
            if (getDownScope() > scope) {
                downScope = scope;
                upScope = 0;
            } else {
                upScope = scope - downScope;
            }
            updateParamFromScope();
            fireParamChangedEvent();
        }
    }

    public double getSpaceBetweenSlices() {
        return spaceBetweenSlices;
    }

    public double getGap(MprImageWindowSlice is) {
        // Spacing minus the MIP slab size of the slice's filter; it is negative when the slab is
        // thicker than the spacing.
        return spaceBetweenSlices - is.getFilter().getParam().getMipParams().getMipSize();
    }

    public void setSpaceBetweenSlices(double spaceBetweenSlices) {
        if (this.spaceBetweenSlices != spaceBetweenSlices) {
            // Keeps the scope and recomputes the counts even when the lock mode is not
            // spacing-locked.
            this.spaceBetweenSlices = spaceBetweenSlices;
            updateSliceNumber();
            fireParamChangedEvent();
        }
    }

    public int getSliceNumber() {
        return upSliceNumber + downSliceNumber + 1;
    }

    public int getUpSliceNumber() {
        return upSliceNumber;
    }

    public int getDownSliceNumber() {
        return downSliceNumber;
    }

    public void setSliceNumber(int sliceNumber) {
        if (getSliceNumber() != sliceNumber) {
            // Spacing is derived from the requested total, then each side is rounded on its own.
            // With equal sides an even request lands on .5 per side, so the resulting count can
            // differ from the request.
            updateGap(sliceNumber);
            updateSliceNumber();
            fireParamChangedEvent();
        }
    }

    public double getDirection() {
        return direction;
    }

    public void setDirection(double direction) {
        // Normalized to -1, 0 or 1 before the comparison, so 3 and 5 count as the same direction.
        direction = Math.signum(direction);
        if (this.direction != direction) {
            this.direction = direction;
            fireParamChangedEvent();
        }
    }

    public void fireParamChangedEvent() {
        // Without a producer the change is applied silently.
        if (eventProducer != null) {
            eventProducer.fireEvent(new MprExportParamChangedEvent(this, this));
        }
    }

    public void saveCurrentValues() {
        // Stores half the total by integer division: 51 slices is saved as 25, which loads back as
        // 25 per side.
        thisLorratecApplication.setProperty(SLICE_NUMBER_PROPERTY, "" + getSliceNumber() / 2);
        thisLorratecApplication.setProperty(SPACE_BETWEEN_SLICES_PROPERTY, "" + spaceBetweenSlices);
        thisLorratecApplication.setProperty(ANGLE_PPROPERTY, "" + rotateAngle);
        thisLorratecApplication.setProperty(TYPE_PROPERTY, exportType.getPropertyValue());

        // Properties are set in memory either way; they are written to user parameters only on a
        // writable file system.
        if (!thisLorratecApplication.isReadOnlyFileSystem())
            thisLorratecApplication.saveUserParameters(null, VectorUtilities.toVector(new String[] {
                    SLICE_NUMBER_PROPERTY, SPACE_BETWEEN_SLICES_PROPERTY, ANGLE_PPROPERTY, TYPE_PROPERTY }));
    }

    public double getRotateAngle() {
        return rotateAngle;
    }

    public void setRotateAngle(double rotateAngle) {
        if (this.rotateAngle != rotateAngle) {
            this.rotateAngle = rotateAngle;
            eventProducer.fireEvent(new MprExportParamChangedEvent(this, this));
        }
    }

    public MprExportType getExportType() {
        return exportType;
    }

    public void setExportType(MprExportType exportType) {
        if (this.exportType != exportType) {
            this.exportType = exportType;
            eventProducer.fireEvent(new MprExportParamChangedEvent(this, this));
        }
    }

    public SpacePosition3D getRotationAxe() {
        return rotationAxe;
    }

    public void setRotationAxe(SpacePosition3D rotationAxe) {
        if (!this.rotationAxe.equals(rotationAxe)) {
            this.rotationAxe = rotationAxe;
            eventProducer.fireEvent(new MprExportParamChangedEvent(this, this));
        }
    }

    public List<VoxelPosition3D> getCurvedMprMarkers() {
        // Returns the stored list itself, which the marks actor iterates on every paint.
        return curvedMprMarkers;
    }

    public void addCurvedMprMarker(VoxelPosition3D marker) {
        // Only the first marker is compared, so a point approximately equal to it is rejected
        // while repeats of any other marker are accepted.
        if (curvedMprMarkers.isEmpty() || !curvedMprMarkers.get(0).equalsApprox(marker)) {
            curvedMprMarkers.add(marker);
            eventProducer.fireEvent(new MprExportParamChangedEvent(this, this));
        }
    }

    public void clearCurvedMprMarkers() {
        if (!curvedMprMarkers.isEmpty()) {
            curvedMprMarkers.clear();
            eventProducer.fireEvent(new MprExportParamChangedEvent(this, this));
        }
    }

    public void swapScope() {
        // Swaps scopes and counts together so each side keeps its own spacing; no event is fired.
        if (upScope != downScope) {
            double tmpScope = upScope;
            upScope = downScope;
            downScope = tmpScope;
            int tmpNbrOfSl = upSliceNumber;
            upSliceNumber = downSliceNumber;
            downSliceNumber = tmpNbrOfSl;
        }
    }

    public void setLockMode(LockMode lockMode) {
        // Affects only later scope changes and fires no event.
        this.lockMode = lockMode;
    }

    public LockMode getLockMode() {
        return lockMode;
    }
}
