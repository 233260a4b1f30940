/*
 * Declares the generic create, read, update and delete contract for entities with a serializable
 * identifier K, where insert and update may reject the entity with ValidationObjectException.
 */
package com.lorratec.dao;

import com.lorratec.exception.ValidationObjectException;
import com.lorratec.model.core.persistence.PersistenceEntity;

import java.io.Serializable;
import java.util.List;

public interface Dao<K extends Serializable, E extends PersistenceEntity<K>> {

    void insert(final E entity) throws ValidationObjectException;

    E update(final E entity) throws ValidationObjectException;

    E delete(final E entity);

    E deleteById(final K id);

    E findById(final K id);

    List<E> findAll();
}
