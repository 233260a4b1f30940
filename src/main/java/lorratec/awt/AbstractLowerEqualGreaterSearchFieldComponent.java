/*
 * Shows one or two search fields next to a small button that picks the comparison mode: from,
 * equal, to, or a from-to interval. A subclass fills fields with at least two components and then
 * calls finishBuildingGUI, which adds the button and starts in equal mode. Picking a mode from the
 * button's popup rebuilds values with matching operator codes and carries the stored text over.
 * The second field is shown only for an interval. Key listeners and colours set on the panel are
 * passed on to every field.
 */
package lorratec.awt;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

import lorratec.awt.search.SearchFieldText;
import lorratec.generic.SearchFieldValue;
import lorratec.util.Language;

public abstract class AbstractLowerEqualGreaterSearchFieldComponent extends JPanel implements SearchFieldText.ISearchFieldComponent {
    @Override
    public void update(Object[] params) {

    }

    /**
     * Holds the current criteria, rebuilt by setSelectedType. It has two entries only in interval
     * mode.
     */
    protected SearchFieldValue[] values = null;
    protected JComponent[] fields = null;

    public final static int TYPE_UNDEF = -1;
    public final static int TYPE_FROM = 0;
    public final static int TYPE_EQUAL = 1;
    public final static int TYPE_TO = 2;
    public final static int TYPE_INTERVAL = 3;
    /**
     * Starts as TYPE_UNDEF, so the first setSelectedType call in finishBuildingGUI is not skipped
     * by its same-type check.
     */
    protected int selectedType = TYPE_UNDEF;

    /**
     * The constants 0 to 3 double as indexes into DATE_SEARCH_NICKNAMES and DATE_SEARCH_NAMES, so
     * these three arrays must stay in the same order.
     */
    public static int[] DATE_SEARCH_TYPES = {
            TYPE_FROM,
            TYPE_EQUAL,
            TYPE_TO,
            TYPE_INTERVAL};

    public static String[] DATE_SEARCH_NICKNAMES = {
            Language.translate("from"),
            " = ",
            " " + Language.translate("to") + " ",
            Language.translate("range")};

    public static String[] DATE_SEARCH_NAMES = {
            Language.translate("from  (from date)"),
            "=" + Language.translate("       (at date)"),
            Language.translate("to      (to date)"),
            Language.translate("range (from date to date)")
    };

    protected JButton typeButton = new JButton();
    protected JPanel centerPanel;
    protected GridBagConstraints c = null;

    public AbstractLowerEqualGreaterSearchFieldComponent() {

        BoxLayout boxLayout = null;

        setLayout(new GridBagLayout());
        centerPanel = new JPanel();
        boxLayout = new BoxLayout(centerPanel, BoxLayout.Y_AXIS);
        centerPanel.setLayout(boxLayout);
        c = new GridBagConstraints();
        // The fields go in column 1 and take all extra width. Column 0 is left for the type button
        // added in finishBuildingGUI.
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(centerPanel, c);

    }

    /**
     * Requires fields to hold at least two components: fields[0] is added here, and fields[1] is
     * shown or removed by setSelectedType.
     */
    protected void finishBuildingGUI() {
        centerPanel.add(fields[0]);

        typeButton.setMargin(new Insets(0, 0, 0, 0));
        typeButton.addActionListener(new MyPopupListener());

        JPanel buttonPanel = new JPanel();
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        add(buttonPanel, c);
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(new EmptyBorder(0,0,0,6));

        BoxLayout boxLayout = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS);
        buttonPanel.setLayout(boxLayout);

