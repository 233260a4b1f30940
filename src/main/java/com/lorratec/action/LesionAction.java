/*
 * Base for actions bound to one lesion. Each constructor forwards its identity arguments to Action
 * and then calls setLesion, so a null lesion makes construction throw. Every instance that is
 * successfully built therefore holds a non-null lesion.
 */
package com.lorratec.action;

import com.lorratec.model.MeasureTrackerLesion;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionIdentity;

/**
 * Represents an action with a lesion.
 */
public abstract class LesionAction extends Action {
	private MeasureTrackerLesion lesion;

	public LesionAction(MeasureTrackerLesion lesion, String id, String name, String iconFileName) {
		super(id, name, iconFileName);
		setLesion(lesion);
	}

	public LesionAction(MeasureTrackerLesion lesion, String id, String name) {
		super(id, name);
		setLesion(lesion);
	}

	public LesionAction(MeasureTrackerLesion lesion, String id) {
		super(id);
		setLesion(lesion);
	}

	public LesionAction(MeasureTrackerLesion lesion, ActionIdentity actionIdentity) {
		super(actionIdentity);
		setLesion(lesion);
	}

	/**
	 * Throws IllegalArgumentException on null, both at construction and on any later reassignment.
	 */
	public void setLesion(MeasureTrackerLesion lesion) {
        if(lesion == null) {
            throw new IllegalArgumentException("The lesion related to this action cannot be null !");
        }
		this.lesion = lesion;
	}

	public MeasureTrackerLesion getLesion() {
		return lesion;
	}
}
