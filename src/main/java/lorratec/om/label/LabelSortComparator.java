/*
 * Orders labels for display. Labels with identical ids are equal; otherwise they are optionally
 * ordered by descending priority, then public before private, then by name with a shared string
 * comparator.
 */
package lorratec.om.label;

import java.util.Comparator;

import lorratec.util.VectorUtilities;

public class LabelSortComparator implements Comparator<Label> {

    /*========================================================================================================================
	 * Static members
     */
    private static final VectorUtilities.StringComparator stringComparator=new VectorUtilities.StringComparator(true);
	
	/*========================================================================================================================
	 * Private members
     */
    private boolean compareNamesOnly;

    /*========================================================================================================================
	 * Constructors
     */
    public LabelSortComparator() {
        // The no-argument form ignores priority, but privacy still decides before names.
        this.compareNamesOnly = true;
    }
    
    public LabelSortComparator(boolean compareNamesOnly) {
        this.compareNamesOnly = compareNamesOnly;
    }

    /*========================================================================================================================
	 * Override Comparator
     */
    
    @Override
    public int compare(Label l1, Label l2) {
        // Ids must be non-null; equal ids end the comparison regardless of name or priority.
        if(l1.getId().equals(l2.getId())){ // return 0 if labels have the same id
            return 0;
        }
        // Example: with priorities 3 and 1 this returns -1, so the priority 3 label sorts first;
        // equal priorities fall through to the next rules.
        if (!compareNamesOnly) {
            // The highest priority first
            if(l1.getPriority() < l2.getPriority()){
                return 1;
            } else if(l1.getPriority() > l2.getPriority()){
                return -1;
            }
        }
        
        if(l1.isPrivate()!=l2.isPrivate()){ // Public labels are sorted before private labels
            // Example: a public l1 against a private l2 returns -1.
            return l2.isPrivate() ? -1 : 1;
        }
        return stringComparator.compare(l1.getName(),l2.getName());
    }
}
