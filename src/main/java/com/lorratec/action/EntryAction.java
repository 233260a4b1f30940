/*
 * Base for actions bound to one measure tracker entry. Each constructor forwards its identity
 * arguments to Action and then stores the entry, so subclasses read it back with getEntry.
 */
package com.lorratec.action;

import com.lorratec.model.MeasureTrackerEntry;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionIdentity;

/**
 * This class represents the action with an entry.
 */
public abstract class EntryAction extends Action {
	private MeasureTrackerEntry entry;

	public EntryAction(MeasureTrackerEntry entry, String id, String name, String iconFileName) {
		super(id, name, iconFileName);
		setEntry(entry);
	}

	public EntryAction(MeasureTrackerEntry entry, String id, String name) {
		super(id, name);
		setEntry(entry);
	}

	public EntryAction(MeasureTrackerEntry entry, String id) {
		super(id);
		setEntry(entry);
	}

	public EntryAction(MeasureTrackerEntry entry, ActionIdentity actionIdentity) {
		super(actionIdentity);
		setEntry(entry);
	}

	/**
	 * No null check is made; a null entry is stored as given.
	 */
	public void setEntry(MeasureTrackerEntry entry) {
		this.entry = entry;
	}

	public MeasureTrackerEntry getEntry() {
		return entry;
	}
}
