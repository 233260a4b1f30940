/*
 * Wraps a selectable manufacturer/model input widget as a property field. The constructor and
 * setValue push text into the widget, getValue reads its selection back, and validate checks that
 * selection against the widget's value list when the widget is fixed.
 */
package lorratec.awt.property;

import java.awt.Frame;

import javax.swing.JComponent;

import lorratec.awt.AbstractMultiChoiceInputField;
import lorratec.awt.ManufacturerModelInputField;
import lorratec.util.Language;

/**
 * This class is the manufacturer and device.
 */
public class PropertyFieldManufacturerModel extends AbstractPropertyField {

    /** The JComponent to edit the value of this table. */
    protected ManufacturerModelInputField jManufacturer = null;

    /**
     * Full constructor.
     * @param value the initial value.
     */
    public PropertyFieldManufacturerModel(String value) {
        jManufacturer = new ManufacturerModelInputField();
        jManufacturer.setSelectedValue((value == null) ? "" : value);
        // Read back through getValue after the widget is set, so defaultValue holds what the
        // widget reports rather than the raw argument.
        defaultValue = ((String) getValue());
    }

    @Override
    public Object getValue() {
        return jManufacturer.getSelectedValue();
    }

    @Override
    public void setValue(Object value) {
        // A null value becomes the empty string, as in the constructor.
        jManufacturer.setSelectedValue((value == null) ? "" : value.toString());
    }

    @Override
    public JComponent getComponent(Frame owner) {
        // The owner is ignored; every call returns the same widget instance.
        return jManufacturer;
    }

    @Override
    public void setEnabled(boolean enabled) {
        jManufacturer.setEnabled(enabled);
    }

    @Override
    public void validate() throws PropertyFieldValidationException {
        if (jManufacturer.isFixed()) {

            // Both sides are trimmed, so a selection of " X " matches an item whose shortName is
            // "X". The first match returns without error.
            for (AbstractMultiChoiceInputField.ValueItem valueItem : jManufacturer.getValues())
                if (valueItem.shortName.trim().equals(jManufacturer.getSelectedValue().trim()))
                    return;

            // Reached when no item matches, including when the list is empty. A widget that is not
            // fixed skips the whole check and accepts any value.
            throw new PropertyFieldValidationException(Language.translate("The manufacturer value must be in the list"));
        }
    }

}
