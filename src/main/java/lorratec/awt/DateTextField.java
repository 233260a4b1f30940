/*
 * Shows a date as three text fields, one each for year, month and day, laid out in the order given
 * by the "date.format" property, joined by dash labels and followed by a calendar button. Each
 * field checks its own text after every edit and switches colors when the text is not digits or is
 * out of range. A full field, or a typed '-' or ':', moves focus to the next field. Focus and key
 * events from the inner fields and the button are copied with this panel as their source and
 * passed to the listeners registered on the panel.
 */
package lorratec.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import lorratec.db.util_2;
import lorratec.util.DateUtilities;
import lorratec.util.Language;
import lorratec.util.thisLorratecApplicationCommon;

/**
 * Component that edits a date in 3 zones (year, month, day). It saves the
 * information into 3 tipTextField.
 */
@SuppressWarnings("serial")
public class DateTextField extends JPanel {

    /**
     * Property key whose value sets the order of the fields, for example "dd/MM/yyyy".
     */
    private static final String LANGUAGE_DATE_FORMAT = "date.format";

    private static final String DEFAULT_VALUE_LANGUAGE_DATE_FORMAT = "";

    /**
     * Read from UIManager once, when the class loads. The static block below replaces any key the
     * look and feel does not define.
     */
    public static Color NORMAL_BACKGROUND_COLOR = UIManager.getColor("Lorratec.SearchField.background.normal");

    public static Color INVALID_BACKGROUND_COLOR = UIManager.getColor("Lorratec.SearchField.background.invalid");

    public static Color NORMAL_FOREGROUND_COLOR = UIManager.getColor("Lorratec.SearchField.foreground.normal");

    public static Color INVALID_FOREGROUND_COLOR = UIManager.getColor("Lorratec.SearchField.foreground.invalid");

    static {
        //Fall back to default colors when the UIManager defines none
        if (NORMAL_BACKGROUND_COLOR == null) {
            NORMAL_BACKGROUND_COLOR = Color.WHITE;
        }

        if (INVALID_BACKGROUND_COLOR == null) {
            INVALID_BACKGROUND_COLOR = Color.PINK;
        }

        if (NORMAL_FOREGROUND_COLOR == null) {
            NORMAL_FOREGROUND_COLOR = Color.BLACK;
        }

        if (INVALID_FOREGROUND_COLOR == null) {
            INVALID_FOREGROUND_COLOR = Color.BLACK;
        }
    }

    /**
     * Listeners registered on the panel are kept here as well, so that MyFocusListener and
     * MyKeyListener can send them copies of the inner fields' events.
     */
    private Vector focusListeners = new Vector();
    private Vector keyListeners = new Vector();
    /**
     * Pixel width of the digit '0', computed lazily by dateTextFieldElement.getColumnWidth and
     * shared by the three fields. It is declared before them, so it is already 0 when their
     * constructors read it.
     */
    int columnWidth = 0;

    /**
     * Single instances, so that buildDateField can remove and re-add them on each layout pass
     * without stacking duplicates.
     */
    private FocusListener myFocusListener = new MyFocusListener();
    private KeyListener myKeyListener = new MyKeyListener();

    /**
     * The second argument is the maximum number of characters a field accepts. Each field keeps
     * its text across build and reorder; only the layout around it is rebuilt.
     */
    private dateTextFieldElement yearText = new dateTextFieldElement(Language.translate("YYYY"), 4);
    private dateTextFieldElement monthText = new dateTextFieldElement(Language.translate("MM"), 2);
    private dateTextFieldElement dayText = new dateTextFieldElement(Language.translate("DD"), 2);

    private JButton dateChooserButton = new JButton();
    private Frame frameOwner = null;

    private boolean isEqualSignAllowed = false;
    /**
     * The document listener returned for the field laid out last. build registers it on all three
     * documents so that any edit updates that field's clear button.
     */
    private DocumentListener docListener;

    /**
     * Default constructor. The "=" is not allowed.
     */
    public DateTextField(Frame owner) {
        this(owner, false);
    }

