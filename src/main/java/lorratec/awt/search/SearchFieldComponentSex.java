/*
 * Adapts a sex choice field to the search-field interface. The selected value travels as the text
 * of one reused SearchFieldValue with operator 0, and key listeners are mirrored onto the inner
 * field and button so key handling covers the whole widget.
 */
package lorratec.awt.search;

import java.awt.event.KeyListener;

import lorratec.awt.SexInputField;
import lorratec.generic.SearchFieldValue;

/**
 * Implements ISearchFieldComponent and provides a visual interface for inputting
 * one sex value.
 */
public class SearchFieldComponentSex extends SexInputField implements SearchFieldText.ISearchFieldComponent {
    
    private SearchFieldValue[] values = new SearchFieldValue[1];
    
    public SearchFieldComponentSex() {
        values[0] = new SearchFieldValue(0, "");
        setValues();
    }
    
    @Override
    public SearchFieldValue[] getFieldTextValues() {
        // Each call overwrites and returns the same array.
        values[0].setText(getSelectedValue());
        return values;
    }

    // let the caller know our implementation doesn't care for parameterization
	@Override
	public void update(Object[] params) { }

    @Override
    public void setFieldTextValues(SearchFieldValue[] values) {
        // Extra elements are ignored; null or an empty array selects the empty string.
        if (values != null && values.length > 0) {
            setSelectedValue(values[0].getText());
        } else 
            setSelectedValue("");
    }
    
    @Override
    public synchronized void addKeyListener(KeyListener l) {
        super.addKeyListener(l);
        field.addKeyListener(l);
        button.addKeyListener(l);
    }
    
    @Override
    public synchronized void removeKeyListener(KeyListener l) {
        // Removal mirrors addKeyListener, so the listener leaves the panel, the field and the
        // button together.
        super.removeKeyListener(l);
        field.removeKeyListener(l);
        button.removeKeyListener(l);
    }
    
    @Override
    public void addNotify() {
        super.addNotify();
        // The parent is asked for its background only once the component is displayable.
        setOpaque(true);
        setBackground(getParent().getBackground());
    }
}
