package com.lorratec.rsql.dictionary;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields an RSQL query may name, each with what it stands for (such as the property path of
 * an entity).
 * 
 * @param <T> what the fields stand for
 */
public class QueryFieldsDictionary<T> {

	/**
	 * LinkedHashMap keeps the fields in the order of their first put; putting a field again
	 * replaces its target in place.
	 */
	private final Map<String, T> fields = new LinkedHashMap<>();

	/**
	 * Adds a field.
	 * 
	 * @return this dictionary
	 */
	public QueryFieldsDictionary<T> put(String queryField, T target) {
		fields.put(queryField, target);
		return this;
	}

	/**
	 * Tells an unknown field apart from one held with a null target, which get cannot.
	 */
	public boolean contains(String queryField) {
		return fields.containsKey(queryField);
	}

	/**
	 * @return what the field stands for, or null for an unknown field
	 */
	public T get(String queryField) {
		return fields.get(queryField);
	}

	public Map<String, T> getFields() {
		return Collections.unmodifiableMap(fields);
	}
}