    /**
     * Constructor including the "=" (Equal sign) possibility if isEqualAllowed
     * is true.
     */
    public DateTextField(Frame owner, boolean isEqualSignAllowed) {
        // The owner must be set before build, because the chooser button's handler passes it to
        // DateChooser.
        frameOwner = owner;
        build(isEqualSignAllowed);
    }

    /**
     * Builds the widget with fields ordered by the date format property.
     */
    public void build(boolean isEqualSignAllowed) {
        // Stored first because parseDateFormat reads this field and hands it to each field
        // builder.
        this.isEqualSignAllowed = isEqualSignAllowed;

        setLayout(new GridBagLayout());

        final GridBagConstraints gridBagConstraints = setupGridBagConstraints();

        // Reset so that only a listener produced by this pass can be registered by
        // setupClearButton.
        docListener = null;

        final String[] dateFormat = computeDateFormat();
        parseDateFormat(gridBagConstraints, dateFormat);

        // Registers the last field's listener on all documents and adds a 2-pixel spacer before
        // the button.
        setupClearButton(gridBagConstraints, docListener);

        // Passing true sets up the button's listeners and icon. This happens only here, once per
        // build.
        buildAndAddDateChooserButton(gridBagConstraints, true);
    }

    /**
     * Lays out the fields again following the current date format.
     */
    public void reorder() {
        // Removes every child, but the three field objects survive, so their text and listeners
        // carry over into the new layout.
        removeAll();
        setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = setupGridBagConstraints();
        parseDateFormat(gridBagConstraints, computeDateFormat());
        // Passing false adds the existing button at the new grid position without wiring its
        // listeners a second time.
        buildAndAddDateChooserButton(gridBagConstraints, false);
    }

    /**
     * Takes the listener as a parameter, so it must be called after parseDateFormat has set
     * docListener.
     */
    private void setupClearButton(GridBagConstraints gridBagConstraints, DocumentListener docListener) {
        yearText.getDocument().addDocumentListener(docListener);
        monthText.getDocument().addDocumentListener(docListener);
        dayText.getDocument().addDocumentListener(docListener);
        // Advances past the last field's column. weightx 0 and no fill keep the spacer at its
        // fixed 2-pixel width.
        gridBagConstraints.gridx++;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        add(Box.createRigidArea(new Dimension(2, 0)), gridBagConstraints);
    }

    private String[] computeDateFormat() {
        // Splits on any non-word character, so "dd/MM/yyyy" gives {"dd", "MM", "yyyy"} and
        // "yyyy.MM.dd" gives {"yyyy", "MM", "dd"}.
        String[] dateFormat = thisLorratecApplicationCommon.getProperties(LANGUAGE_DATE_FORMAT, DEFAULT_VALUE_LANGUAGE_DATE_FORMAT).split("\\W");
        // Index 0 records whether a year token was seen, 1 a month token and 2 a day token. A
        // letter counts if it appears in any element, case-insensitively.
        boolean checkIfYearAndMonthAndDay[] = new boolean[3];

        for (int increment = 0; increment < dateFormat.length; increment++) {
            checkIfYearAndMonthAndDay[2] = checkIfYearAndMonthAndDay[2] || dateFormat[increment].toUpperCase().contains("D");
            checkIfYearAndMonthAndDay[1] = checkIfYearAndMonthAndDay[1] || dateFormat[increment].toUpperCase().contains("M");
            checkIfYearAndMonthAndDay[0] = checkIfYearAndMonthAndDay[0] || dateFormat[increment].toUpperCase().contains("Y");
        }

        // If any of the three parts is missing, the property is ignored completely and the
        // operating system's pattern is split on '-' instead.
        if (dateFormat.length == 0 || !checkIfYearAndMonthAndDay[0] || !checkIfYearAndMonthAndDay[1] || !checkIfYearAndMonthAndDay[2]) {
            dateFormat = DateUtilities.getDatePatternUsedByOS().split("-");
        }
        return dateFormat;
    }

