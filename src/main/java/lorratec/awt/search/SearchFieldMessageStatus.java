/*
 * Offers a read-only choice of message status among three coded entries, U, R and A, with
 * translated labels. The selected value is exposed as the text of one reused SearchFieldValue with
 * operator 0. Key listeners are mirrored onto the inner field and button.
 */
package lorratec.awt.search;

import java.awt.event.KeyListener;
import java.util.Arrays;

import lorratec.awt.AbstractMultiChoiceInputField;
import lorratec.generic.SearchFieldValue;
import lorratec.util.Language;

/**
 * Implements ISearchFieldComponent and provides a visual interface for inputting
 * one string value among a given set of possible values.
 */
public class SearchFieldMessageStatus extends AbstractMultiChoiceInputField implements SearchFieldText.ISearchFieldComponent {
    
	private SearchFieldValue[] values;
    
    public SearchFieldMessageStatus() {
        super();
        values = new SearchFieldValue[1];
        values[0] = new SearchFieldValue(0, "");
        setValues(Arrays.asList(new ValueItem[] {
                    new ValueItem("U", Language.translate("Unread")),
                    new ValueItem("R", Language.translate("Read")),
                    new ValueItem("A", Language.translate("All: unread, read and archived"))
                    }));
        // With the text field not editable, users pick one of the listed entries instead of
        // typing.
        field.setEditable(false);
    }
    
    @Override
    public SearchFieldValue[] getFieldTextValues() {
        // Overwrites the text of the shared array and returns that same array each call.
        values[0].setText(getSelectedValue());
        return values;
    }
    
    @Override
    public void setFieldTextValues(SearchFieldValue[] values) {
        // Null or an empty array selects the empty string; only the first element is used.
        if (values != null && values.length > 0) {
            setSelectedValue(values[0].getText());
        } else 
            setSelectedValue("");
    }
    
    @Override
    public synchronized void addKeyListener(KeyListener l) {
        super.addKeyListener(l);
        // Listening on the field and button as well catches keys pressed while either holds focus.
        field.addKeyListener(l);
        button.addKeyListener(l);
    }
    
    @Override
    public synchronized void removeKeyListener(KeyListener l) {
        super.removeKeyListener(l);
        field.removeKeyListener(l);
        button.removeKeyListener(l);
    }

	/**
	 * Parameters play no part in this component, so updates are ignored.
	 */
	@Override
	public void update(Object[] params) { }
}
