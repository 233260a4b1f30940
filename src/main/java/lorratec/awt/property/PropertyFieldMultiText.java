package lorratec.awt.property;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class groups multi text fields
 *
 */
public class PropertyFieldMultiText extends AbstractPropertyField {

    /** The JComponent to edit the value of this table. */
    protected JPanel jPanel = null;

    /** The text fields. */
    protected JTextField[] jTexts = null;

    /**
     * Full constructor.
     * @param txt1 the first value.
     * @param txt2 the second value.
     */
    public PropertyFieldMultiText(String txt1, String txt2) {
        // Fixes the field count at two; setValue with a String[] must then pass exactly two
        // values.
        this(new String[] {txt1, txt2});
    }

    /**
     * Full constructor.
     * @param txts the values.
     */
    public PropertyFieldMultiText(String[] txts) {
        jPanel = new JPanel();
        // One row with one column per text, and 10 pixel gaps.
        jPanel.setLayout(new GridLayout(1, txts.length, 10, 10));
        jTexts = new JTextField[txts.length];
        for (int i = 0; i < txts.length; i++) {
            jTexts[i] = new JTextField((txts[i] == null) ? "" : txts[i]);
            jPanel.add(jTexts[i]);
        }
        // Joined form of the initial texts, with null texts counted as empty; for {"a", null} this
        // is "a ".
        defaultValue = ((String) getValue());
    }

    /**
     * Joins the fields with single spaces, so {"a", "", "b"} gives "a  b"; a space typed inside a
     * field cannot be told apart from a separator.
     */
    @Override
    public Object getValue() {
        String result = "";
        for (int i = 0; i < jTexts.length; i++) {
            if (i > 0)
                result += " ";
            result += jTexts[i].getText();
        }
        return result;
    }

    @Override
    public void setValue(Object value) {

        // Null leaves every field unchanged, unlike the single-field types which clear.
        if (value == null)
            return;

        // Set a single String by tokenizing it?
        if ((value instanceof String)) {
            String valueStr = (String)value;
            int start = 0;
            int index = 0;

            // Splits on each single space, so "a b" over three fields gives "a", "b", "". The last
            // field takes the rest of the string, spaces included, and consecutive spaces give
            // empty tokens.
            while (true) {
                int next = (index == jTexts.length - 1) ? -1 : valueStr.indexOf(' ', start);
                String token = (next == -1) ? valueStr.substring(start) : valueStr.substring(start, next);
                jTexts[index++].setText(token);

                // found last one?
                if (next == -1) {
                    // Clears the remaining fields so earlier text does not linger.
                    while (index < jTexts.length)
                        jTexts[index++].setText("");
                    break;
                }
                start = next+1;
            }
        }
        // set multiple Strings?
        else if (value instanceof String[]) {
            // Values of any other type are silently ignored.
            String[] values = (String[])value;
            if (values.length != jTexts.length)
                throw new IllegalArgumentException("The given number of values to set is different than the number of text fields!");
            for (int i = 0; i < jTexts.length; i++)
                jTexts[i].setText(values[i]);
        }
    }

    @Override
    public JComponent getComponent(Frame owner) {
        return jPanel;
    }

    @Override
    public void setEnabled(boolean enabled) {
        for (JTextField jText : jTexts) jText.setEnabled(enabled);
    }

    @Override
    public void validate() throws PropertyFieldValidationException {
    }

}
