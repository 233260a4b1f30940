package com.lorratec.config.model;

/**
 * A setting given by the central configuration service: its name, its value and a description.
 */
public class Property {

	private String name;

	private String value;

	private String description;

	/**
	 * For the JSON readers.
	 */
	public Property() {
	}

	public Property(final String name, final String value, final String description) {
		this.name = name;
		this.value = value;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// The description is left out, e.g. "timeout=30".
		return name + "=" + value;
	}
}
