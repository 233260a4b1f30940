package lorratec.om.hangingprotocol.comparator.factory;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lorratec.om.hangingprotocol.SortCriterion;
import lorratec.om.hangingprotocol.comparator.DocumentComparator;
import lorratec.om.hangingprotocol.comparator.DocumentComparatorOldStyle;
import lorratec.om.hangingprotocol.comparator.enums.DocumentComparatorType;

/**
 * Builds new <code>Comparator</code> instances.
 * <p>
 * It is implemented as a Singleton.
 * 
 */
public final class DocumentComparatorFactory {
    
    // single instance
    private static final DocumentComparatorFactory INSTANCE = new DocumentComparatorFactory();
    
    /**
     * Default constructor, does nothing.
     */
    private DocumentComparatorFactory() {
    }
    
    /**
     * Returns the only instance of this class.
     * 
     * @return The only instance of this class.
     */
    public static DocumentComparatorFactory getInstance() {
        // Created eagerly when the class loads, so every caller shares one stateless instance.
        return INSTANCE;
    }
    
    /**
     * Returns a comparator according to the criteria passed in parameters.
     * 
     * @param criteria
     *            The comparator criteria.
     * @param sortCriterion
     *            The sorters information.
     * @param sortConversions
     *            The sort name to real name conversions map.
     * @return The corresponding comparator.
     */
    public Comparator getComparator(DocumentComparatorType criteria, List<SortCriterion> sortCriterion,
            Map<String, String> sortConversions) {
        // Compared by identity, so a null criteria falls through to the old-style comparator
        // rather than failing.
        if (criteria == DocumentComparatorType.SORT_CONVERSION) {
            // Both comparators receive the same list and map, so the type alone decides which
            // sorting behaviour applies.
            return new DocumentComparator(sortCriterion, sortConversions);
        }
        // Fallback for SORT_CONVERSION_BACKUP and for null.
        return new DocumentComparatorOldStyle(sortCriterion, sortConversions);
    }
}
