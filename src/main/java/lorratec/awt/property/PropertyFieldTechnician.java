/*
 * Binds a technician choice widget to the property field interface. Text passes into it from the
 * constructor and setValue, and out of it through getValue. For a fixed widget, validate insists
 * that the selection names one of its listed items.
 */
package lorratec.awt.property;

import java.awt.Frame;

import javax.swing.JComponent;

import lorratec.awt.AbstractMultiChoiceInputField;
import lorratec.awt.TechnicianInputField;
import lorratec.util.Language;

/**
 * This class is the technician.
 */
public class PropertyFieldTechnician extends AbstractPropertyField {

    /** The JComponent to edit the value of this table. */
    protected TechnicianInputField jTechnician = null;

    /**
     * Full constructor.
     * @param value the initial value.
     */
    public PropertyFieldTechnician(String value) {
       jTechnician = new TechnicianInputField();
       jTechnician.setSelectedValue((value == null) ? "" : value);
       // Read from the widget after it is set, not from the argument, so null input is recorded as
       // the widget's reading of "".
       defaultValue = ((String) getValue());
    }

    @Override
    public Object getValue() {
        return jTechnician.getSelectedValue();
    }

    @Override
    public void setValue(Object value) {
        jTechnician.setSelectedValue((value == null) ? "" : value.toString());
    }

    @Override
    public JComponent getComponent(Frame owner) {
       // The same widget is returned on every call, and owner plays no part.
       return jTechnician;
    }

    @Override
    public void setEnabled(boolean enabled) {
        jTechnician.setEnabled(enabled);
    }

   @Override
    public void validate() throws PropertyFieldValidationException {
        if (jTechnician.isFixed()) {

            // Both strings are trimmed, so "Ann " equals "Ann". A match ends validation at once.
            for (AbstractMultiChoiceInputField.ValueItem valueItem : jTechnician.getValues())
                if (valueItem.shortName.trim().equals(jTechnician.getSelectedValue().trim()))
                    return;

            // Unchecked exception, raised when no item matches or the list is empty. A widget that
            // is not fixed bypasses this.
            throw new PropertyFieldValidationException(Language.translate("The technician value must be in the list"));
        }
    }

}
