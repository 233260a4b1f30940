package com.lorratec.annotation.repository.event;

import com.lorratec.model.core.annotation.semantics.SemanticSerializedData;

import lorratec.util.event.Event;

/**
 * Fired by the annotation repository when an annotation was stored, with the text it was stored
 * as.
 */
public class StoredAnnotationEvent extends Event<SemanticSerializedData> {

	/**
	 * The serialized data is the event source that listeners receive.
	 */
	public StoredAnnotationEvent(SemanticSerializedData source) {
		super(source);
	}
}
