package com.lorratec.client;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.MeasureTrackerDataModel;

import java.awt.Rectangle;

import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.om.image.freezeworkspace.states.FrozenStateRestorable;

/**
 * <p>
 * Frozen state of a measure tracker.
 * </p>
 * <p>
 * <b>What is saved :</b>
 * <ul>
 * <li>The measure tracker</li>
 * <li>The window frame bounds</li>
 * </ul>
 * <b>What is restored :</b>
 * <ul>
 * <li>The measure tracker is loaded again</li>
 * <li>Window frame bounds</li>
 * </ul>
 * </p>
 */
public class MeasureTrackerFrozenState implements FrozenStateRestorable
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_FREEZE_WORKSPACE);

	private MeasureTrackerDataModel tracker;

	/**
	 * Stays null when the frame was null at freeze time; restoring then keeps the window's bounds.
	 */
	private Rectangle frameBounds;

	/**
	 * Only the tracker reference is kept, not a copy, so later changes to that model show up when
	 * it is restored.
	 */
	public MeasureTrackerFrozenState(JFrame frame, MeasureTrackerDataModel tracker)
	{
		this.tracker = tracker;
		if (null != frame)
			this.frameBounds = frame.getBounds();
	}

	/*********************************************************************************
	 * @see lorratec.om.image.freezeworkspace.states.FrozenStateRestorable#restoreFrozenState()
	 *********************************************************************************/
	@Override
	public void restoreFrozenState()
	{
		// The state name is appended with no separator after the message text.
		LOGGER.info("Restoring frozen state" + this.getName() + "\n" + this.dumpState());

		// Throws NullPointerException if the frozen tracker was null.
		MeasureTrackerClient.getInstance().loadSpecificMeasureTracker(tracker, tracker.getServerName());
		JFrame frame = MeasureTrackerClient.getInstance().getWindow();
		// Takes the window after loading, since the load may create or replace it.
		if (null != frame && null != frameBounds)
			frame.setBounds(frameBounds);
	}

	/*********************************************************************************
	 * @see lorratec.om.image.freezeworkspace.states.FrozenStateRestorable#getName()
	 *********************************************************************************/
	@Override
	public String getName()
	{
		return "MeasureTrackerFrozenState";
	}

	/*********************************************************************************
	 * @see lorratec.om.image.freezeworkspace.states.FrozenStateRestorable#dumpState()
	 *********************************************************************************/
	@Override
	public String dumpState()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DUMP::").append(getName()).append("\n");
		sb.append("\tBounds : ").append(frameBounds) //
			.append("\n");
		// Fails on a null tracker, and so does the restore log message that calls this method.
		sb.append("\tTrackerId : ").append(tracker.getId()) //
			.append("\n");
		return sb.toString();
	}
}
