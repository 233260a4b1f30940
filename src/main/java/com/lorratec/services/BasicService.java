/*
 * Generic service that forwards create-or-update, delete and lookup calls to a CommonDao given at
 * construction. It rejects null entities before they reach the DAO. The update and delete methods
 * lock on the service instance, so they never run at the same time as each other, while findById
 * and findAll take no lock.
 */
package com.lorratec.services;

import com.lorratec.dao.impl.CommonDao;
import com.lorratec.exception.ValidationObjectException;
import com.lorratec.model.core.persistence.PersistenceEntity;

import java.io.Serializable;
import java.util.List;

public class BasicService<K extends Serializable, E extends PersistenceEntity<K>> {
	/**
	 * Stays null after the no-argument constructor until a subclass assigns it, so every method
	 * would fail until then.
	 */
	protected CommonDao<K, E> dao;

	public BasicService() {
	}
	
	public BasicService(CommonDao<K, E> dao) {
		this.dao = dao;
	}

	public synchronized E update(E entity) throws Exception {
		if (entity == null) {
			throw new IllegalArgumentException("The provided entity cannot be null.");
		} else {
			try {
				return dao.update(entity);
			} catch (ValidationObjectException e) {
				// The checked validation error is rethrown as a plain Exception that keeps its
				// message and cause.
				throw new Exception(e.getMessage(), e);
			}
		}
	}

	public synchronized void delete(E entity) {
		if (entity == null) {
			throw new IllegalArgumentException("The provided entity cannot be null.");
		} else {
			dao.delete(entity);
		}
	}
	
	public E findById(K entityId) {
		return dao.findById(entityId);
	}
	
	public List<E> findAll() {
		return dao.findAll();
	}
}