    private void parseDateFormat(GridBagConstraints gridBagConstraints, final String[] dateFormat) {
        // Each token adds one field, so the field count follows the token count. The dash comes
        // before every field except the first, so a format of three tokens gives field, dash,
        // field, dash, field at grid columns 0 to 4.
        for (int increment = 0; increment < dateFormat.length; increment++) {
            // Y is tested before M, and anything else becomes the day field. A token such as "MY"
            // therefore becomes the year field.
            if (dateFormat[increment].toUpperCase().contains("Y")) {
                if (increment > 0) {
                    addADash(gridBagConstraints);
                }
                // The field for the next token becomes this field's focus target. A null result
                // marks the last token, whose listener is kept in docListener.
                dateTextFieldElement next = computeNext(dateFormat, increment);
                DocumentListener tmp = buildYearsField(isEqualSignAllowed, gridBagConstraints, next);
                if (next == null) {
                    docListener = tmp;
                }
            } else if (dateFormat[increment].toUpperCase().contains("M")) {
                if (increment > 0) {
                    addADash(gridBagConstraints);
                }
                dateTextFieldElement next = computeNext(dateFormat, increment);
                DocumentListener tmp = buildMonthField(isEqualSignAllowed, gridBagConstraints, next);
                if (next == null) {
                    docListener = tmp;
                }
            } else {//day field by default
                if (increment > 0) {
                    addADash(gridBagConstraints);
                }
                dateTextFieldElement next = computeNext(dateFormat, increment);
                DocumentListener tmp = buildDayField(isEqualSignAllowed, gridBagConstraints, next);
                if (next == null) {
                    docListener = tmp;
                }
            }
        }
    }

    /**
     * The copies carry id, time, modifiers, key code and key character, with this panel as the
     * source. They go to every listener in keyListeners, in the order the listeners were added.
     */
    private class MyKeyListener implements KeyListener {

        public void keyPressed(KeyEvent e) {
            KeyEvent newKeyEvent = createEventCopy(e);

            for (int i = 0; i < keyListeners.size(); i++) {
                KeyListener f = (KeyListener) keyListeners.elementAt(i);
                f.keyPressed(newKeyEvent);
            }
        }

        private KeyEvent createEventCopy(KeyEvent e) {
            return new KeyEvent(DateTextField.this, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar());
        }

        public void keyReleased(KeyEvent e) {
            KeyEvent newKeyEvent = createEventCopy(e);

            for (int i = 0; i < keyListeners.size(); i++) {
                KeyListener f = (KeyListener) keyListeners.elementAt(i);
                f.keyReleased(newKeyEvent);
            }
        }

        public void keyTyped(KeyEvent e) {
            KeyEvent newKeyEvent = createEventCopy(e);

            for (int i = 0; i < keyListeners.size(); i++) {
                KeyListener f = (KeyListener) keyListeners.elementAt(i);
                f.keyTyped(newKeyEvent);
            }
        }
    }

    private class MyFocusListener implements FocusListener {

        /**
         * Creates a new event for each listener, carrying only the id. The temporary flag and the
         * opposite component of the incoming event are not carried over. Moving between two inner
         * fields also reaches these listeners, as a lost and gained pair.
         */
        public void focusGained(FocusEvent e) {
            for (int i = 0; i < focusListeners.size(); i++) {
                FocusListener f = (FocusListener) focusListeners.elementAt(i);
                f.focusGained(new FocusEvent(DateTextField.this, e.getID()));
            }
        }

        public void focusLost(FocusEvent e) {
            for (int i = 0; i < focusListeners.size(); i++) {
                FocusListener f = (FocusListener) focusListeners.elementAt(i);
                f.focusLost(new FocusEvent(DateTextField.this, e.getID()));
            }
        }
    }

    /**
     * A TipTextField whose document limits its length and moves focus onward, and which checks its
     * own text as a listener on that same document.
     */
    private class dateTextFieldElement extends TipTextField implements DocumentListener {

        private JComponent nextComponent = null;
        /**
         * Starts unlimited, then is set by the constructor. The document's insertString enforces
         * it.
         */
        private int maxChars = Integer.MAX_VALUE;
        private int minValue = Integer.MIN_VALUE;
        private int maxValue = Integer.MAX_VALUE;
        private boolean isInError = false;
        private boolean equalSignAllowed = false;

