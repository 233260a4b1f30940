/*
 * Search-field component whose closed list of values comes from the browser DMManager's momo for a
 * given table and field. Its text is exposed through one reused SearchFieldValue. Key listeners go
 * on the panel, its text field and its button, so keystrokes in any of them reach the listener.
 * update(Object[]) reloads the list only when the table or field differs from the current pair.
 */
package lorratec.om.label;

import java.awt.Color;
import java.awt.event.KeyListener;

import lorratec.awt.search.SearchFieldText;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.SearchFieldValue;
import lorratec.momo.momo;
import lorratec.util.System_Out_Display;

public class SearchFieldComponentClosedList
    extends ClosedListSearchInputField
    implements SearchFieldText.ISearchFieldComponent {

    /**
     * A single element is reused: each getFieldTextValues call overwrites its text and returns the
     * same array, so earlier results also show the new text.
     */
    private SearchFieldValue[] values = { new SearchFieldValue(0, "") };

    private String dbTable;
    private String dbField;

    public SearchFieldComponentClosedList(String dbTable, String dbField) {
        // The list is loaded right away; without a browser DMManager or momo nothing is loaded and
        // both names stay null.
        this.update(dbTable, dbField);
    }

    public SearchFieldValue[] getFieldTextValues() {
        values[0].setText(this.getText());
        return this.values;
    }

    /**
     * Only the first value is used; a null or empty array clears the text.
     */
    public void setFieldTextValues(SearchFieldValue[] values) {
        if (values != null && values.length > 0)
            this.setText(values[0].getText());
        else
            this.setText("");
    }

    public synchronized void addKeyListener(KeyListener l) {
        super.addKeyListener(l);
        this.field.addKeyListener(l);
        this.button.addKeyListener(l);
    }

    public synchronized void removeKeyListener(KeyListener l) {
        super.removeKeyListener(l);
        this.field.removeKeyListener(l);
        this.button.removeKeyListener(l);
    }

    public void setBgColor(java.awt.Color color) {
        field.setBackground(color);
    }

    public void setFgColor(Color color) {
        field.setForeground(color);
    }

    public void addNotify() {
        super.addNotify();
        setOpaque(true);
        // Copying the parent's background lets the now opaque panel blend in.
        setBackground(getParent().getBackground());
    }

    public String getDbTable() {
        return dbTable;
    }

    public String getDbField() {
        return dbField;
    }

    /**
     * params[0] is the table and params[1] the field, both cast to String, so at least two
     * elements are required.
     */
    public void update(Object[] params) {
        if (hasChanged(params))
            this.update((String) params[0], (String) params[1]);
    }

    private void update(String dbTable, String dbField) {

        DMManager dmManager = DMManager.getBrowserDMManager();
        if (dmManager != null && dmManager.getMomo() != null) {
            momo m = dmManager.getMomo();
            try {
                this.dbTable = dbTable;
                // The names are stored before getClosedList runs, so if it throws, a later update
                // with the same pair reports no change and does not retry.
                this.dbField = dbField;
                this.setValues(m.getClosedList(dbTable, dbField));
            }
            catch (Exception e) {
                System_Out_Display.addSaveError(e, "Unable to initialise the list");
            }
        }
    }

    /**
     * The first two tests catch a null on one side only; for example, with dbField "F" and params
     * {dbTable, null}, the second test returns true.
     */
    private boolean hasChanged(Object[] params) {
        if ((dbTable != null && params[0] == null) ||
            (dbTable == null && params[0] != null))
            return true;
        if ((dbField != null && params[1] == null) ||
            (dbField == null && params[1] != null))
            return true;
        // Both sides are now null on the same positions, so equals compares the non-null names; &&
        // binds tighter than ||.
        if (dbTable != null && !dbTable.equals(params[0]) ||
            (dbField != null && !dbField.equals(params[1])))
            return true;
        return false;
    }
}
