/*
 * Criteria fixed to the TAGGED type with a null requested value, which keeps every item that has
 * non-null filter tags, whatever those tags contain. Unlike the parent, it does not test any tag
 * type or value.
 */
package lorratec.om.hangingprotocol.filter.criteria.impl;

import java.util.ArrayList;
import java.util.List;

import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.filter.enums.HangingProtocolFilterTagType;

/**
 * Criteria class that indicates is the element contains some tag.
 */
public class TaggedCriteria extends FilterCriteria
{

    /**
     * Constructor.
     */
    public TaggedCriteria()
    {
        // Any two instances compare equal, because the type and the null value are the same.
        super(HangingProtocolFilterTagType.TAGGED, null);
    }

    @Override
    public List<HangingProtocolData> meetCriteria(final List<HangingProtocolData> hangingProtocolDataList)
    {
        final List<HangingProtocolData> result = new ArrayList<HangingProtocolData>();

        for (HangingProtocolData hangingProtocolData : hangingProtocolDataList)
        {
            if (hangingProtocolData.getFilterTags() != null)
            {
                result.add(hangingProtocolData);
            }
        }

        return result;
    }
}
