/*
 * Shows a label and a combo box of choice/alias pairs in one panel, and can tie the combo box to a
 * text component in both directions. When the selection changes while the text component is
 * unfocused, the selected alias is written into the text. User text that matches no alias is kept
 * and restored when a pair without an alias is selected. When the user types into the focused text
 * component, the binding type either reselects the first entry or overwrites the selected pair's
 * alias. The focus flag makes each direction act only when the other cannot, so programmatic
 * updates do not bounce back.
 */
package lorratec.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class SelectionList
{
    /**
     * The combo box displays the choice through toString, while the alias is the value copied into
     * the bound text component.
     */
    public static class ChoiceAliasPair
    {
        private String choice;
        private String alias;

        public ChoiceAliasPair(String choice, String alias)
        {
            this.choice = choice;
            this.alias = alias;
        }

        public String getChoice()
        {
            return this.choice;
        }
        
        public String getAlias()
        {
            return this.alias;
        }

        public String toString()
        {
            return this.getChoice();
        }

        /**
         * Null-safe equality: a null alias matches only a null argument, and a non-null alias
         * matches an equal string.
         */
        public boolean hasAlias(String alias)
        {
            if (this.alias != null)
            {
                if (alias == null)
                {
                    return false;
                }
                else
                {
                    return this.alias.equals(alias);
                }
            }
            else if (alias != null)
            {
                return alias.equals(this.alias);
            }
            else
            {
                return true;
            }
        }

        public void setAlias(String alias)
        {
            this.alias = alias;
        }
    }

    /**
     * Chooses what syncBinding does when the user edits the focused bound text component.
     */
    public enum TwoWayBindingType
    {
        SELECT_FIRST,
        UPDATE_SELECTED_ALIAS_VALUE
    }

    private JLabel label;
    private JComboBox<ChoiceAliasPair> field;
    /**
     * Kept in a field so replaceChoiceAliasPairs can detach and reattach the same listener
     * instance.
     */
    private final ActionListener fieldActionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent actionEvent)
        {
            fillInBindedField();
        }
    };
    private JPanel panel;
    /**
     * Set and cleared by the focus listener added in bindTextComponent; it separates user typing
     * from programmatic text changes.
     */
    private boolean bindedFieldFocused;
    private JTextComponent bindedField;
    private TwoWayBindingType bindingType;
    /**
     * The last bound text that matched no alias, restored when a pair with a null alias is
     * selected.
     */
    private String editedText;

    public SelectionList(String label, ChoiceAliasPair... pairs)
    {
        this.label = new JLabel(label);
        this.field = new JComboBox<ChoiceAliasPair>(pairs);
        this.field.addActionListener(this.fieldActionListener);

        this.panel = new JPanel();
        this.panel.add(this.label);
        this.panel.add(this.field);
    }

    /**
     * Example: with pairs (A,"a") and (B,null) and user text "xyz", selecting A stores "xyz" and
     * shows "a"; selecting B then shows "xyz" again. If the text is already an alias, the stored
     * text is kept rather than overwritten.
     */
    private void fillInBindedField()
    {
        if (! this.bindedFieldFocused && this.bindedField != null)
        {
            // Assumes some item is selected.
            String selectedAlias = ((ChoiceAliasPair) this.field.getSelectedItem()).alias;
            if (selectedAlias != null)
            {
                if (! hasAlias(this.bindedField.getText()))
                {
                    this.editedText = this.bindedField.getText();
                }
                this.bindedField.setText(selectedAlias);
            }
            else if (this.editedText != null)
            {
                this.bindedField.setText(this.editedText);
            }
        }
    }

    private boolean hasAlias(String alias)
    {
        if (this.field == null)
        {
            return false;
        }
        ComboBoxModel<ChoiceAliasPair> fieldModel = this.field.getModel();
        for (int i = 0; i < fieldModel.getSize(); i++)
        {
            if (fieldModel.getElementAt(i).hasAlias(alias))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the focus and document listeners, then pushes the current selection into the text so
     * both start out consistent.
     */
    public void bindTextComponent(JTextComponent textComponent, TwoWayBindingType twoWayBindingType)
    {
        this.bindedField = textComponent;
        this.bindingType = twoWayBindingType;
        this.bindedField.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent event)
            {
                SelectionList.this.bindedFieldFocused = true;
            }
            public void focusLost(FocusEvent event)
            {
                SelectionList.this.bindedFieldFocused = false;
            }
            
        });
        this.bindedField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void changedUpdate(DocumentEvent event)
            {
            }

            public void insertUpdate(DocumentEvent event)
            {
                syncBinding();
            }

            public void removeUpdate(DocumentEvent event)
            {
                syncBinding();
            }
            
        });
        this.fillInBindedField();
    }

    public JPanel getPanel()
    {
        return this.panel;
    }

    public int getSelectedIndex()
    {
        return this.field.getSelectedIndex();
    }

    public String getSelectedChoice()
    {
        ChoiceAliasPair selectedChoiceAliasPair = (ChoiceAliasPair) this.field.getSelectedItem();
        return selectedChoiceAliasPair.getChoice();
    }

    public String getSelectedAlias()
    {
        ChoiceAliasPair selectedChoiceAliasPair = (ChoiceAliasPair) this.field.getSelectedItem();
        return selectedChoiceAliasPair.getAlias();
    }

    public void setFieldBackground(Color fieldBackground)
    {
        this.field.setBackground(fieldBackground);
    }

    public void setFieldPreferredHeight(int fieldPreferredHeight)
    {
        this.field.setPreferredSize(new Dimension(this.field.getPreferredSize().width, fieldPreferredHeight));
    }

    /**
     * With the listener detached, the intermediate selections caused by clearing and refilling do
     * not each rewrite the bound text; a single fill runs at the end.
     */
    public void replaceChoiceAliasPairs(ChoiceAliasPair[] pairs)
    {
        this.field.removeActionListener(this.fieldActionListener);
        this.field.removeAllItems();
        for (ChoiceAliasPair pair : pairs)
        {
            this.field.addItem(pair);
        }
        this.field.addActionListener(this.fieldActionListener);
        this.fillInBindedField();
    }

    /**
     * Acts only while the bound field has focus, so the text written by fillInBindedField triggers
     * nothing here.
     */
    private void syncBinding()
    {
        if (this.bindedFieldFocused)
        {
            if (this.bindingType == TwoWayBindingType.SELECT_FIRST)
            {
                // Selecting index 0 fires the action listener, but fillInBindedField does nothing
                // while the text field is focused, so the typed text stays.
                if (this.field.getSelectedIndex() > 0)
                {
                    this.field.setSelectedIndex(0);
                }
            }
            else if (this.bindingType == TwoWayBindingType.UPDATE_SELECTED_ALIAS_VALUE)
            {
                ((ChoiceAliasPair) this.field.getSelectedItem()).setAlias(this.bindedField.getText());
            }
        }
    }
}
