/*
 * Pairs a sort direction with an array of int criterion values. Equality and hashing compare the
 * array by contents, and toString marks a descending criterion with a leading "-".
 */
package lorratec.om.hangingprotocol;

import java.util.Arrays;

import lorratec.util.ArrayUtilities;

public class SortCriterion {

    /** If the sort of the list must be ascending */
    private boolean ascending = true;

    private int[] criterion;

    public SortCriterion(boolean ascending, int[] criterion) {
        this.ascending = ascending;
        // The array is kept as given, not copied, so later changes by the caller alter equals and
        // hashCode results.
        this.criterion = criterion;
    }

    public boolean isSortAscending() {
        return ascending;
    }

    public int[] getCriterion() {
        return criterion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The instanceof test lets subclass instances compare equal to this class.
        if (!(o instanceof SortCriterion))
            return false;

        SortCriterion that = (SortCriterion) o;

        if (ascending != that.ascending)
            return false;
        return Arrays.equals(criterion, that.criterion);
    }

    @Override
    public int hashCode() {
        int result = (ascending ? 1 : 0);
        result = 31 * result + Arrays.hashCode(criterion);
        return result;
    }

    @Override
    public String toString() {
        // An ascending criterion prints only the array rendering; a descending one prints the same
        // rendering after "-".
        return (this.ascending ? "" : "-") + ArrayUtilities.intArrayToString(this.criterion);
    }
}
