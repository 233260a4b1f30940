package lorratec.awt.property;

import java.awt.Frame;

import javax.swing.JComponent;

import lorratec.awt.ModalityInputField;

/**
 * This class is the modality input field.
 */
public class PropertyFieldModality extends AbstractPropertyField {

    /** The JComponent to edit the value of this table. */
    protected ModalityInputField jModality = null;

    /**
     * Full constructor.
     * @param value the initial value.
     */
    public PropertyFieldModality(String value) {
        jModality = new ModalityInputField();
        jModality.setSelectedValue((value == null) ? "" : value);
        // Read back from the field so the default matches what getValue later returns, including
        // for a null argument.
        defaultValue = ((String) getValue());
    }

    @Override
    public Object getValue() {
        return jModality.getSelectedValue();
    }

    @Override
    public void setValue(Object value) {
        // Null clears the selection rather than being ignored.
        jModality.setSelectedValue((value == null) ? "" : value.toString());
    }

    @Override
    public JComponent getComponent(Frame owner) {
        return jModality;
    }

    @Override
    public void setEnabled(boolean enabled) {
        jModality.setEnabled(enabled);
    }

    /**
     * Every modality value is accepted.
     */
    @Override
    public void validate() throws PropertyFieldValidationException {
    }

}
