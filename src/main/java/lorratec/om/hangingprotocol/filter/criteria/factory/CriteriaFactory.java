package lorratec.om.hangingprotocol.filter.criteria.factory;

import org.apache.commons.collections4.map.MultiKeyMap;

import lorratec.om.hangingprotocol.filter.criteria.Criteria;
import lorratec.om.hangingprotocol.filter.criteria.impl.FilterCriteria;
import lorratec.om.hangingprotocol.filter.criteria.impl.NotTaggedCriteria;
import lorratec.om.hangingprotocol.filter.criteria.impl.TaggedCriteria;
import lorratec.om.hangingprotocol.filter.enums.HangingProtocolFilterTagType;

/**
 * Factory class for criteria classes.
 * 
 */
public final class CriteriaFactory {
	
	/** The singleton instance. */
	private static final CriteriaFactory INSTANCE = new CriteriaFactory();
	
	/** The cache to store the criteria associated to a given tag type and its value. */
	private final MultiKeyMap<String, Criteria> criteriaCache = new MultiKeyMap<String, Criteria>();
	
	/**
	 * Default constructor, does nothing.
	 */
	private CriteriaFactory() {
	}
	
	/**
	 * Returns the only instance of this class.
	 * 
	 * @return The only instance of this class.
	 */
	public static CriteriaFactory getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Returns a criteria.
	 * 
	 * @param type
	 *            the type tag to check
	 * @param value
	 *            the value of the tag
	 * @param exclusive
	 *            whether the tag must be the only one of its type
	 * @return the corresponding criteria
	 */
	public Criteria getcriteria(final HangingProtocolFilterTagType type, final String value, final boolean exclusive) {
		// The lookup uses three keys, but every put below stores only two, so a stored entry is
		// never found here and a new criteria is created on each call.
		Criteria criteria = criteriaCache.get(type.getValue(), value, exclusive);
		// The cache is an unsynchronized map shared by the singleton, so concurrent calls are not
		// guarded.
		if (criteria == null) {
			switch (type) {
				case NOT_TAGGED:
					criteria = new NotTaggedCriteria();
					// NOT_TAGGED and TAGGED ignore the value and exclusive flag and are stored
					// under the empty value.
					criteriaCache.put(type.getValue(), "", criteria);
					break;
				case TAGGED:
					criteria = new TaggedCriteria();
					criteriaCache.put(type.getValue(), "", criteria);
					break;
				default:
					// A null type throws NullPointerException at the lookup above, before this
					// switch is reached.
					criteria = new FilterCriteria(type, value, exclusive);
					criteriaCache.put(type.getValue(), value, criteria);
					break;
			}
		}
		return criteria;
	}
	
	/**
	 * Returns a criteria.
	 * 
	 * @param type
	 *            the type tag to check
	 * @param value
	 *            the value of the tag
	 * @return the corresponding criteria
	 */
	public Criteria getcriteria(final HangingProtocolFilterTagType type, final String value) {
		// This overload is not exclusive, so other tags of the same type are allowed.
		return getcriteria(type, value, false);
	}
	
}