        public dateTextFieldElement(String tip, int maxChars) {
            super(maxChars);
            setTip(tip);
            // Set before this element registers itself, so that the listener is attached to the
            // document that will actually hold the text.
            setDocument(new dateTextFieldDocument());
            getDocument().addDocumentListener(this);
            this.maxChars = maxChars;

            // Minimum width is one digit's width per allowed character. If '0' is 7 pixels wide,
            // the year field's minimum is 4 * 7 = 28 pixels.
            Dimension minSize = new Dimension(maxChars * getColumnWidth(), getMinimumSize().height);
            setMinimumSize(minSize);
        }

        public void setNextComponent(JComponent component) {
            nextComponent = component;
        }

        public void setMaxChars(int max) {
            maxChars = max;
        }

        public void setLimitValues(int min, int max) {
            minValue = min;
            maxValue = max;
        }

        /**
         * Every insertion passes through this document, including text set by setText. Filling a
         * field from setYear or setDate can therefore also move focus to the next field.
         */
        private class dateTextFieldDocument extends PlainDocument {

            public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
                // While the tip is shown, its text is inserted without the length limit or focus
                // moves.
                if (isTipDisplayed()) {
                    super.insertString(offset, text, attributes);
                    return;
                }
                int oldLength = getLength();

                // A separator is not inserted at all when a next field exists; it only moves focus
                // there. In the last field there is no next component, so '-' or ':' is inserted
                // like other text and checkText marks it.
                if (((text.indexOf('-') >= 0) || (text.indexOf(':') >= 0)) && nextComponent != null) {
                    nextComponent.requestFocus();
                } else {
                    // A full field rejects the whole insertion with a beep. Non-digits that fit
                    // are still inserted; they are shown only as invalid.
                    if (getLength() >= maxChars) {
                        Toolkit.getDefaultToolkit().beep();
                        return;
                    }

                    // Clips the inserted text to the room left. Pasting "19990" into a year field
                    // that holds 2 characters inserts "19".
                    int spaceLeft = maxChars - getLength();

                    if (spaceLeft > text.length()) {
                        spaceLeft = text.length();
                    }

                    super.insertString(offset, text.substring(0, spaceLeft),
                            attributes);
                    int newLength = getLength();

                    // Focus moves only on the insertion that reaches maxChars, not on later edits
                    // of a field that is already full.
                    if ((oldLength < maxChars) && (newLength >= maxChars)) {
                        if (nextComponent != null) {
                            nextComponent.requestFocus();
                        }
                    }
                }
            }
        }

        /**
         * Runs after every insert, remove or attribute change in this element's document. It sets
         * the colors but never alters the text.
         */
        protected void checkText() {
            if (isTipDisplayed()) {
                return;
            }

            String text = getText();
            char[] chars = new char[text.length()];
            text.getChars(0, text.length(), chars, 0);

            boolean error = false;

            // When '=' is allowed and present, all checks are skipped and the text counts as
            // valid, whatever else it holds.
            if (!equalSignAllowed || !text.contains("=")) {
                for (int i = 0; (i < chars.length) && !error; i++) {
                    if (!Character.isDigit(chars[i])) {
                        error = true;
                    }
                }

                // Empty text passes the digit loop but parseInt throws, so an empty field is
                // marked invalid unless its tip is shown. For the month field, "13" or "00" fails
                // the 1 to 12 range.
                try {
                    if (!error) {
                        int value = Integer.parseInt(text);

                        if ((value < minValue) || (value > maxValue)) {
                            error = true;
                        }
                    }
                } catch (NumberFormatException e) {
                    error = true;
                }
            }

            // isInError makes the colors change only on a switch between valid and invalid, not on
            // every keystroke.
            if (error) {
                if (!isInError) {
                    isInError = true;
                    setBackground(INVALID_BACKGROUND_COLOR);
                    setForeground(INVALID_FOREGROUND_COLOR);
                }
            } else {
                if (isInError) {
                    isInError = false;
                    setBackground(NORMAL_BACKGROUND_COLOR);
                    setForeground(NORMAL_FOREGROUND_COLOR);
                }
            }
        }

