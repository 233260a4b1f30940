/*
 * Carries, from a MeasureTrackerClient, a lesion and the new name proposed for it; the event only
 * holds them and applies nothing itself.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerLesion;

import lorratec.util.event.Event;

public class EditLesionNameEvent extends Event<MeasureTrackerClient> {

	private MeasureTrackerLesion lesion;
	private String newName;

	public EditLesionNameEvent(MeasureTrackerClient source, MeasureTrackerLesion lesion, String newName) {
		super(source);
		this.lesion = lesion;
		this.newName = newName;
	}

	public MeasureTrackerLesion getLesion() {
		return lesion;
	}

	public String getNewName() {
		return newName;
	}

}
