/*
 * Scrollable text area for writing a message. While it is empty and unfocused it shows an italic
 * placeholder in the disabled colour, and it grows from 25 to 100 pixels high when focused or
 * holding text. Construction, setText and every focus change run manageDefaultText, which swaps
 * the placeholder in or out, resizes this pane and its viewport, and revalidates up to two
 * enclosing containers. Every document change fires a property change named PROPERTY_CHANGE_NAME.
 */
package lorratec.notes.tmr.gui.messages;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lorratec.util.Language;

public class MessageContentField extends JScrollPane {

    public static final String PROPERTY_CHANGE_NAME = "MESSAGE_CONTENT_CHANGE";

    private static final String DEFAULT_TEXT = "<"+ Language.translate("click to add a message")+ ">";
    private static final int HEIGHT_WITH_FOCUS = 100;
    private static final int HEIGHT_WITHOUT_FOCUS = 25;
    /**
     * Taken from the first text area created and then shared by all later instances; it is the
     * colour restored whenever the placeholder is not shown.
     */
    private static Color DEFAULT_FOREGROUND = null;
    private static Color DISABLED_FOREGROUND = UIManager.getColor("Lorratec.general.disabled.foreground");

    private JTextArea text;

    public MessageContentField() {
        text = new JTextArea();

        setViewportView(text);
        if (DEFAULT_FOREGROUND == null) {
            DEFAULT_FOREGROUND = text.getForeground();
        }

        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setCursor(new Cursor(Cursor.TEXT_CURSOR));

        text.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
                manageDefaultText();
            }

            @Override
            public void focusGained(FocusEvent e) {
                manageDefaultText();
            }
        });

        // Swapping the placeholder in or out also edits the document, so those swaps fire
        // notifications as well; isEmtpy treats the placeholder as empty.
        text.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyListeners();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyListeners();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                notifyListeners();
            }
        });
        
        manageDefaultText();
    }

    public void setText(String text) {
        this.text.setText(text);
        manageDefaultText();
    }

    public String getText() {
        return text.getText();
    }

    public boolean isEmtpy() {
        String text = this.text.getText().trim();
        // Whitespace-only text counts as empty. The placeholder also counts as empty, compared
        // ignoring case.
        return text.isEmpty() || text.equalsIgnoreCase(DEFAULT_TEXT);
    }

    @Override
    public void requestFocus() {
        this.text.requestFocus();
    }

    private void notifyListeners() {
        // Old and new values differ on purpose, so the property change is delivered on every edit
        // rather than dropped as unchanged.
        firePropertyChange(PROPERTY_CHANGE_NAME, true, false);
    }

    private void manageDefaultText() {
        boolean hasFocus = text.hasFocus();
        Font font = text.getFont().deriveFont(Font.PLAIN);
        Color foreground = DEFAULT_FOREGROUND;

        Dimension dim;
        if (hasFocus) {
            // Removes the placeholder when focus arrives so that typing starts in an empty field.
            if (text.getText().equalsIgnoreCase(DEFAULT_TEXT)) {
                text.setText("");
            }
            dim = new Dimension(getPreferredSize().width, HEIGHT_WITH_FOCUS);
        } else {
            // Whitespace-only text also counts as empty, so it is replaced by the placeholder when
            // focus leaves.
            if (text.getText().trim().isEmpty()) {
                text.setText(DEFAULT_TEXT);
                dim = new Dimension(getPreferredSize().width, HEIGHT_WITHOUT_FOCUS);
                font = font.deriveFont(Font.ITALIC);
                foreground = DISABLED_FOREGROUND;
            } else {
                dim = new Dimension(getPreferredSize().width, HEIGHT_WITH_FOCUS);
            }
        }

        text.setForeground(foreground);
        text.setFont(font);
        getViewport().setMinimumSize(dim);
        getViewport().setPreferredSize(dim);
        setMinimumSize(dim);
        setPreferredSize(dim);

        // Revalidates the parent and grandparent so that the new preferred height takes effect in
        // the surrounding layout.
        if (getParent() != null) {
            getParent().invalidate();
            getParent().validate();
            if (getParent().getParent() != null) {
                getParent().getParent().invalidate();
                getParent().getParent().validate();
            }
        }
    }
}