        buttonPanel.add(typeButton);
        setSelectedType(TYPE_EQUAL);
        setOpaque(false);
    }

    protected void setSelectedType(int type) {

        // Returning early on the same type keeps the current values and layout untouched.
        if (selectedType == type) {
            return;
        }
        // Text is read from the old values before they are replaced, so it survives the mode
        // change.
        String value1 = (values != null && values.length > 0) ? values[0].getText() : null;
        String value2 = (values != null && values.length > 1) ? values[1].getText() : null;
        selectedType = type;
        // operators: 0 = equal, 1 = greater than, 2 = lower than
        switch (selectedType) {
            case TYPE_FROM:
                values = new SearchFieldValue[]{new SearchFieldValue(1, value1)};
                break;
            case TYPE_EQUAL:
                values = new SearchFieldValue[]{new SearchFieldValue(0, value1)};
                break;
            case TYPE_TO:
                // Switching to "to" prefers the old second text, so an interval of a and b becomes
                // "to b", while "equal a" becomes "to a". Switching to interval from one value
                // leaves the second text null.
                values = new SearchFieldValue[]{new SearchFieldValue(2, value2 == null ? value1 : value2)};
                break;
            case TYPE_INTERVAL:
                values = new SearchFieldValue[]{
                        new SearchFieldValue(1, value1),
                        new SearchFieldValue(2, value2)
                };
                break;
        }
        typeButton.setText(DATE_SEARCH_NICKNAMES[type]);
        typeButton.setToolTipText(DATE_SEARCH_NAMES[type]);
        // The second field is added to the box only for an interval and removed otherwise. The
        // invalidate and validate calls then lay out the panel again at once.
        fields[1].setVisible(values.length == 2);
        if (type == TYPE_INTERVAL) {
            centerPanel.add(fields[1]);
        } else {
            centerPanel.remove(fields[1]);
        }
        invalidate();
        validate();

    }

    /**
     * Maps stored values back to a mode. Null or empty gives equal, and any two values give
     * interval whatever their operators. A single value goes by its operator, and an unknown
     * operator gives TYPE_UNDEF.
     */
    protected int getTypeFromValues(SearchFieldValue[] fieldValues) {
        if (fieldValues == null || fieldValues.length==0) {
            return TYPE_EQUAL;
        } else if (fieldValues.length == 2) {
            return TYPE_INTERVAL;
        } else if (fieldValues[0].getOperator() == 0) {
            return TYPE_EQUAL;
        } else if (fieldValues[0].getOperator() == 1) {
            return TYPE_FROM;
        } else if (fieldValues[0].getOperator() == 2) {
            return TYPE_TO;
        }
        return TYPE_UNDEF;
    }

    protected class MyPopupListener implements ActionListener {

        public MyPopupListener() {
        }

        public void actionPerformed(ActionEvent e) {
            JPopupMenu menu = new JPopupMenu();

            // Lists all four modes by their long names, and the popup opens just below the button.
            for (int type : DATE_SEARCH_TYPES) {
                JMenuItem mi = new JMenuItem(DATE_SEARCH_NAMES[type]);
                mi.addActionListener(new TypeChangedListener(type));
                menu.add(mi);
            }
            Rectangle bounds = typeButton.getBounds();
            menu.show(typeButton, 0, bounds.height);
        }
    }

    protected class TypeChangedListener implements ActionListener {
        /**
         * Holds the mode captured when the menu item was built; it is applied on click.
         */
        private int type;

        public TypeChangedListener(int type) {
            this.type = type;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setSelectedType(type);
        }
    }

    @Override
    public synchronized void addKeyListener(KeyListener l) {
        super.addKeyListener(l);
        for (JComponent field : fields) {
            field.addKeyListener(l);
        }
    }

    @Override
    public synchronized void removeKeyListener(KeyListener l) {
        super.removeKeyListener(l);
        for (JComponent field : fields) {
            field.removeKeyListener(l);
        }
    }

    @Override
    public abstract SearchFieldValue[] getFieldTextValues();

    @Override
    public abstract void setFieldTextValues(SearchFieldValue[] fieldValues);

    @Override
    public void setBgColor(Color color) {
        for (JComponent field : fields) {
            field.setBackground(color);
        }
    }

    @Override
    public void setFgColor(Color color) {
        for (JComponent field : fields) {
            field.setForeground(color);
        }
    }


}
