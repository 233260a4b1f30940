package lorratec.om.hangingprotocol.filter;

import java.util.ArrayList;
import java.util.List;

import lorratec.om.hangingprotocol.filter.enums.HangingProtocolFilterTagType;
import lorratec.om.hangingprotocol.ui.enums.HangingProtocolType;

/**
 * Specific tags list in user selection used to filter the hanging protocols
 * taken into account.
 * 
 */
public class HangingProtocolFilterTags {
	
	/** The type of hanging protocol data. */
	private HangingProtocolType type;
	
	/** The list of hanging protocol filter tags. */
	private final List<HangingProtocolFilterTag> tags = new ArrayList<HangingProtocolFilterTag>();
	
	/**
	 * Returns the type.
	 * 
	 * @return the type.
	 */
	public HangingProtocolType getType() {
		return type;
	}
	
	/**
	 * Sets the type.
	 * 
	 * @param type
	 * 		the type to set.
	 */
	public void setType(final HangingProtocolType type) {
		this.type = type;
	}
	
	/**
	 * Returns the tags.
	 * 
	 * @return the tags.
	 */
	public List<HangingProtocolFilterTag> getTags() {
		// Returns the live mutable list, so callers add tags through it, and the hash code changes
		// as it does.
		return tags;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) { return true; }
		if (!(o instanceof HangingProtocolFilterTags)) { return false; }
		
		final HangingProtocolFilterTags that = (HangingProtocolFilterTags) o;
		
		if (type != that.type) { return false; }
		// The tags field is final and never null, so this reduces to a list equality that depends
		// on element order.
		return tags != null ? tags.equals(that.tags) : that.tags == null;
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		int result = type != null ? type.hashCode() : 0;
		result = 31 * result + (tags != null ? tags.hashCode() : 0);
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "HangingProtocolFilterTags{" + "type=" + type + ", tags=" + tags + '}';
	}
	
	/**
	 * Check in the tags list if the type tag is filled with the given value.
	 * 
	 * @param type
	 *            the type tag to be checked.
	 * @param value
	 *            the tag's value to be checked.
	 * @return {@code true} if and only if the tag is presents <br>
	 */
	public boolean hasTag(final HangingProtocolFilterTagType type, final String value) {
		if (type == null || value == null) { throw new IllegalArgumentException("Parameters cannot be null"); }
		for (final HangingProtocolFilterTag tag : tags) {
			// Null entries are skipped, and values compare ignoring case.
			if (tag != null
					&& (type == tag.getFilterTagType())
					&& (value.equalsIgnoreCase(tag.getValue()))) { return true; }
		}
		return false;
	}
	
	/**
	 * Check if in the tags list there is only one occurrence of the tag type with the given unique value.
	 * 
	 * @param type
	 *            the type tag to be checked.
	 * @param value
	 *            the tag's value to be checked.
	 * @return {@code true} if and only if the tag is presents <br>
	 */
	public boolean hasExclusiveTag(final HangingProtocolFilterTagType type, final String value) {
		if (type == null || value == null) { throw new IllegalArgumentException("Parameters cannot be null"); }
		boolean result = false;
		int nbrOfTagType = 0;
		for (final HangingProtocolFilterTag tag : tags) {
			if (tag != null && (type == tag.getFilterTagType())) {
				if (value.equalsIgnoreCase(tag.getValue())) {
					result = true;
				}
				// Every tag of this type is counted whatever its value, so a second tag of the
				// type makes the result false.
				nbrOfTagType++;
			}
		}
		// For example, tags {A:"x", A:"y"} give false for ("A", "x"), while {A:"x", B:"y"} give
		// true.
		return result && nbrOfTagType == 1;
	}
}
