/*
 * Builds the option toolbar for one lesion by filling the inherited actions list with eight
 * actions that all target the same lesion, then calling computeToolList so the toolbar reflects
 * them. The actions are the four moves, removal, marking as target or non-target, and opening the
 * corresponding series.
 */
package com.lorratec.gui;

import com.lorratec.action.MoveDownSelectedLesionAction;
import com.lorratec.action.MoveLeftSelectedLesionAction;
import com.lorratec.action.MoveRightSelectedLesionAction;
import com.lorratec.action.MoveUpSelectedLesionAction;
import com.lorratec.action.NonTargetSelectedLesionAction;
import com.lorratec.action.OpenCorrespondingSeriesAction;
import com.lorratec.action.RemoveLesionAction;
import com.lorratec.action.TargetSelectedLesionAction;
import com.lorratec.model.MeasureTrackerLesion;

import lorratec.awt.RoundedCornerToolbox;

/**
 * The tool bar of the options for a lesion.
 */
public class LesionToolbox extends RoundedCornerToolbox {
	/**
	 * The managed lesion.
	 */
	private MeasureTrackerLesion lesion;
	
	/**
	 * Default constructor.
	 * @param lesion The lesion displayed in this ToolBox.
	 */
	public LesionToolbox(MeasureTrackerLesion lesion) {
		this.lesion = lesion;
		// Actions are appended in this order (up, down, left, right, remove, target, non-target,
		// open series), and each one receives the same lesion instance.
		this.actions.add(new MoveUpSelectedLesionAction(lesion));
		this.actions.add(new MoveDownSelectedLesionAction(lesion));
		this.actions.add(new MoveLeftSelectedLesionAction(lesion));
		this.actions.add(new MoveRightSelectedLesionAction(lesion));
		this.actions.add(new RemoveLesionAction(lesion));
		this.actions.add(new TargetSelectedLesionAction(lesion));
		this.actions.add(new NonTargetSelectedLesionAction(lesion));
		this.actions.add(new OpenCorrespondingSeriesAction(lesion));
		// Runs only after all eight actions are in the list, so the computed tool list sees every
		// one of them.
		computeToolList();
	}

}
