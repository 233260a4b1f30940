/*
 * Non-editable choice field offering male, female and other/unknown, each as a one-letter code
 * with its translated label in parentheses.
 */
package lorratec.awt;

import lorratec.util.Language;

public class SexInputField extends AbstractMultiChoiceInputField
{
    public SexInputField()
    {
        this.field.setEditable(false);
    }

    protected void setValues()
    {
        this.setValues(
        "M(" + Language.translate("Male")           + ");" +
        "F(" + Language.translate("Female")         + ");" +
        "O(" + Language.translate("Other") + " - " + Language.translate("Unknown") + ")");
    }
}
