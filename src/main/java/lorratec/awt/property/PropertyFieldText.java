package lorratec.awt.property;

import java.awt.Frame;

import javax.swing.JTextField;

/**
 * This class is the default text field when editing the properties
 * of DICOM tables.
 *
 */
public class PropertyFieldText extends AbstractPropertyField {

    /** The JComponent to edit the value of this table. */
    protected JTextField jValue = null;

    /**
     * Full constructor.
     * @param value the initial value.
     */
    public PropertyFieldText(String value) {
        jValue = new JTextField((value == null) ? "" : value);
        // Read back from the field, so a null argument gives an empty default.
        defaultValue = ((String) getValue());
    }

    @Override
    public Object getValue() {
        return jValue.getText();
    }

    @Override
    public void setValue(Object value) {
        // Null clears the text; other objects are shown through toString.
        if (value == null)
            jValue.setText("");
        else
            jValue.setText(value.toString());
    }

    @Override
    public JTextField getComponent(Frame owner) {
        return jValue;
    }

    @Override
    public void setEnabled(boolean enabled) {
        jValue.setEnabled(enabled);
    }

    @Override
    public void validate() throws PropertyFieldValidationException {
    }

}
