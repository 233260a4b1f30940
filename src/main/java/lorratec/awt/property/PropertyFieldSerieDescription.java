/*
 * Adapts a series-description choice widget to the property field contract. Values go in through
 * the constructor or setValue and come out through getValue. When the widget is fixed, validate
 * requires the current selection to equal one of the widget's listed short names.
 */
package lorratec.awt.property;

import java.awt.Frame;

import javax.swing.JComponent;

import lorratec.awt.AbstractMultiChoiceInputField;
import lorratec.awt.SerieDescriptionInputField;
import lorratec.util.Language;

/**
 * This class is the serie description.
 */
public class PropertyFieldSerieDescription extends AbstractPropertyField {

    /** The JComponent to edit the value of this table. */
    protected SerieDescriptionInputField serieDescription = null;

    /**
     * Full constructor.
     * @param value the initial value.
     */
    public PropertyFieldSerieDescription(String value) {
       serieDescription = new SerieDescriptionInputField();
       serieDescription.setSelectedValue((value == null) ? "" : value);
       // Taken from getValue once the widget holds the initial text, so defaultValue matches the
       // widget's own reading of it.
       defaultValue = ((String) getValue());
    }

    @Override
    public Object getValue() {
        return serieDescription.getSelectedValue();
    }

    @Override
    public void setValue(Object value) {
        // Null is sent to the widget as "".
        serieDescription.setSelectedValue((value == null) ? "" : value.toString());
    }

    @Override
    public JComponent getComponent(Frame owner) {
       // Returns the same instance on every call, whatever owner is given.
       return serieDescription;
    }

    @Override
    public void setEnabled(boolean enabled) {
        serieDescription.setEnabled(enabled);
    }

   @Override
    public void validate() throws PropertyFieldValidationException {
        if (serieDescription.isFixed()) {

            // The comparison trims both strings, so " A" and "A " count as equal. The loop stops
            // at the first match.
            for (AbstractMultiChoiceInputField.ValueItem valueItem : serieDescription.getValues())
                if (valueItem.shortName.trim().equals(serieDescription.getSelectedValue().trim()))
                    return;

            // Thrown as an unchecked exception when nothing matches, which includes an empty value
            // list. A field that is not fixed is never rejected here.
            throw new PropertyFieldValidationException(Language.translate("The serie description value must be in the list"));
        }
    }

}
