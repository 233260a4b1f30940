/*
 * Holds one filter tag of a hanging protocol as a mutable pair of type and text value, with
 * equality and hash code built from exactly these two fields.
 */
package lorratec.om.hangingprotocol.filter;

import java.util.Objects;

import lorratec.om.hangingprotocol.filter.enums.HangingProtocolFilterTagType;

/**
 * One tag of the filter tags of a hanging protocol: a tag type (laterality, incidence, ...) and
 * its value.
 */
public class HangingProtocolFilterTag {

	private HangingProtocolFilterTagType filterTagType;
	private String value;

	public HangingProtocolFilterTagType getFilterTagType() {
		return filterTagType;
	}

	public void setFilterTagType(final HangingProtocolFilterTagType filterTagType) {
		this.filterTagType = filterTagType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) { return true; }
		if (!(o instanceof HangingProtocolFilterTag)) { return false; }
		final HangingProtocolFilterTag that = (HangingProtocolFilterTag) o;
		// The type is compared by reference, and Objects.equals accepts null values, so two tags
		// with the same type and null values are equal.
		return filterTagType == that.filterTagType && Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal tags give the same hash code.
		return Objects.hash(filterTagType, value);
	}

	@Override
	public String toString() {
		return "HangingProtocolFilterTag{" + "filterTagType=" + filterTagType + ", value=" + value + '}';
	}
}
