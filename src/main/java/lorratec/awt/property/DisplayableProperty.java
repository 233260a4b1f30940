/*
 * Lays out a Swing row that pairs a label, with an optional selection checkbox in front of it,
 * with the component of an IPropertyField. The constructors only store settings, and init builds
 * the components once. With equalSize the row is a two-cell grid; otherwise it is a horizontal box
 * with a strut between label and field. Key releases and mouse clicks on the field, combo
 * selections and checkbox changes all become ActionEvents sent to the registered listeners. The
 * field is enabled from the checkbox state when built and when the checkbox is toggled, and
 * validation is skipped while the checkbox is unchecked.
 */
package lorratec.awt.property;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A label/value pair with a label and a field. This class gathers all the information to componse a field with a label component.<br>
 * A DisplayableProperty has also several parameters in order to permit several way for graphic rendering.
 *
 */
public class DisplayableProperty extends JPanel {

    /**
     * Null until init builds it, if the checkbox is enabled, and again after freePanel;
     * setSelected and setEnabled check for null.
     */
    private JCheckBox jCheck = null;
    private JLabel jLabel = null;
    private IPropertyField field = null;
    /**
     * Makes a second init call do nothing until freePanel resets it.
     */
    private boolean initialized = false;
    private String label = "";
    private String toolTipText = null;
    private boolean hasSelectionCheckBox = false;
    /**
     * Holds the selection before the checkbox exists; it is copied into the checkbox when the
     * checkbox is created.
     */
    private boolean selected = false;
    private int spaceBetweenCheckAndLabel = 10;
    private int spaceBetweenLabelAndField = 10;
    private boolean equalSize = true;
    private boolean required = false;
    /**
     * Listeners are notified in the order they were added.
     */
    Vector actionListeners = new Vector();

    /**
     * @param lab the label for this property
     * @param field the property field to be displayed with the label
     */
    public DisplayableProperty(String lab, IPropertyField field) {
        this(lab, (String) null, field, false, false);
    }

    public DisplayableProperty(String lab, IPropertyField field, boolean required) {
        this(lab, (String) null, field, false, false);
        setRequired(required);
    }

    public DisplayableProperty(String lab, String toolTipText, IPropertyField field) {
        this(lab, toolTipText, field, false, false);
    }

    /**
     * @param lab the label for this property
     * @param field the property field to be displayed with the label
     * @param enableCheckBox if true a checkbox is displayed with the label
     * @param initialValue the initial value of the check box
     */
    public DisplayableProperty(String lab, String toolTipText, IPropertyField field, boolean enableCheckBox, boolean initialValue) {

        this.label = lab;
        this.field = field;

        hasSelectionCheckBox = enableCheckBox;
        selected = initialValue;

        this.toolTipText = toolTipText;
    }

    /**
     * Affects only components that a later init builds.
     */
    public void setSelectionCheckBox(boolean enable, boolean initialValue) {
        hasSelectionCheckBox = enable;
        selected = initialValue;
    }

    public void setSelectionCheckBox(boolean enable) {
        setSelectionCheckBox(enable, false);
    }

