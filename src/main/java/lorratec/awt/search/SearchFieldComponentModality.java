/*
 * Adapts a modality choice field to the search-field interface. It exposes the selected value as
 * the text of one reused SearchFieldValue with operator 0, and mirrors key listeners onto the
 * inner field and button.
 */
package lorratec.awt.search;

import java.awt.event.KeyListener;

import lorratec.awt.ModalityInputField;
import lorratec.generic.SearchFieldValue;

/**
 * Implements ISearchFieldComponent and provides a visual interface for inputting
 * one modality value.
 */
public class SearchFieldComponentModality extends ModalityInputField implements SearchFieldText.ISearchFieldComponent {
    
    private SearchFieldValue[] values = new SearchFieldValue[1];
    
    public SearchFieldComponentModality() {
        values[0] = new SearchFieldValue(0, "");
    }
    
    @Override
    public SearchFieldValue[] getFieldTextValues() {
        // The one-element array is reused, so each call overwrites the text an earlier caller
        // received.
        values[0].setText(getSelectedValue());
        return values;
    }

    // let the caller know our implementation doesn't care for parameterization
    @Override
    public void update(Object[] params) {}

    @Override
    public void setFieldTextValues(SearchFieldValue[] values) {
        // Only the first value is read; null or an empty array selects the empty string.
        if (values != null && values.length > 0) {
            setSelectedValue(values[0].getText());
        } else 
            setSelectedValue("");
    }
    
    @Override
    public synchronized void addKeyListener(KeyListener l) {
        // Also registering on the inner field and button lets key events typed there reach the
        // listener.
        super.addKeyListener(l);
        field.addKeyListener(l);
        button.addKeyListener(l);
    }
    
    @Override
    public synchronized void removeKeyListener(KeyListener l) {
        super.removeKeyListener(l);
        field.removeKeyListener(l);
        button.removeKeyListener(l);
    }
    
    @Override
    public void addNotify() {
        // Once displayable, the panel turns opaque and takes its parent's background.
        super.addNotify();
        setOpaque(true);
        setBackground(getParent().getBackground());
    }
}
