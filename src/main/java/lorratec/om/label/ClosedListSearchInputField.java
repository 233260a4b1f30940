/*
 * Text field with a "..." button for choosing from a closed list of strings. The user can either
 * type, with case-insensitive completion, or pick from a popup menu that also has an entry to
 * clear the text. The list is supplied through setValues. As a ListDataListener, the panel also
 * refreshes when a list model it is registered on changes. Each refresh recomputes the enabled
 * state, reapplies the current text and reloads the completer matches. values starts as null, so
 * setValues must come before setEnabled, a list event or a button click.
 */
package lorratec.om.label;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import lorratec.awt.JLargePopupMenu;
import lorratec.awt.completer.CompleterTextField;
import lorratec.util.Language;

public class ClosedListSearchInputField extends JPanel implements ListDataListener {
    protected CompleterTextField field = new ValueCompleterTextField();

    protected JButton button = new JButton("...");

    /**
     * Stays null until setValues. The popup, setEnabled and onValueListChanged all read it.
     */
    private List<String> values = null;

    public ClosedListSearchInputField() {
        field.setCorrectCase(true);
        field.setCaseSensitive(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.addActionListener(new MyPopupListener());
        BorderLayout borderLayout = new BorderLayout();
        borderLayout.setHgap(2);
        setLayout(borderLayout);
        add(field, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    public void setValues(List<String> values) {
        this.values = values;
        onValueListChanged();
    }

    private class MyPopupListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The menu is rebuilt on every click from the current values, so list changes show up
            // without extra bookkeeping.
            JPopupMenu menu = new JLargePopupMenu();
            for (String value : values) {
                menu.add(new JValueMenuItem(value));
            }
            JMenuItem emptyItem = new JMenuItem(Language.translate("<none>"));
            menu.add(emptyItem);
            emptyItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setText(null);
                }
            });
            Rectangle bounds = field.getBounds();
            // The popup opens at a y offset equal to the field's height, just below the field.
            menu.show(field, 0, bounds.height);
        }
    }

    private class JValueMenuItem extends JMenuItem {
        public JValueMenuItem(String value) {
            super(value);
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Goes through the panel's setText so the adjusting flag surrounds the change.
                    ClosedListSearchInputField.this.setText(value);
                }
            });
        }
    }

    private static class ValueCompleterTextField extends CompleterTextField {
        public ValueCompleterTextField() {
            super(new String[0], true);
        }

        /**
         * The completer window is as wide as the parent panel, field plus button, rather than the
         * field alone.
         */
        public int getCompleterWindowWidth() {
            return getParent().getWidth();
        }
    }

    public String getText() {
        return field.getText();
    }

    public void setText(String text) {
        try {
            // The adjusting flag is raised around the programmatic change and cleared in finally,
            // even if setText throws.
            field.setAdjusting(true);
            field.setText(text);
        } finally {
            field.setAdjusting(false);
        }
    }

    public void setEnabled(boolean enabled) {
        // An empty list forces both parts disabled whatever the caller asks. Because
        // onValueListChanged calls this, a non-empty list re-enables them on every refresh.
        if (values.isEmpty()) {
            enabled = false;
        }
        field.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    public void requestFocus() {
        field.requestFocus();
    }

    @Override
    public void contentsChanged(ListDataEvent e) {
        onValueListChanged();
    }

    @Override
    public void intervalAdded(ListDataEvent e) {
        onValueListChanged();
    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
        onValueListChanged();
    }

    private void onValueListChanged() {
        setEnabled(!values.isEmpty());
        // Reapplies the current text through setText so it is set again with the adjusting flag
        // raised.
        setText(getText());
        field.setCompleterMatches(values.toArray());
    }
}
