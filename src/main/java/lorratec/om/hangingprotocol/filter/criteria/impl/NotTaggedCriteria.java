/*
 * Criteria fixed to the NOT_TAGGED type with a null requested value, which keeps only the items
 * whose filter tags are null. It is the complement of TaggedCriteria: on the same list, the two
 * results split the items between them.
 */
package lorratec.om.hangingprotocol.filter.criteria.impl;

import java.util.ArrayList;
import java.util.List;

import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.filter.enums.HangingProtocolFilterTagType;

/**
 * Criteria class that indicates of the Hanging Protocol is not tagged.
 */
public class NotTaggedCriteria extends FilterCriteria
{
    /**
     * Constructor.
     */
    public NotTaggedCriteria()
    {
        // With a null value, any two instances are equal through the inherited equals.
        super(HangingProtocolFilterTagType.NOT_TAGGED, null);
    }

    @Override
    public List<HangingProtocolData> meetCriteria(final List<HangingProtocolData> hangingProtocolDataList)
    {
        final List<HangingProtocolData> result = new ArrayList<HangingProtocolData>();

        for (HangingProtocolData hangingProtocolData : hangingProtocolDataList)
        {
            if (hangingProtocolData.getFilterTags() == null)
            {
                result.add(hangingProtocolData);
            }
        }

        return result;
    }
}
