package lorratec.entity.tmr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lorratec.awt.actions.BrowserTableActionButton;
import lorratec.util.CorrespondanciesCommon;
import lorratec.util.Language;

/**
 * Provides the needed elements to create a cell with multiple actions
 *
 */
public abstract class MultipleActionsCellManager<T> {

    /**
     * Translated once when the class loads, so a later language change is not reflected.
     */
    public final static String COLUMN_NAME = Language.translate("Info");

    /**
     * Column ids are compared by content with Arrays.equals, because int[] equals compares
     * references.
     */
    protected List<int[]> columnsToHide = new ArrayList<>();

    /**
     * Method to know if the regrouped column is enabled
     *
     * @return true if the columns are regrouped
     */
    public abstract boolean isRegroupedColumnEnabled();

    /**
     * Return the name of the regrouped column
     *
     * @return the column name
     */
    public String getColumnName() {
        return COLUMN_NAME;
    }

    protected void addHiddenColumnName(String columnName) {
        this.columnsToHide.add(CorrespondanciesCommon.getCompleteIDFromProperty(columnName, 1));
    }

    public boolean columnShouldBeHidden(int[] columnId) {
        for (int[] id : this.columnsToHide) {
            if (Arrays.equals(id, columnId)) {
                return true;
            }
        }
        return false;
    }

    public void cleanHiddenColumnsFromList(Collection<int[]> list) {
        if (!this.columnsToHide.isEmpty()) {
            // Matches are collected first so list is not modified while it is iterated. removeAll
            // matches by reference, which works because these are the very arrays taken from list.
            List<int[]> columnsToHide = new ArrayList<>();
            for (int[] id : list) {
                if (columnShouldBeHidden(id)) {
                    columnsToHide.add(id);
                }
            }

            if (!columnsToHide.isEmpty()) {
                list.removeAll(columnsToHide);
            }
        }

    }

    /**
     * return the length of the groupped column Typically
     * BrowserTableActionButton.BUTTON_SIZE.width * nbActions + some extra
     *
     * @return the column size, as a negative value
     */
    public int getColumnSize() {
        // Buttons plus 5-pixel gaps around each, negated; e.g. 3 actions at width 20 give -(60 +
        // 20) = -80.
        return -(getNbActions() * BrowserTableActionButton.BUTTON_SIZE.width + 5 * (getNbActions() + 1));
    }

    /**
     * how many piece of information will be displayed?
     *
     * @return the number of actions
     */
    public abstract int getNbActions();

    /**
     * Return an object regrouping several information
     *
     * @param resSet
     *
     * @return the cell value
     */
    public abstract Object getValue(T resSet);
}
