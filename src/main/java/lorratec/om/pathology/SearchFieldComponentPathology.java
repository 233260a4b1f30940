/*
 * Adapts the pathology input panel to the search form as a single text value in
 * "classificationId:keyword" form, and forwards key listeners and colours to its child components.
 */
package lorratec.om.pathology;

import java.awt.Color;
import java.awt.event.KeyListener;

import lorratec.awt.search.SearchFieldText;
import lorratec.generic.SearchFieldValue;

public class SearchFieldComponentPathology extends PathologySearchInputField implements SearchFieldText.ISearchFieldComponent {

    private SearchFieldValue[] values = new SearchFieldValue[]{
        new SearchFieldValue(0, "")};

    /**
     * Return record informations about filter.
     */
    @Override
    public SearchFieldValue[] getFieldTextValues() {
        // The same array and value object are reused, so each call overwrites the text that
        // earlier callers received.
        values[0].setText(getText());
        return values;
    }

    /**
     * Set filter informations.
     */
    @Override
    public void setFieldTextValues(SearchFieldValue[] values) {
        // Null or empty input clears the panel; only the first value is used.
        if (values == null || values.length <= 0) {
            setText("");
        } else {
            setText(values[0].getText());
        }
    }

    @Override
    public synchronized void addKeyListener(KeyListener l) {
        // Also added to each child so that keys typed in any of them reach the listener.
        super.addKeyListener(l);
        field.addKeyListener(l);
        classificationButton.addKeyListener(l);
        representationButton.addKeyListener(l);
    }

    @Override
    public synchronized void removeKeyListener(KeyListener l) {
        super.removeKeyListener(l);
        field.removeKeyListener(l);
        classificationButton.removeKeyListener(l);
        representationButton.removeKeyListener(l);
    }

    @Override
    public void setBgColor(Color color) {
        field.setBackground(color);
    }

    @Override
    public void setFgColor(Color color) {
        field.setForeground(color);
    }

    @Override
    public void update(Object[] params) {
    }

}
