package com.lorratec.rsql;

import com.lorratec.rsql.dictionary.QueryField;

/**
 * A query of the annotation registry: the annotations whose field has the value, with or without
 * the deleted ones (without by default).
 */
public class AnnotationFieldValueQuery {

	private QueryField field;
	private String value;
	/**
	 * True unless a part built from the flag alone says otherwise; the field constructor leaves it
	 * true.
	 */
	private boolean excludeDeleted = true;

	/**
	 * A query part giving only whether deleted annotations are excluded.
	 */
	public AnnotationFieldValueQuery(boolean excludeDeleted) {
		this.excludeDeleted = excludeDeleted;
	}

	/**
	 * A query part giving the field and its value.
	 */
	public AnnotationFieldValueQuery(QueryField field, String value) {
		this.field = field;
		this.value = value;
	}

	public QueryField getField() {
		return field;
	}

	public String getValue() {
		return value;
	}

	public boolean isExcludeDeleted() {
		return excludeDeleted;
	}

	/**
	 * Takes in what the other part gives: its field and value when it has a field, its
	 * exclude-deleted flag otherwise.
	 */
	public void merge(AnnotationFieldValueQuery other) {
		if (other == null) {
			return;
		}
		// A part with a field replaces field and value but keeps this flag; a part without one
		// sets only the flag. So merging a field part, then a false flag part, gives both.
		if (other.field != null) {
			this.field = other.field;
			this.value = other.value;
		} else {
			this.excludeDeleted = other.excludeDeleted;
		}
	}

	@Override
	public String toString() {
		return field + "==" + value + (excludeDeleted ? "" : " (with deleted)");
	}
}
