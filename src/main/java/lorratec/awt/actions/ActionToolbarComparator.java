/*
 * Comparator where the separator object never compares equal: either argument being it yields -1,
 * otherwise the parent comparison decides.
 */
package lorratec.awt.actions;

import lorratec.util.VectorUtilities;

public class ActionToolbarComparator extends VectorUtilities.EqualComparator {
    @Override
    public int compare(final Object object1, final Object object2) {
        if (object1 == ActionList.getSeparatorObject() || object2 == ActionList.getSeparatorObject()) {
            return -1;
        }
        return super.compare(object1, object2);
    }
}
