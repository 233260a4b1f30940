package lorratec.om.hangingprotocol.filter.criteria;

import java.util.List;

import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.filter.enums.HangingProtocolFilterTagType;

/**
 * Criteria interface.
 * 
 */
public interface Criteria {
	
	/**
	 * Checks if the hanging protocol data list meet the criteria.
	 * 
	 * @param hpData
	 *            a list of hanging protocol data object
	 * @return a list of hanging protocol data object filtered
	 */
	List<HangingProtocolData> meetCriteria(final List<HangingProtocolData> hpData);
	
	/**
	 * Returns the filter tag type of the criteria.
	 * 
	 * @return the filter tag type of the criteria.
	 */
	HangingProtocolFilterTagType getHangingProtocolFilterTagType();
}
