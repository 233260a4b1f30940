package lorratec.entity.tmpTool;

import lorratec.generic.AnonymousInfo;

/**
 * Implemented by elements that can hide information before being exported to a third party.
 */
public interface IAnonymisable {

    /**
     * @return true if and only if this IAnonymisable can execute
     * {@link #anonymize(AnonymousInfo)} without throwing an
     * {@link AnonymizationFailedException}.
     */
    public boolean isAnonymizable();
    
    /**
     * Anonymizes this by hiding all the information that should not be exported
     * to the third party specified by ai.
     * 
     * @param ai
     *            the description of the third party to which the anonymization
     *            is destined
     * @throws AnonymizationFailedException
     *             exception thrown if we were not able to anonymize
     */
    public abstract void anonymize(AnonymousInfo ai)
            throws AnonymizationFailedException;
    
    /**
     * Checked, so callers must handle an element that cannot be anonymized; isAnonymizable() lets
     * them check first.
     */
    public class AnonymizationFailedException extends Exception {
        public AnonymizationFailedException () { super(); }
        public AnonymizationFailedException (String s) { super(s); }
    }

}
