package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerEntry;

import java.awt.event.ActionEvent;

import lorratec.util.LanguageCommon;

/**
 * Class SelectEntryAction handling the selection of an entry.
 * 
 */
public class SelectEntryAction extends EntryAction {

	/** The Constant ID. */
	private static final String ID = "SelectEntry";

	/**
	 * Instantiates a new select entry action.
	 *
	 * @param entry the entry
	 */
	public SelectEntryAction(MeasureTrackerEntry entry) {
		// This entry action is created without an icon.
		super(entry, ID, LanguageCommon.translate("Select entry"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// A null entry does nothing.
		if (getEntry() != null) {
			MeasureTrackerClient.getInstance().selectEntry(getEntry());
		}
	}
}
