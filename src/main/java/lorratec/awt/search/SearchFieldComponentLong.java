/*
 * Builds a search input with two text fields, each of which accepts only an "=" sign or a run of
 * digits. It moves their text into and out of the SearchFieldValue array held by the superclass.
 * The constructor fills the inherited fields array before calling finishBuildingGUI. Both value
 * methods copy text between fields[i] and values[i] index by index, so the two arrays are expected
 * to line up.
 */
package lorratec.awt.search;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

import lorratec.awt.AbstractLowerEqualGreaterSearchFieldComponent;
import lorratec.generic.SearchFieldValue;

/**
 * Implements ISearchFieldComponent and provides a good visual interface for
 * inputting two <code>long</code> values.
 */
public class SearchFieldComponentLong extends AbstractLowerEqualGreaterSearchFieldComponent {
    
    public SearchFieldComponentLong() {
        fields = new JTextField[2];
        fields[0] = new JTextField() {
        };
        ((JTextField) fields[0]).setInputVerifier(new InputVerifier() {
            
            @Override
            public boolean verify(JComponent input) {
                // Returning false keeps focus in the field, under Swing's InputVerifier handling,
                // until the text passes.
                return checkIsDigitOrEqual(input);
            }
        });
        fields[1] = new JTextField();
        ((JTextField) fields[1]).setInputVerifier(new InputVerifier() {
            
            @Override
            public boolean verify(JComponent input) {
                return checkIsDigitOrEqual(input);
            }
        });
        finishBuildingGUI();
    }
    
    // ISearchFieldComponent implementation
    
    private boolean checkIsDigitOrEqual(JComponent input) {
        if (!(input instanceof JTextField)) {
            return false;
        }
        String text = ((JTextField)input).getText();
        if ("=".equals(text)) {
            return true;
        }
        // An empty string passes because the loop never runs; "12" and "=" pass, while "-5" or
        // "1.5" fail at their first non-digit, and Character.isDigit also accepts non-ASCII
        // digits.
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    
    @Override
	public SearchFieldValue[] getFieldTextValues() {
        // Refreshes the reused values array from the fields and returns that same array.
        for (int i = 0; i < values.length; i++) {
            values[i].setText(((JTextField)fields[i]).getText());
        }
        return values;
    }
    
    @Override
	public void setFieldTextValues(SearchFieldValue[] _values) {
        // If no values passed, reset the component.
        if (_values == null) {
            for (int i = 0; i < values.length; i++) {
                ((JTextField)fields[i]).setText("");
                values[i].setText("");
            }
            // On null both fields and values are cleared, and the operator type goes back to 1.
            setSelectedType(1);
            return;
        }
        // Set the potential combo box used to display the operators
        // next to the text fields.
        setSelectedType(getTypeFromValues(_values));
        // Set the text values on each text field according to the passed array.
        if (_values.length != values.length) {
            // The operator type has already been applied from _values before this length check can
            // throw.
            throw new IllegalStateException("Internal array of values does not have the same length as the given array!");
        }
        // Only the text fields are written here; values picks up the new text on the next
        // getFieldTextValues call.
        for (int i = 0; i < values.length; i++) {
            ((JTextField)fields[i]).setText(_values[i].getText());
        }
    }
}
