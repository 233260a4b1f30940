/*
 * Adds the current measure to a newly created follow-up and is bound to Ctrl+N. Its setup discards
 * the client's current tracker, lets the user property or a dialog pick the visibility mode, and
 * loads a new tracker with that mode, so setup never reports failure.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class AddToNewMeasureTrackerAction extends AddToMeasureTrackerCommonAction {

	public static final String ID = "AddToNewMeasureTrackerAction";

	public AddToNewMeasureTrackerAction(ImageSliceViewer isv) {
		super(isv, ID, Language.translate("New"), "mt-add_32.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
	}

    /**
     * Lets subclasses reuse the new-tracker setup under their own id, label and icon.
     */
    protected AddToNewMeasureTrackerAction(ImageSliceViewer isv, String id, String name, String iconFile) {
		super(isv,id, name, iconFile);
	}

	@Override
	public String getToolbarButtonName() {
		return Language.translate("Add to new");
	}

	@Override
	protected boolean setupMeasureTrackerClient() {
		MeasureTrackerClient.getInstance().reset();
		defineMeasureTrackerVisibilityMode();
		MeasureTrackerClient.getInstance().loadNewMeasureTracker(getImageSliceViewer(), measureTrackerVisibilityMode);
		return true;
	}
}
