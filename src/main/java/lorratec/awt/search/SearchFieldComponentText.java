/*
 * Wraps a plain JTextField in an ExtendedTextField and exposes its text as the single
 * SearchFieldValue of a search criterion, with colours and key listeners routed to the inner text
 * field.
 */
package lorratec.awt.search;

import java.awt.Color;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

import lorratec.awt.ExtendedTextField;
import lorratec.generic.SearchFieldValue;

/**
 * Implements ISearchFieldComponent and provides a visual interface for inputting
 * one string value.
 */
public class SearchFieldComponentText extends ExtendedTextField implements SearchFieldText.ISearchFieldComponent {
    
    private SearchFieldValue[] values = new SearchFieldValue[1];
    
    public SearchFieldComponentText() {
        super(new JTextField());
        values[0] = new SearchFieldValue(0, "");
    }
    
    @Override
    public SearchFieldValue[] getFieldTextValues() {
        // Returns the same one-element array on every call, with its text refreshed from the
        // field.
        values[0].setText(getText());
        return values;
    }

    // let the caller know our implementation doesn't care for parameterization
	@Override
	public void update(Object[] params) { }

    @Override
    public void setFieldTextValues(SearchFieldValue[] values) {
        // Null or empty input clears the field; extra elements are ignored.
        if (values != null && values.length > 0) {
            setText(values[0].getText());
        } else 
            setText("");
    }
    
    @Override
    public synchronized void addKeyListener(KeyListener l) {
        super.addKeyListener(l);
        // The inner text field holds focus while typing, so the listener must sit there as well as
        // on the wrapper.
        getTextField().addKeyListener(l);
    }
    
    @Override
	public void setBgColor(Color color) {
        // Colour goes to the inner text field rather than to the wrapping component.
        getTextField().setBackground(color);
    }
    
    @Override
	public void setFgColor(Color color) {
        getTextField().setForeground(color);
    }
}
