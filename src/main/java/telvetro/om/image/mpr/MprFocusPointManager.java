/*
 * Holds one 3D voxel focus point and sends each accepted change to registered listeners as a
 * FocusPointEvent through a DefaultEventProducer. A request passes through setFocusPoint in a
 * fixed order. It is first projected onto the optional constraining slice. It is then nudged onto
 * the bounds when just outside them, and rejected if it is still outside. State is updated and the
 * event fired only when the point, the adjusting flag or the force flag calls for it. The same
 * displacement is then handed to an optional slave manager, so linked managers move together.
 * Bounds and slice are plain settable state, read again on every request.
 */
package telvetro.om.image.mpr;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.util.DebugTools;
import lorratec.util.TimingUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.enums.MprLoggerSubCategory;
import telvetro.om.image.mpr.events.FocusPointEvent;
import telvetro.om.image.mpr.workspaces.MprDebug;

public class MprFocusPointManager implements IEventProducer {
	private static final Logger MPR_PERF_LOGGER = LoggerFactory.getInstance().getLogger(
			LoggerCategory.PERF_CORE, MprLoggerSubCategory.MPR_MPR);
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(
			LoggerCategory.TM_MPR);

	/**
	 * Starts at the voxel origin; until bounds are set, any point is accepted.
	 */
	private VoxelPosition3D focusPoint = new VoxelPosition3D(0, 0, 0);
	private DefaultEventProducer eventProducer = new DefaultEventProducer();

	/**
	 * Bounds are enforced only when both are non-null, so setting just one of them has no effect
	 * in setFocusPoint.
	 */
	private VoxelPosition3D lowerBound;
	private VoxelPosition3D upperBound;

	/**
	 * Adjusting flag of the last accepted request; a change in this flag alone fires an event even
	 * when the point has not moved.
	 */
	private boolean isAdjusting = false;

	private String name;

	/**
	 * Receives this manager's displacement after each fired change; a slave that has its own slave
	 * passes the displacement on in turn.
	 */
	private MprFocusPointManager slave;

	private MprImageWindowSlice constrainSlice = null;

	public MprFocusPointManager(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public VoxelPosition3D getFocusPoint() {
		return focusPoint;
	}

	public boolean setFocusPoint(VoxelPosition3D focusPoint) {
		// Early exit skips projection, bounds checks and events when the request matches the
		// current point within equalsApprox tolerance, and still reports success.
		if (getFocusPoint().equalsApprox(focusPoint)) {
			return true;
		}
		return setFocusPoint(focusPoint, false);
	}

	public boolean setFocusPoint(VoxelPosition3D focusPoint, boolean isAdjusting) {
		return setFocusPoint(focusPoint, isAdjusting, false);
	}

	public boolean setFocusPoint(VoxelPosition3D focusPoint, boolean isAdjusting,
			boolean forceUpdate) {
		// this is done to not spend this whole stuff if not logging level trace
		String timeStamp = "";
		if (LOGGER.isTraceEnabled()) {
			timeStamp = DebugTools.getTimeStamp(System.currentTimeMillis());
		}
		// built regardless of the logging level
		String logMsgPrefix = "Request to update the focus point to " + focusPoint + (LOGGER.isTraceEnabled() ? " @" + timeStamp : "");
		String logMsg = "";
		// Both the slice and its axes must be present; the projection replaces the requested point
		// before the bounds checks, so bounds apply to the projected point.
		if (constrainSlice != null && constrainSlice.getVoxelResliceAxes() != null) {
			VoxelPosition3D constrainedFocusPoint = constrainSlice.getVoxelResliceAxes().computeProjection(focusPoint);
			if (LOGGER.isDebugEnabled()) {
				logMsg = logMsgPrefix + ", constraining slice is present, replacing it (by its orthogonal projection to the slice) with " + constrainedFocusPoint;

			}
			focusPoint = constrainedFocusPoint;
		} else {
			if (LOGGER.isDebugEnabled()) {
				logMsg = logMsgPrefix;
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(logMsg);
		}
		if (lowerBound != null && upperBound != null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("{} Checking bounds (Lower: {},: Upper {})",  logMsgPrefix, lowerBound, upperBound);
			}
			// Capping changes focusPoint in place. With lower X 0 and margin 0.1, an X of -0.05
			// becomes 0 and passes, while -0.2 is left unchanged and is rejected by the bounds
			// test below.
			boolean wasCapped = capPointWhenCloseToBounds(focusPoint, 0.1);
			if (wasCapped && LOGGER.isTraceEnabled()) {
				LOGGER.trace("{}:  replacing it (by caped position to bounds) with {}",  logMsgPrefix, focusPoint);
			}
			if (!focusPoint.isWithinBounds(lowerBound.getX(), upperBound.getX(), lowerBound
					.getY(), upperBound.getY(), lowerBound.getZ(), upperBound.getZ())) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("{} discarded, unable to set as it is outside the bounds (Lower: {},: Upper {})", logMsgPrefix, lowerBound, upperBound);
				}

				// This is the only path that returns false: state, listeners and slave are all
				// left untouched.
				return false;
			}
		}
		if (!this.focusPoint.equalsApprox(focusPoint) || isAdjusting != this.isAdjusting || forceUpdate) {
			// The delta is taken before the field is overwritten. Moving from (10,10,10) to
			// (12,10,10) gives (2,0,0), and a slave at (5,5,5) is then asked to move to (7,5,5).
			VoxelPosition3D delta = focusPoint.minus(this.focusPoint);
			this.focusPoint = focusPoint;
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("{}, done{}", logMsgPrefix, lowerBound != null && upperBound != null ?", with bounds check (Lower: " + lowerBound + ",: Upper {" + upperBound + "}) passed" : ".");
			}
			// delay the isAdjusting state change
			this.isAdjusting = isAdjusting;

