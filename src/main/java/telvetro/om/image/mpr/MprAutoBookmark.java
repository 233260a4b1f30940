/*
 * Watches the window, its workspace, the "main" focus point manager and every slice and slice
 * filter, and turns some of their events into bookmarks. Events flagged as still adjusting are
 * ignored. A focus point or axes event records the state snapshotted at the previous navigation
 * event, if that event is older than the navigation timeout, and then takes a fresh snapshot and
 * time. MIP and export events record the current state at once. Every recording passes through
 * addToHistory, which drops the origin and any focus point already bookmarked by this instance.
 */
package telvetro.om.image.mpr;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;

import lorratec.awt.AdjustingEvent;
import lorratec.om.image.ImageSlice;
import lorratec.util.DateUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.events.AxesEvent;
import telvetro.om.image.mpr.events.FocusPointEvent;
import telvetro.om.image.mpr.events.MipEvent;
import telvetro.om.image.mpr.export.events.MprExportEndEvent;
import telvetro.om.image.mpr.export.events.MprExportStartEvent;

/**
 * Monitors window updates and records bookmarks for certain events which are taken from different
 * sources.
 * 
 */
public class MprAutoBookmark implements IEventListener {

	private static final Logger MPR_LOGGER = LoggerFactory.getInstance().getLogger(
			LoggerCategory.TM_MPR);

	private final MprImageWindow window;
	private final MprBookmarkHistory history;

	/**
	 * Null until the first navigation event; it is set together with lastParams, so when it is
	 * non-null lastParams is too.
	 */
	private Calendar lastFocusPointChangeDate = null;
	private MprImageWindowParam lastParams = null;

	/**
	 * Never cleared, so a focus point is auto-bookmarked at most once per instance, even after the
	 * history has dropped that entry.
	 */
	private List<VoxelPosition3D> savedFocusPoints = new ArrayList<VoxelPosition3D>();

	/**
	 * The code treats this value as milliseconds when it is added to the last navigation time.
	 */
	private static long navigationTimeout = DateUtilities.parseDurationProperty("30 sec");

	/**
	 * Creates a new instance of MprAutoBookmark.
	 * 
	 * @param window
	 *            The window to which this auto bookmark relates to.
	 */
	public MprAutoBookmark(MprImageWindow window) {
		this.window = window;
		this.history = window.getBookmarkHistory();

		window.getExportManager().addEventListener(this);
		window.getMprImageWindowParam().getEventProducer().addEventListener(this);
		window.getWorkspace().getParam().getEventProducer().addEventListener(this);
		window.getFocusPointManager("main").addEventListener(this);

		for (ImageSlice slice : window.getImageSlices()) {
			slice.getEventProducer().addEventListener(this);
			((MprImageWindowSlice) slice).getFilter().getEventProducer().addEventListener(this);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.util.event.IEventListener#eventReceived(lorratec.util.event.Event)
	 */
	@Override
	public void eventReceived(Event event) {
		// Only the final, non-adjusting event of a drag counts, so intermediate positions never
		// produce bookmarks.
		if (event instanceof AdjustingEvent && ((AdjustingEvent) event).isAdjusting()) {
			return;
		}

		// navigation
		if (event instanceof FocusPointEvent || event instanceof AxesEvent) {

			if (lastFocusPointChangeDate != null) {
				Calendar expiration = (Calendar) lastFocusPointChangeDate.clone();
				expiration.add(Calendar.MILLISECOND, (int) navigationTimeout);

				Calendar now = Calendar.getInstance();
				// Example: navigation at t=0 stores a snapshot; the next navigation at t=45s is
				// past t=30s, so the t=0 state is recorded, i.e. the place the user rested at.
				if (now.after(expiration)) {
					addToHistory(lastParams);

					if (MPR_LOGGER.isDebugEnabled()) {
						String slice = "?";
						if (event.getSource() instanceof MprImageWindowSlice) {
							MprImageWindowSlice mprSlice = (MprImageWindowSlice) event.getSource();
							slice = mprSlice.getMprId();
						}
						MPR_LOGGER.debug("MprAutoBookmark: saving bookmark for slice " + slice);
					}
				}
			}

			lastFocusPointChangeDate = Calendar.getInstance();
			lastParams = window.buildParam();

		}
		// mip and export
		else if ((event instanceof MipEvent) || (event instanceof MprExportStartEvent)
				|| (event instanceof MprExportEndEvent)) {
			addToHistory(window.buildParam());
			// Keeps the navigation snapshot current without resetting the navigation timer.
			lastParams = window.buildParam();
		}
	}

	/**
	 * Adds a given parameter to the history.
	 * 
	 * @param params
	 *            The parameter to be added.
	 */
	public void addToHistory(MprImageWindowParam params) {
		VoxelPosition3D focusPoint = params.getFocusPoint();
		// do not bookmark the origin
		if (focusPoint.equalsApprox(new VoxelPosition3D(0.0, 0.0, 0.0))) {
			return;
		}
		// skip focus points that have been bookmarked already
		boolean add = true;
		// Linear scan with approximate equality, so nearly equal points count as duplicates.
		for (VoxelPosition3D pos : savedFocusPoints) {
			if (focusPoint.equalsApprox(pos)) {
				add = false;
				break;
			}
		}
		if (add) {
			history.doRecord(params);
			// Stored only after a successful record, so skipped points are never remembered.
			savedFocusPoints.add(focusPoint);
		}
	}
}
