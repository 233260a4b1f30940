/*
 * Exposes a study-description choice widget as an editable property. The constructor stores the
 * initial text and captures defaultValue from it. getValue and setValue pass text straight through
 * to the widget. validate accepts any selection unless the widget is fixed, in which case the
 * selection must match a listed short name.
 */
package lorratec.awt.property;

import java.awt.Frame;

import javax.swing.JComponent;

import lorratec.awt.AbstractMultiChoiceInputField;
import lorratec.awt.StudyDescriptionInputField;
import lorratec.util.Language;

/**
 * This class is the study description.
 */
public class PropertyFieldStudiesDescription extends AbstractPropertyField {

    /** The JComponent to edit the value of this table. */
    protected StudyDescriptionInputField studyDescription = null;

    /**
     * Full constructor.
     * @param value the initial value.
     */
    public PropertyFieldStudiesDescription(String value) {
       studyDescription = new StudyDescriptionInputField();
       studyDescription.setSelectedValue((value == null) ? "" : value);
       // Captured after setSelectedValue, so it holds the value as the widget returns it.
       defaultValue = ((String) getValue());
    }

    @Override
    public Object getValue() {
        return studyDescription.getSelectedValue();
    }

    @Override
    public void setValue(Object value) {
        // Null is replaced by the empty string before it reaches the widget.
        studyDescription.setSelectedValue((value == null) ? "" : value.toString());
    }

    @Override
    public JComponent getComponent(Frame owner) {
       // The owner frame is not used; the widget created in the constructor is returned.
       return studyDescription;
    }

    @Override
    public void setEnabled(boolean enabled) {
        studyDescription.setEnabled(enabled);
    }

     @Override
     public void validate() throws PropertyFieldValidationException {
         if (studyDescription.isFixed()) {

             // Leading and trailing spaces are trimmed on both sides, so "CT " matches an item
             // named "CT". The method returns at the first match.
             for (AbstractMultiChoiceInputField.ValueItem valueItem : studyDescription.getValues())
                 if (valueItem.shortName.trim().equals(studyDescription.getSelectedValue().trim()))
                     return;

             // Only reached for a fixed widget whose selection matched no item. An empty list
             // makes every selection fail.
             throw new PropertyFieldValidationException(Language.translate("The study description value must be in the list"));
         }
     }

}
