package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerEntry;

import java.awt.event.ActionEvent;

import lorratec.util.LanguageCommon;

/**
 * Class SetBaselineEntryAction handling the set of entry as a new baseline.
 * 
 */
public class SetBaselineEntryAction extends EntryAction {

	/** The Constant ID. */
	private static final String ID = "SetBaselineEntry";

	/**
	 * Instantiates a new sets the baseline entry action.
	 *
	 * @param entry the entry
	 */
	public SetBaselineEntryAction(MeasureTrackerEntry entry) {
		super(entry, ID, LanguageCommon.translate("Set as baseline"), "mt_baseline.png");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// This runs only when enabled, which requires a non-null entry.
		MeasureTrackerClient.getInstance().setBaselineEntry(getEntry());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#isActionEnabled()
	 */
	@Override
	public boolean isActionEnabled() {
		// Requires an entry that is not already the baseline and a follow-up that is not closed;
		// this checks closed, not finished.
		return getEntry() != null && !getEntry().isBaseline() && !MeasureTrackerClient.getInstance().isMeasureTrackerClosed();
	}
}
