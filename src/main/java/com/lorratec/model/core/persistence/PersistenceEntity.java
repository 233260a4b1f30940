package com.lorratec.model.core.persistence;

import java.io.Serializable;

/**
 * An entity stored through JPA, known by its id.
 * 
 * @param <K> the type of the id
 */
public interface PersistenceEntity<K extends Serializable> extends Serializable {

	/**
	 * @return the id of the entity, null before it is stored
	 */
	K getId();
}
