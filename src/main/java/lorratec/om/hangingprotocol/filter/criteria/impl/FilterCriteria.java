/*
 * Selects the hanging protocol data items whose filter tags match one tag type and requested
 * value. meetCriteria walks the given list and copies each matching item into a new list. The
 * exclusive flag, fixed when the object is built, decides whether a match is tested with
 * hasExclusiveTag or with hasTag. Equality and hash code use only the tag type and the requested
 * value, so two criteria that differ only in the exclusive flag are equal.
 */
package lorratec.om.hangingprotocol.filter.criteria.impl;

import java.util.ArrayList;
import java.util.List;

import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.filter.criteria.Criteria;
import lorratec.om.hangingprotocol.filter.enums.HangingProtocolFilterTagType;

/**
 * Filter implementation of Criteria
 */
public class FilterCriteria implements Criteria
{
    /**
     * Hanging Protocol Filter Tag Type.
     */
    private final HangingProtocolFilterTagType hangingProtocolFilterTagType;

    /**
     * The requested Value to pass the criteria.
     */
    private final String requestedValue;

    /**
     * Indicates if the filtering is over the exclusive tag.
     */
    private boolean exclusive;

    /**
     * FilterCriteria constructor.
     *
     * @param type           the type of the filter.
     * @param requestedValue the required value.
     */
    public FilterCriteria(final HangingProtocolFilterTagType type, final String requestedValue)
    {
        // Criteria built with two arguments always use non-exclusive matching through hasTag.
        this(type, requestedValue, false);
    }

    public FilterCriteria(final HangingProtocolFilterTagType type, final String requestedValue,
                          final boolean exclusive)
    {
        this.hangingProtocolFilterTagType = type;
        this.requestedValue = requestedValue;
        this.exclusive = exclusive;
    }

    /**
     * Returns a Hanging Protocol Data List that meets the criteria.
     *
     * @param hangingProtocolDataList list of hanging protocol data.
     * @return a list of hanging protocol data that meets the fulfillment of the criteria.
     */
    @Override
    public List<HangingProtocolData> meetCriteria(final List<HangingProtocolData> hangingProtocolDataList)
    {
        final List<HangingProtocolData> result = new ArrayList<HangingProtocolData>();

        // A null list gives an empty result rather than an exception.
        if (hangingProtocolDataList != null)
        {
            for (final HangingProtocolData hangingProtocolData : hangingProtocolDataList)
            {
                // Items with no filter tags never pass here; NotTaggedCriteria is the criteria
                // that selects them.
                if (hangingProtocolData.getFilterTags() != null)
                {
                    // The flag only decides which tag test runs, and both branches add the same
                    // item.
                    if (this.exclusive)
                    {
                        if (hangingProtocolData.getFilterTags()
                                .hasExclusiveTag(this.hangingProtocolFilterTagType, this.requestedValue))
                        {
                            result.add(hangingProtocolData);
                        }
                    }
                    else if (hangingProtocolData.getFilterTags()
                            .hasTag(this.hangingProtocolFilterTagType, this.requestedValue))
                    {
                        result.add(hangingProtocolData);
                    }
                }
            }
        }

        // The result is always a new list in input order, and the input list is left unchanged.
        return result;
    }

    @Override
    public HangingProtocolFilterTagType getHangingProtocolFilterTagType()
    {
        return this.hangingProtocolFilterTagType;
    }

    // ----------------------------------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------------------------------

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof FilterCriteria))
        {
            return false;
        }

        final FilterCriteria that = (FilterCriteria) o;

        // Enum constants are compared by identity, and a null type equals only another null type.
        if (this.hangingProtocolFilterTagType != that.hangingProtocolFilterTagType)
        {
            return false;
        }
        // The value comparison is null-safe: two null values count as equal, which is what the
        // constant-type subclasses pass.
        return this.requestedValue != null ? this.requestedValue.equals(that.requestedValue)
                                           : that.requestedValue == null;

    }

    @Override
    public int hashCode()
    {
        // Built from the same two fields as equals, so equal criteria always give equal hash
        // codes.
        int result = this.hangingProtocolFilterTagType != null ? this.hangingProtocolFilterTagType.hashCode() : 0;
        result = 31 * result + (this.requestedValue != null ? this.requestedValue.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // getSimpleName makes each subclass print its own class name.
        return this.getClass().getSimpleName() + "{" +
               "hangingProtocolFilterTagType=" + this.hangingProtocolFilterTagType +
               ", requestedValue='" + this.requestedValue + '\'' +
               ", exclusive=" + this.exclusive +
               '}';
    }
}
