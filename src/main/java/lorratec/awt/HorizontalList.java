/*
 * Shows the elements of a ListModel as a row of check boxes and keeps them in step with a
 * ListSelectionModel in both directions. Any change in the list model rebuilds every box. A change
 * in the selection model re-reads each box's checked state by position. Toggling a box writes its
 * index into the selection model and then re-reads all boxes. Each box takes its text, colours and
 * tooltip from the cell renderer. Listeners are dropped in removeNotify and registered again in
 * addNotify.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;

public class HorizontalList extends JPanel implements ListDataListener, ListSelectionListener {

    /**
     * Called once per element, always with isSelected and isFocused false; only the returned
     * component's text, background, foreground and tooltip are used.
     */
    public interface HorizontalListCellRenderer {

        public Component getListCellRendererComponent(Object value, boolean isSelected, boolean isFocused);

    }

    private static class DefaultHorizontalListCellRenderer implements HorizontalListCellRenderer {

        @Override
        public Component getListCellRendererComponent(Object value, boolean isSelected, boolean isFocused) {

            // Null elements show as empty text.
            return new JLabel(value == null ? "" : value.toString());
        }

    }

    private ListModel                   model          = new DefaultListModel();

    private ListSelectionModel          selectionModel = new DefaultListSelectionModel();

    private HorizontalListCellRenderer  renderer       = new DefaultHorizontalListCellRenderer();

    public HorizontalList() {
        LimitedWidthFlowLayout limitedWidthFlowLayout = new LimitedWidthFlowLayout(this);
        limitedWidthFlowLayout.setAlignment(FlowLayout.LEFT);
        setLayout(limitedWidthFlowLayout);
        // Registers this as listener on the initial selection and list models.
        setSelectionModel(selectionModel);
        setModel(model);
    }

    protected HorizontalList(ListModel model) {
        // The list is first built against the empty default model, then this call replaces that
        // model with the given one and rebuilds.
        this();
        setModel(model);
    }

    public ListModel getModel() {
        return model;
    }

    public void setModel(ListModel model) {
        // Detaching the old model first stops its later events from rebuilding this list. With a
        // null model the current boxes are left as they are.
        if (this.model != null) {
            this.model.removeListDataListener(this);
        }
        this.model = model;
        if (this.model != null) {
            this.model.addListDataListener(this);
            buildList();
        }
    }

    /**
     * @see javax.swing.JComponent#addNotify()
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // Registers the listeners again on the kept models and resyncs the buttons.
        setModel(model);
        setSelectionModel(selectionModel);
    }

    /**
     * @see javax.swing.JComponent#removeNotify()
     */
    @Override
    public void removeNotify() {
        // Unregistering both listeners on removal keeps the models from holding this component.
        // The models themselves are kept, and addNotify registers the listeners again.
        if (model != null) {
            model.removeListDataListener(this);
        }
        if (selectionModel != null) {
            selectionModel.removeListSelectionListener(this);
        }
        super.removeNotify();
    }

    @Override
    public void contentsChanged(ListDataEvent arg0) {
        buildList();
    }

    @Override
    public void intervalAdded(ListDataEvent arg0) {
        buildList();
    }

    @Override
    public void intervalRemoved(ListDataEvent arg0) {
        buildList();
    }

    /**
     * Every box is recreated because each one stores its index when it is built. After an insert
     * or removal, old indexes would no longer match the model. invalidate and validate lay out the
     * new boxes at once.
     */
    private void buildList() {
        removeAll();
        int size = model.getSize();
        for (int i = 0; i < size; i++) {
            Object value = model.getElementAt(i);
            add(new HorizontalListButton(value, i));
        }
        selectButtons();
        invalidate();
        validate();
    }

    private void selectButtons() {
        int componentCount = getComponentCount();
        // Component i is taken to be element i. This holds because buildList adds one box per
        // element, in model order, and nothing else.
        for (int i = 0; i < componentCount; i++) {
            Component comp = getComponent(i);
            if (comp instanceof HorizontalListButton) {
                HorizontalListButton button = (HorizontalListButton) comp;
                button.setSelected(selectionModel.isSelectedIndex(i));
            }
        }
    }

    /**
     * Check box for one list element; its fixed index ties it to one position in the selection
     * model.
     */
    private class HorizontalListButton extends JCheckBox implements ChangeListener {

        private final Object  value;

        private final int     index;

        public HorizontalListButton(Object value, int index) {
            this.value = value;
            this.index = index;
            Component listCellRendererComponent = renderer.getListCellRendererComponent(value, false, false);
            String text = null;
            Color background = null;
            Color foreground = null;
            String tooltip = null;

            // Any renderer component that is neither an AbstractButton nor a JLabel throws
            // IllegalArgumentException out of buildList.
            if (listCellRendererComponent instanceof AbstractButton) {
                text = ((AbstractButton) listCellRendererComponent).getText();
                background = ((AbstractButton) listCellRendererComponent).getBackground();
                foreground = ((AbstractButton) listCellRendererComponent).getForeground();
                tooltip = ((AbstractButton) listCellRendererComponent).getToolTipText();
            } else if (listCellRendererComponent instanceof JLabel) {
                text = ((JLabel) listCellRendererComponent).getText();
                background = ((JLabel) listCellRendererComponent).getBackground();
                foreground = ((JLabel) listCellRendererComponent).getForeground();
                tooltip = ((JLabel) listCellRendererComponent).getToolTipText();
            } else {
                throw new IllegalArgumentException(
                        "Horizontal list does not support this type of cell renderer component:"
                                + listCellRendererComponent);
            }
            setText(text);
            setBackground(background);
            setForeground(foreground);
            setOpaque(true);
            setToolTipText(tooltip);
            // Listens to its own button model, so it hears rollover and press changes as well as
            // selection changes.
            getModel().addChangeListener(this);
            setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        }

        public Object getValue() {
            return value;
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            // Each event writes the box's current state into the selection model, so repeated
            // events change nothing. In SINGLE_SELECTION mode addSelectionInterval replaces the
            // selection. For example, checking box 2 while box 1 is selected leaves only index 2,
            // and selectButtons then unchecks box 1.
            if (isSelected()) {
                selectionModel.addSelectionInterval(index, index);
            } else {
                selectionModel.removeSelectionInterval(index, index);
            }
            selectButtons();
        }
    }

    public HorizontalListCellRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(HorizontalListCellRenderer renderer) {
        this.renderer = renderer;
        buildList();
    }

    /**
     * Opens a modal demo dialog with three elements, single selection and index 1 preselected.
     * setVisible blocks until the dialog closes, then the program exits through ExitDoor with the
     * OK code.
     */
    public static void main(String[] args) {
        JDialog dlg = new JDialog();
        dlg.setModal(true);
        DefaultListModel model = new DefaultListModel();
        model.addElement("coucou");
        model.addElement("brol");
        model.addElement("bazar");
        HorizontalList list = new HorizontalList(model);
        DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selectionModel.setLeadAnchorNotificationEnabled(false);
        selectionModel.setSelectionInterval(1, 1);
        // Setting the selection model after construction re-checks the boxes from it, so the box
        // for index 1 starts checked.
        list.setSelectionModel(selectionModel);
        dlg.getContentPane().setLayout(new BorderLayout());
        dlg.getContentPane().add(list, BorderLayout.CENTER);
        dlg.pack();
        dlg.setVisible(true);
        ExitDoor.exit(ExitCode.OK.getExitCode(), HorizontalList.class.getName(), null, "Test finished");
    }

    public ListSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public void setSelectionModel(ListSelectionModel selectionModel) {
        if (this.selectionModel != null) {
            this.selectionModel.removeListSelectionListener(this);
        }
        this.selectionModel = selectionModel;
        // The boxes are re-checked from the new model right away, without waiting for any
        // selection event.
        if (this.selectionModel != null) {
            this.selectionModel.addListSelectionListener(this);
            selectButtons();
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        selectButtons();
    }

    /**
     * Returns the selected elements in model order, as a raw List.
     */
    public List getSelectedObjects() {
        List result = new ArrayList();
        for (int i = 0; i < getModel().getSize(); i++) {
            Object obj = getModel().getElementAt(i);
            if (getSelectionModel().isSelectedIndex(i)) {
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * Works only while the layout is still the LimitedWidthFlowLayout set in the constructor; any
     * other layout makes the cast throw ClassCastException.
     */
    public void setMaxWidth(int width) {
        ((LimitedWidthFlowLayout) getLayout()).setMaxWidth(width);
    }
}