			// this is the main work, it is timed
			long startTime = System.currentTimeMillis();

			// The event carries the point already stored in the field and the new adjusting flag,
			// so listeners reading back from this manager see the updated state.
			fireEvent(new FocusPointEvent(this, focusPoint, isAdjusting));

			long endTime = System.currentTimeMillis();
			if (MprDebug.isDisplayMprWindowTiming()) {
				MprDebug.setLastRenderingTime(endTime - startTime);
				MPR_PERF_LOGGER
						.debug(String.format("[i] Time to update slices: %7s",
								TimingUtilities.durationToString(endTime - startTime)));
			}

			// Update the slave too
			if (slave != null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("{}, slave '{}' focus point present, setting it too ", logMsgPrefix, slave.getName());
				}
				// The slave is called through the one-argument overload, so it applies its own
				// slice, bounds and equality check, always as non-adjusting; its return value is
				// ignored.
				slave.setFocusPoint(slave.getFocusPoint().plus(delta));
			}
		}
		return true;
	}

	/**
	 * Each axis is handled on its own, and only a coordinate strictly outside a bound by less than
	 * errorMargin is snapped onto it; the result tells whether any axis changed.
	 */
	private boolean capPointWhenCloseToBounds(VoxelPosition3D point, double errorMargin) {
		boolean capped = false;
		if (lowerBound != null && point.getX() < lowerBound.getX()
				&& Math.abs(point.getX() - lowerBound.getX()) < errorMargin) {
			point.setX(lowerBound.getX());
			capped = true;
		} else if (upperBound != null && point.getX() > upperBound.getX()
				&& Math.abs(point.getX() - upperBound.getX()) < errorMargin) {
			point.setX(upperBound.getX());
			capped = true;
		}

		if (lowerBound != null && point.getY() < lowerBound.getY()
				&& Math.abs(point.getY() - lowerBound.getY()) < errorMargin) {
			point.setY(lowerBound.getY());
			capped = true;
		} else if (upperBound != null && point.getY() > upperBound.getY()
				&& Math.abs(point.getY() - upperBound.getY()) < errorMargin) {
			point.setY(upperBound.getY());
			capped = true;
		}

		if (lowerBound != null && point.getZ() < lowerBound.getZ()
				&& Math.abs(point.getZ() - lowerBound.getZ()) < errorMargin) {
			point.setZ(lowerBound.getZ());
			capped = true;
		} else if (upperBound != null && point.getZ() > upperBound.getZ()
				&& Math.abs(point.getZ() - upperBound.getZ()) < errorMargin) {
			point.setZ(upperBound.getZ());
			capped = true;
		}
		return capped;
	}

	@Override
	public void addEventListener(IEventListener listener) {
		eventProducer.addEventListener(listener);
	}

	@Override
	public void removeEventListener(IEventListener listener) {
		eventProducer.removeEventListener(listener);
	}

	public IEventListener[] getEventListeners() {
		return eventProducer.getEventListeners();
	}

	public int countListeners() {
		return eventProducer.countListeners();
	}

	@Override
	public void fireEvent(Event event) {
		eventProducer.fireEvent(event);
	}

	/**
	 * A null for either value turns off bounds checking; the current point is not re-checked
	 * against new bounds until the next request.
	 */
	public void setBounds(VoxelPosition3D lowerBound, VoxelPosition3D upperBound) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	public MprImageWindowSlice getConstrainSlice() {
		return constrainSlice;
	}

	/**
	 * Set a plane to which the focus point does not move out
	 *
	 * @param constrainSlice
	 *            the plane to set
	 */
	public void setConstrainSlice(MprImageWindowSlice constrainSlice) {
		this.constrainSlice = constrainSlice;
		// Re-applies the current point so it is projected onto the new slice at once and listeners
		// hear of it; passing the stored flag keeps the adjusting state as it was.
		this.setFocusPoint(getFocusPoint(), isAdjusting);
	}

	/**
	 * Other fp manager, to which the delta value is set
	 *
	 * @param slave
	 *            the slave
	 */
	public void setSlave(MprFocusPointManager slave) {
		this.slave = slave;
	}
}