        public void changedUpdate(DocumentEvent e) {
            checkText();
        }

        public void insertUpdate(DocumentEvent e) {
            checkText();
        }

        public void removeUpdate(DocumentEvent e) {
            checkText();
        }

        public void setEqualSignAllowed(boolean isEqualSignAllowed) {
            equalSignAllowed = isEqualSignAllowed;
        }

        protected int getColumnWidth() {
            // The first element to call this fixes the width for all three, using that element's
            // font at that moment.
            if (DateTextField.this.columnWidth == 0) {
                FontMetrics metrics = getFontMetrics(getFont());
                DateTextField.this.columnWidth = metrics.charWidth('0');
            }

            return DateTextField.this.columnWidth;
        }
    }

    /**
     * The year accepts any value from 0 up. Unlike month and day, its wrapper is then given a
     * visible clear button and a clear listener wherever it sits in the order.
     */
    private DocumentListener buildYearsField(boolean isEqualSignAllowed, GridBagConstraints gridBagConstraints, dateTextFieldElement next) {
        buildDateField(isEqualSignAllowed, yearText, "Year", 0, Integer.MAX_VALUE, true);
        ExtendedTextField extendedTextField = addYearToPanel(gridBagConstraints, next);
        extendedTextField.setShowClearButton(true);
        addClearListener(extendedTextField);
        return createDocumentListener(extendedTextField);
    }

    private DocumentListener buildMonthField(boolean isEqualSignAllowed, GridBagConstraints gridBagConstraints, dateTextFieldElement next) {
        // Months are limited to 1 to 12 and days to 1 to 31 with no check against the month.
        // isValidDate is the method that checks a whole date.
        buildDateField(isEqualSignAllowed, monthText, "Month", 1, 12, true);
        return createDocumentListener(addMonthToPanel(gridBagConstraints, next));
    }

    private DocumentListener buildDayField(boolean isEqualSignAllowed, GridBagConstraints gridBagConstraints, dateTextFieldElement next) {
        buildDateField(isEqualSignAllowed, dayText, "Day", 1, 31, true);
        return createDocumentListener(addDayToPanel(gridBagConstraints, next));
    }

    /**
     * Runs on each build and reorder, so it has to be safe to repeat on the same element.
     */
    private void buildDateField(boolean isEqualSignAllowed, dateTextFieldElement element, String toolTipText, int minimumValue, int maximumValue, boolean fixedSize) {
        element.setToolTipText(Language.translate(toolTipText));
        element.setLimitValues(minimumValue, maximumValue);
        element.setEqualSignAllowed(isEqualSignAllowed);
        // Removing before adding keeps exactly one forwarding listener per element when reorder
        // lays the fields out again.
        element.removeFocusListener(myFocusListener);
        element.removeKeyListener(myKeyListener);
        element.addFocusListener(myFocusListener);
        element.addKeyListener(myKeyListener);
        // Every current caller passes true, so each field's preferred size is 22 by 22 pixels and
        // GridBagLayout stretches it horizontally.
        if (fixedSize) {
            element.setPreferredSize(new Dimension(22, 22));
        }
    }

    private dateTextFieldElement computeNext(String[] dateFormat, int increment) {
        dateTextFieldElement next = null;
        // The successor is the field built for the following format element, classified as in
        // parseDateFormat. The last element has no successor.
        if (increment + 1 < dateFormat.length) {
            String following = dateFormat[increment + 1].toUpperCase();
            if (following.contains("Y")) {
                next = yearText;
            } else if (following.contains("M")) {
                next = monthText;
            } else {
                next = dayText;
            }
        }
        return next;
    }

    /**
     * Puts the dash in its own fixed-width column, then moves gridx to the next column. It
     * restores weight 1 and horizontal fill so the field added there stretches.
     */
    private void addADash(GridBagConstraints gridBagConstraints) {
        gridBagConstraints.gridx++;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        add(new JLabel("-"), gridBagConstraints);
        gridBagConstraints.gridx++;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    }

    private ExtendedTextField addYearToPanel(GridBagConstraints gridBagConstraints, dateTextFieldElement next) {
        return addExtendedTextFieldToPanel(gridBagConstraints, next, yearText);
    }

    private ExtendedTextField addDayToPanel(GridBagConstraints gridBagConstraints, dateTextFieldElement next) {
        return addExtendedTextFieldToPanel(gridBagConstraints, next, dayText);
    }

    private ExtendedTextField addMonthToPanel(GridBagConstraints gridBagConstraints, dateTextFieldElement next) {
        return addExtendedTextFieldToPanel(gridBagConstraints, next, monthText);
    }

    /**
     * Only the wrapper is added to the panel; the element sits inside it.
     */
    private ExtendedTextField addExtendedTextFieldToPanel(GridBagConstraints gridBagConstraints, dateTextFieldElement next, dateTextFieldElement textField) {
        ExtendedTextField extendedTextField = new ExtendedTextField(textField);
        // A field with a successor is linked to it for focus moves and loses its clear button.
        // Only the last field gets a clear listener here.
        if (next != null) {
            textField.setNextComponent(next);
            extendedTextField.setShowClearButton(false);
        } else {
            addClearListener(extendedTextField);
        }
        add(extendedTextField, gridBagConstraints);
        return extendedTextField;
    }

    /**
     * Clearing empties all three fields, not only the one whose button was pressed, and then puts
     * focus in the day field.
     */
    private void addClearListener(ExtendedTextField extendedTextField) {
        extendedTextField.addClearListener(new ExtendedTextField.ClearListener() {
            @Override
            public void onClear(ExtendedTextField textField) {
                yearText.setText("");
                monthText.setText("");
                dayText.setText("");

                dayText.requestFocusInWindow();
            }

            @Override
            public boolean isClearButtonVisible() {
                // The button is visible while any of the three fields has text.
                return DateTextField.this.isClearButtonVisible();
            }
        });
    }

    /**
     * With build false, only the grid column changes, so the button keeps the listeners and icon
     * set up the first time.
     */
    private void buildAndAddDateChooserButton(GridBagConstraints gridBagConstraints, boolean build) {
        if (build) {
            dateChooserButton.addFocusListener(myFocusListener);
            dateChooserButton.addKeyListener(myKeyListener);
            dateChooserButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    onSelectionButtonPushed();
                }
            });

            // Shows "..." when the icon cannot be loaded.
            ImageIcon retrieveIcon = ImageIconManager.getInstance().retrieveDefaultIcon("calendar-preset_16.png");
            if (retrieveIcon != null) {
                dateChooserButton.setIcon(retrieveIcon);
            } else {
                dateChooserButton.setText("...");
            }
        }

        // The button always takes the column after the last item added. weightx 0 keeps it from
        // taking extra width.
        gridBagConstraints.gridx++;
        gridBagConstraints.weightx = 0.0;
        add(dateChooserButton, gridBagConstraints);
    }

    /**
     * Start settings for one row: column 0, stretchable fields and west anchoring. Each helper
     * then advances gridx itself.
     */
    private GridBagConstraints setupGridBagConstraints() {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        return gridBagConstraints;
    }

    /**
     * The listener updates the given wrapper's clear button from the state of all three fields,
     * not only the field it is attached to.
     */
    protected DocumentListener createDocumentListener(final ExtendedTextField extendedTextField) {
        return new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                extendedTextField.setClearButtonVisible(isClearButtonVisible());
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                extendedTextField.setClearButtonVisible(isClearButtonVisible());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                extendedTextField.setClearButtonVisible(isClearButtonVisible());
            }
        };
    }

    protected boolean isClearButtonVisible() {
        return !yearText.getText().isEmpty() || !monthText.getText().isEmpty() || !dayText.getText().isEmpty();
    }

    /**
     * Returns the year field.
     *
     * @return The year field.
     */
    public String getYear() {
        return yearText.getText();
    }

    /**
     * Returns the month field.
     *
     * @return The month field.
     */
    public String getMonth() {
        return monthText.getText();
    }

    /**
     * Returns the day field.
     *
     * @return The day field.
     */
    public String getDay() {
        return dayText.getText();
    }

    /**
     * Sets the year part of the date field.
     *
     * @param text The year to set.
     */
    public void setYear(String text) {
        yearText.setText(text);
    }

    /**
     * Sets the month part of the date field.
     *
     * @param text The month to set.
     */
    public void setMonth(String text) {
        monthText.setText(text);
    }

    /**
     * Sets the day part of the date field.
     *
     * @param text The day to set.
     */
    public void setDay(String text) {
        dayText.setText(text);
    }

    /**
     * Adds a focus listener.
     *
     * @param l a FocusListener
     */
    public synchronized void addFocusListener(FocusListener l) {
        // The listener is added to the panel itself as well, so it hears the panel's own events
        // besides the copies made from the inner fields.
        super.addFocusListener(l);

        // focusListeners is null only before this instance's field initializers have run, such as
        // during the superclass constructor. Such calls reach only the superclass.
        if (focusListeners != null) {
            focusListeners.addElement(l);
        }
    }

    /**
     * Removes a focus listener.
     *
     * @param l a FocusListener
     */
    public synchronized void removeFocusListener(FocusListener l) {
        super.removeFocusListener(l);

        if (focusListeners != null) {
            focusListeners.removeElement(l);
        }
    }

    /**
     * Adds a key listener.
     *
     * @param l a KeyListener
     */
    public synchronized void addKeyListener(KeyListener l) {
        super.addKeyListener(l);

        if (keyListeners != null) {
            keyListeners.addElement(l);
        }
    }

    /**
     * Removes a key listener.
     *
     * @param l a KeyListener
     */
    public synchronized void removeKeyListener(KeyListener l) {
        super.removeKeyListener(l);

        if (keyListeners != null) {
            keyListeners.removeElement(l);
        }
    }

    /**
     * Builds the start date for the chooser from today and whatever fields parse. Fields that are
     * empty or do not parse keep today's value.
     */
    private void onSelectionButtonPushed() {
        Calendar cal = Calendar.getInstance();
        boolean yearSpecified = false;

        // A year is used only when it has exactly four characters and parses, and only then do
        // empty month and day default to January and 1. Year "2020" with the other two fields
        // empty starts the chooser at 1 January 2020.
        if ((getYear() != null) && (getYear().length() == 4)) {
            try {
                cal.set(Calendar.YEAR, Integer.parseInt(getYear()));
                yearSpecified = true;
            } catch (NumberFormatException e) {}
        }

        if ((getMonth() != null) && (!"".equals(getMonth()))) {
            try {
                // Calendar months start at 0, so the text "3" selects Calendar.MONTH 2, which is
                // March.
                cal.set(Calendar.MONTH, Integer.parseInt(getMonth()) - 1);
            } catch (NumberFormatException e) {}
        } else if (yearSpecified) {
            cal.set(Calendar.MONTH, 0);
        }

        if ((getDay() != null) && (!"".equals(getDay()))) {
            try {
                cal.set(Calendar.DATE, Integer.parseInt(getDay()));
            } catch (NumberFormatException e) {}
        } else if (yearSpecified) {
            cal.set(Calendar.DATE, 1);
        }

        Date resp = null;

        // DateChooser gets the owner frame and the year field. A null result leaves the fields
        // unchanged.
        resp = new DateChooser(frameOwner, yearText).select(cal.getTime());

        if (resp != null) {
            Calendar newCal = Calendar.getInstance();
            newCal.setTime(resp);
            setYear(Integer.toString(newCal.get(Calendar.YEAR)));
            // Written without zero padding, so 5 March gives month "3" and day "5".
            setMonth(Integer.toString(newCal.get(Calendar.MONTH) + 1));
            setDay(Integer.toString(newCal.get(Calendar.DATE)));
        }
        // Runs whether or not a date was chosen, so focus always ends in the day field.
        dayText.requestFocus();
    }

    /**
     * Returns a date corresponding to the contents of the date field.
     *
     * @return The calendar to return.
     */
    public Calendar getDate() {
        // Fields beyond year, month and day keep the current time of day from getInstance. The
        // values are not range-checked, so a lenient Calendar rolls 31 February over into March.
        // Use isValidDate to reject such dates.
        try {
            Calendar newCal = Calendar.getInstance();

            newCal.set(Calendar.YEAR, Integer.parseInt(getYear()));

            newCal.set(Calendar.MONTH, Integer.parseInt(getMonth()) - 1);

            newCal.set(Calendar.DATE, Integer.parseInt(getDay()));

            return newCal;
        } catch (NumberFormatException e) {
            // Any field that is empty or not a whole number, including one holding '=', gives null
            // instead of a partial date.
            return null;
        }
    }

    /**
     * Sets the corresponding date field from the given date. The time part is
     * ignored.
     *
     * @param cal The calendar to set.
     */
    public void setDate(Calendar cal) {
        // A null calendar leaves the fields as they are. The month is converted from Calendar's
        // 0-based value and written without padding.
        if (cal != null) {
            setYear(Integer.toString(cal.get(Calendar.YEAR)));
            setMonth(Integer.toString(cal.get(Calendar.MONTH) + 1));
            setDay(Integer.toString(cal.get(Calendar.DATE)));
        }
    }

    /**
     * Returns the date present in the field as a Dicom String.
     *
     * @return The date as YYYYMMDD
     */
    public String getDicomDate() {
        // getDate returns null when a field does not parse, and that null is passed on here
        // unchanged.
        return util_2.getDicomStringFromDateCalendar(getDate(), 1);
    }

    /**
     * Sets the date of the field from a string in the Dicom format.
     *
     * @param date The string as this: YYYYMMDD
     */
    public void setDicomDate(String date) {
        // The calendar may be null, and setDate then leaves the fields untouched.
        Calendar cal = util_2.getCalendarFromDicomString(date, 1);
        setDate(cal);
    }

    /**
     * Return true if the date set in the widget is a date recognized by the
     * Calendar. Returns false otherwise.
     *
     * @return true if the date set in the widget is a date recognized by the
     * calendar. Returns false otherwise.
     */
    public boolean isValidDate() {
        // Empty or non-numeric text returns false before DateUtilities is called. Otherwise the
        // three numbers are checked together, which the per-field ranges do not do.
        try {
            return DateUtilities.isValidDate(Integer.parseInt(getYear()),
                    Integer.parseInt(getMonth()),
                    Integer.parseInt(getDay()));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns true if all three fields are empty.
     *
     * @return true if year, month and day are empty
     */
    public boolean isEmptyField() {
        return (getYear().isEmpty() && getMonth().isEmpty() && getDay().isEmpty());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the three fields and the button are changed. super.setEnabled is not called, so the
        // panel's own enabled state stays as it was.
        yearText.setEnabled(enabled);
        monthText.setEnabled(enabled);
        dayText.setEnabled(enabled);
        dateChooserButton.setEnabled(enabled);
    }

    /**
     * Clears the fields and puts back normal colors
     */
    public void resetField() {
        // Clearing runs checkText, which may switch colors. Setting the normal colors afterwards
        // overrides that result.
        setYear("");
        setMonth("");
        setDay("");
        setBackground(NORMAL_BACKGROUND_COLOR);
        setForeground(NORMAL_FOREGROUND_COLOR);
    }

    /**
     * Colors the panel itself. setBackground below is overridden to color only the three fields.
     */
    public void setGlobalBackground(Color color) {
        super.setBackground(color);
    }

    @Override
    public void setBackground(Color color) {
        // setBackground can run during the JPanel constructor, before the field initializers,
        // while the three fields are still null.
        if (yearText != null) {
            yearText.setBackground(color);
        }
        if (monthText != null) {
            monthText.setBackground(color);
        }
        if (dayText != null) {
            dayText.setBackground(color);
        }
    }
}