    public boolean hasSelectionCheckBox() {
        return hasSelectionCheckBox;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Once the checkbox exists, changing its state fires its item listener, so onCheckboxChecked
     * and the action listeners also run. Before init only the flag changes.
     */
    public void setSelected(boolean s) {
        selected = s;
        if (jCheck != null) {
            jCheck.setSelected(selected);
        }
    }

    public void setEqualSize(boolean s) {
        equalSize = s;
    }

    public void setSpaceBetweenCheckAndLabel(int spaceBetweenCheckAndLabel) {
        this.spaceBetweenCheckAndLabel = spaceBetweenCheckAndLabel;
    }

    public void setSpaceBetweenLabelAndField(int spaceBetweenLabelAndField) {
        this.spaceBetweenLabelAndField = spaceBetweenLabelAndField;
    }

    /**
     * @return the value of the field
     */
    public String getValue() {
        // A null field value gives an empty string; otherwise its toString is used.
        Object result = field.getValue();
        return (result == null) ? "" : result.toString();
    }

    /**
     * Sets a new value in the property field
     *
     * @param value the new value for the field
     */
    public void setValue(Object value) {
        field.setValue(value);
    }

    public String getLabel() {
        return label;
    }

    /**
     * Validate the actual value of the field.
     *
     * @throws PropertyFieldValidationException if the actual value is not valid
     */
    public void validatePropertyField() throws PropertyFieldValidationException {

        // A row with its checkbox unchecked is never validated, so its invalid text never throws.
        if (hasSelectionCheckBox() && !isSelected()) {
            return;
        }

        field.validate();
    }

    public IPropertyField getPropertyField() {
        return field;
    }

    public void init() {
        init(null);
    }

    /**
     * The order matters: createLabelPanel creates jLabel, whose font is read below to limit the
     * field height.
     */
    public void init(java.awt.Frame owner) {

        if (initialized) {
            return;
        }

        initLayout();

        add(createLabelPanel());

        if (!equalSize) {
            add(Box.createHorizontalStrut(spaceBetweenLabelAndField));
        }

        JComponent component = field.getComponent(owner);
        // For example, a 12-point label font gives a maximum field height of 26, since 26.4 is
        // truncated.
        component.setMaximumSize(new Dimension(1000, (int) (jLabel.getFont().getSize() * 2.2))); // limit the height relative to the label font
        add(component);

        component.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                onFieldChanged(e);
            }
        });
        component.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                onFieldChanged(e);
            }
        });

        // Combo boxes also get an action listener, so choosing an item notifies the listeners.
        if (component instanceof JComboBox) {
            JComboBox comboBox = (JComboBox) component;
            comboBox.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    onFieldChanged(e);
                }
            });
        }

        // The field starts enabled only if the checkbox starts checked.
        if (hasSelectionCheckBox()) {
            field.setEnabled(jCheck.isSelected());
        }

        initialized = true;
    }

    public void addButton(JButton button) {

        if (button != null) {
            add(button, BorderLayout.WEST);
        }

    }

    /**
     * Listeners are cleared as well, so callers must add them again after the next init.
     */
    public void freePanel() {

        removeAll();
        actionListeners.removeAllElements();
        jCheck = null;
        jLabel = null;
        initialized = false;
    }

    public void addActionListener(ActionListener al) {
        actionListeners.addElement(al);
    }

    public void removeActionListener(ActionListener al) {
        actionListeners.removeElement(al);
    }

    /**
     * The selection and the field's enabled state follow the event only when it comes from this
     * row's checkbox. The listeners are notified in every case, with the source and id of the item
     * event.
     */
    protected void onCheckboxChecked(ItemEvent e) {

        if (e.getSource() == jCheck) {

            selected = jCheck.isSelected();
            field.setEnabled(selected);
        }

        ActionEvent ae = new ActionEvent(e.getSource(), e.getID(), "DisplayableProperty changed");
        for (int i = 0; i < actionListeners.size(); i++) {
            ((ActionListener) actionListeners.elementAt(i)).actionPerformed(ae);
        }
    }

    /**
     * Key, mouse and combo action events are all forwarded as one ActionEvent type with the same
     * command string.
     */
    protected void onFieldChanged(AWTEvent e) {

        ActionEvent ae = new ActionEvent(e.getSource(), e.getID(), "DisplayableProperty changed");
        for (int i = 0; i < actionListeners.size(); i++) {
            ((ActionListener) actionListeners.elementAt(i)).actionPerformed(ae);
        }
    }

    protected void initLayout() {

        if (equalSize) {
            setLayout(new GridLayout(1, 2));
        }
        else {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        }

        // Leaves 3 pixels above and below and 5 on each side.
        setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
    }

    /**
     * The new checkbox starts with the stored selection; its item listener routes every state
     * change to onCheckboxChecked.
     */
    protected void addSelectCheckBoxToPanel(JPanel labelPanel) {

        jCheck = new JCheckBox();
        jCheck.setSelected(selected);
        labelPanel.add(jCheck);
        labelPanel.add(Box.createHorizontalStrut(spaceBetweenCheckAndLabel));
        jCheck.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {

                onCheckboxChecked(e);
            }
        });

    }

    protected void addLabelToPanel(JPanel labelPanel) {

        jLabel = new JLabel(label, JLabel.RIGHT);
        jLabel.setBackground(Color.red);
        labelPanel.add(jLabel);
        // The label is tied to the whole row rather than to the field component.
        jLabel.setLabelFor(this);
        if (toolTipText != null) {
            jLabel.setToolTipText(toolTipText);
        }
    }

    protected JPanel createLabelPanel() {

        JPanel jLabelPanel = new JPanel();
        jLabelPanel.setLayout(new BoxLayout(jLabelPanel, BoxLayout.X_AXIS));

        // An X alignment of 1.0 pushes the label panel to the right edge in box layouts.
        jLabelPanel.setAlignmentX((float) 1.0);

        if (hasSelectionCheckBox()) {
            addSelectCheckBoxToPanel(jLabelPanel);
        }

        addLabelToPanel(jLabelPanel);

        return jLabelPanel;
    }

    /**
     * Shows three sample rows in a modal dialog; setVisible blocks until the dialog is closed.
     */
    public static void main(String[] args) // test
    {

        DisplayableProperty props[] = { new DisplayableProperty("Text Field:", new PropertyFieldText("field1")),
            new DisplayableProperty("Date field:", new PropertyFieldDate(null, "")),
            new DisplayableProperty("Combo field:", new PropertyFieldCombo(new String[]{"value1", "value2", "value3"}, 1)) };

        for (DisplayableProperty prop1 : props) {
            prop1.setEqualSize(true);
        }

        JDialog dlg = new JDialog((java.awt.Frame) null, "xxx", true);

        Container contentPane = dlg.getContentPane();

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayout(props.length, 1));

        for (DisplayableProperty prop : props) {
            prop.init();
            mainPanel.add(prop);
        }

        contentPane.setLayout(new BorderLayout());
        contentPane.add(mainPanel, BorderLayout.CENTER);

        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dlg.setVisible(true);
    }

    @Override
    public String toString() {
        // Gives, for example, "Text Field:=[field1]"; a null field gives empty brackets.
        return label + "=[" + (field != null ? field.getValue() : "") + "]";
    }

    /**
     * The default value is cast to String, so a field whose default is another type throws
     * ClassCastException.
     */
    public String getDefaultvalue() {

        if (field != null) {
            return (String) field.getDefaultValue();
        }

        return null;
    }

    /**
     * Returns null when there is no field or when the field itself reports null.
     */
    public Boolean isChanged() {

        if (field != null) {
            return field.isChanged();
        }

        return null;
    }

    /**
     * Applies to the checkbox, the label and the field together, so enabling also enables the
     * field even when the checkbox is unchecked.
     */
    @Override
    public void setEnabled(boolean enabled) {

        if (jCheck != null) {
            jCheck.setEnabled(enabled);
        }

        if (jLabel != null) {
            jLabel.setEnabled(enabled);
        }

        if (field != null) {
            field.setEnabled(enabled);
        }

        super.setEnabled(enabled);
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

}
