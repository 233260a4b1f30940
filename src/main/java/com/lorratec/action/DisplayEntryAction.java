/*
 * Action that asks the client to display its entry at a given column.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerEntry;

import java.awt.event.ActionEvent;

import lorratec.util.LanguageCommon;

public class DisplayEntryAction extends EntryAction {
	private static final String ID = "DisplayEntry";

	/**
	 * Column index fixed at construction and passed unchanged to the display call.
	 */
	private int column;

	public DisplayEntryAction(MeasureTrackerEntry entry, int column) {
		super(entry, ID, LanguageCommon.translate("Display entry"), "folder_16.png");
		this.column = column;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		MeasureTrackerClient.getInstance().displayEntry(getEntry(), column);
	}
}
