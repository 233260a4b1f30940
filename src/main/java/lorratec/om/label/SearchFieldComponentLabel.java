/*
 * Search-field component offering the labels available on the client, taken once at construction.
 * It exposes its text through one reused SearchFieldValue and attaches key listeners to the panel,
 * its text field and its button.
 */
package lorratec.om.label;

import java.awt.Color;
import java.awt.event.KeyListener;

import lorratec.awt.search.SearchFieldText;
import lorratec.generic.SearchFieldValue;

public class SearchFieldComponentLabel extends LabelSearchInputField implements SearchFieldText.ISearchFieldComponent {

    /**
     * Each getFieldTextValues call overwrites this one element's text and returns the same array.
     */
    private SearchFieldValue[] values = {new SearchFieldValue(0, "")};

    public SearchFieldComponentLabel() {
        // The label list is captured here only; later label changes are not picked up.
        super(ClientLabelManager.getInstance().getAvailableLabels());
    }

    @Override
    public SearchFieldValue[] getFieldTextValues() {
        this.values[0].setText(this.getText());
        return this.values;
    }

    @Override
    public void setFieldTextValues(SearchFieldValue[] values) {
        // Only the first value is used; a null or empty array clears the text.
        if (values != null && values.length > 0) {
            this.setText(values[0].getText());
        } else {
            this.setText("");
        }
    }

    @Override
    public synchronized void addKeyListener(KeyListener l) {
        super.addKeyListener(l);
        this.field.addKeyListener(l);
        this.button.addKeyListener(l);
    }

    @Override
    public synchronized void removeKeyListener(KeyListener l) {
        super.removeKeyListener(l);
        this.field.removeKeyListener(l);
        this.button.removeKeyListener(l);
    }

    @Override
    public void setBgColor(Color color) {
        this.field.setBackground(color);
    }

    @Override
    public void setFgColor(Color color) {
        this.field.setForeground(color);
    }

    /**
     * Parameters are ignored, so the offered labels never change after construction.
     */
    @Override
    public void update(Object[] params) {
    }

    @Override
    public void addNotify() {
        super.addNotify();
        this.setOpaque(true);
        // Matches the parent's background once the panel is added and made opaque.
        this.setBackground(this.getParent().getBackground());
    }
}
