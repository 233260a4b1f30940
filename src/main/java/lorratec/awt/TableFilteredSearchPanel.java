/*
 * Adds a column filter to the quick-search panel's tables: each table's model is wrapped in a
 * FilteredTableModel, and a toggle button, a column combo box and a text field drive a row
 * condition on those wrappers. Edits to the field or combo and changes in whether a table is
 * showing only restart a 50 ms one-shot timer. That timer's tick reaches actionPerformed, which
 * runs performFilter once for the whole burst. tables and filteredTableModels are parallel lists
 * matched by position and filled in initComponents, which must run before onTableChanged or
 * useFilter reach the wrappers. Turning the filter off puts each wrapped model back on its table,
 * and the fromToggle flag keeps that swap from triggering a rebuild.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;

import lorratec.util.Condition;
import lorratec.util.Language;

/**
 * This panel is an extension of TableQuicksearchPanel, which contains a table. It adds a filter combobox and field.
 */
public class TableFilteredSearchPanel extends TableQuickSearchPanel {
    private JToggleButtonWithTooltip filterToggleButton;
    private JLabel filterLabel;
    private JTextField filterField;
    /**
     * Lists each table's column names followed by the translated [All] entry; with one table,
     * [All] sits at the index equal to the column count, which performFilter treats as "all
     * columns".
     */
    private JComboBox columnsComboBox;
    /**
     * Column name, or the full bracketed translated All text, to preselect whenever onTableChanged
     * rebuilds the combo; null preselects nothing.
     */
    private String defaultSelection = null;
    /**
     * When true, performFilter also asks each wrapper to sort after setting its filter.
     */
    private boolean enableSort = false;

    /**
     * The timer to delay the filter call after the keyboard
     */
    protected Timer keyboardFilterTimer;
    /**
     * One wrapper per table, at the same position as its table in tables; performFilter,
     * onTableChanged and useFilter all pair them by index.
     */
    private List<FilteredTableModel> filteredTableModels = new ArrayList<>();
    // Whether the filter is currently in use
    private boolean filter;

    /**
     * True only while useFilter puts the wrapped model back on a table, so the table's property
     * listener ignores that model change instead of rebuilding the combo and rewrapping.
     */
    private boolean fromToggle = false;

    /**
     * The flag only records the initial state; addNotify applies it once the components exist.
     */
    public TableFilteredSearchPanel(boolean filter) {
        // Delay of the filter refresh when the user types in the filter field
        keyboardFilterTimer = new Timer(50, this);
        // The timer reports to this panel's actionPerformed and, being one-shot, fires once 50 ms
        // after the last start or restart.
        keyboardFilterTimer.setRepeats(false);
        this.filter = filter;
    }

    public void setDefaultSelection(String defaultSelection) {
        this.defaultSelection = defaultSelection;
    }

    /**
     * Each time the panel is added to a parent, the combo is rebuilt from the current columns and
     * the stored filter state is reapplied, after super.addNotify has run.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        onTableChanged();
        useFilter(filter);
    }

    @Override
    public void initComponents() {
        super.initComponents();

        // Falls back to a translated text label when no icon is returned.
        Icon icon = ImageIconManager.getInstance().retrieveIconFromName("search_filter.png");
        if (icon != null) {
            filterToggleButton = new JToggleButtonWithTooltip(icon);
        } else {
            filterToggleButton = new JToggleButtonWithTooltip(Language.translate("Filter"));
        }
        filterToggleButton.setBorderPainted(true);
        filterToggleButton.setMargin(new Insets(0, 0, 0, 0));
        filterToggleButton.setToolTipText(Language.translate("Filter on the table columns"));
        filterToggleButton.setSelected(false);
        // The button's selection state goes straight to useFilter, which shows or hides the filter
        // controls and swaps the models.
        filterToggleButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                useFilter(((JToggleButtonWithTooltip) e.getSource()).isSelected());
            }
        });

        filterField = new JTextField();
        filterField.setColumns(12);
        // Every insertion, removal or attribute change only schedules a filter, so fast typing
        // collapses into one run.
        filterField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                planFilter();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                planFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                planFilter();
            }
        });
        // Item changes, including those fired while onTableChanged empties and refills the list,
        // also just schedule a filter.
        columnsComboBox = new JComboBox();
        columnsComboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                planFilter();
            }
        });

        filterLabel = new JLabel(Language.translate("Filter") + " : ");

        JPanel filterPanel = new JPanel();
        filterPanel.add(filterToggleButton);
        filterPanel.add(filterLabel);
        filterPanel.add(columnsComboBox);
        filterPanel.add(filterField);
        add(filterPanel, BorderLayout.EAST);

        // Wraps each table's current model once; the wrappers are kept, and later calls only
        // change the model they wrap.
        for (final JTable table : tables) {
            FilteredTableModel filteredTableModel = new FilteredTableModel(table.getModel());
            filteredTableModels.add(filteredTableModel);
            table.setModel(filteredTableModel);
            table.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Skips the panel's own swaps (a wrapper set on the table, or the wrapped
                    // model restored under fromToggle) and editor changes; any other property
                    // change, such as a new model set from outside, triggers a rebuild.
                    if (!fromToggle && !(evt.getNewValue() instanceof FilteredTableModel)
                            && !"tableCellEditor".equals(evt.getPropertyName())) {
                        onTableChanged();
                    }
                }
            });
            // Refilters whenever the table becomes shown or hidden.
            table.addHierarchyListener(new HierarchyListener() {
                @Override
                public void hierarchyChanged(HierarchyEvent e) {
                    long flags = e.getChangeFlags();
                    if ((flags & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED) {
                        planFilter();
                    }
                }
            });
        }
    }

    /**
     * Method to get the index of de selected column filter (-1 if out)
     * 
     * @return the selected index of the filter combobox, or -1 if there is none
     */
    public int getFilterSelectedIndex() {
        // The combo is null until initComponents has run.
        if (columnsComboBox == null)
            return -1;

        return columnsComboBox.getSelectedIndex();
    }

    /**
     * 
     * @param prefSelectedIndex
     *            Index of de filter combobox; if it is out of range, the [All] entry is selected
     */
    public void setFilterSelection(int prefSelectedIndex) {
        if (columnsComboBox == null)
            return;

        // Example: with 3 columns plus [All], index 2 is selected directly, while -1 or 4 look for
        // the [All] entry; if no item matches it, the selection is left unchanged.
        if (prefSelectedIndex > -1 && prefSelectedIndex < columnsComboBox.getItemCount()) {
            columnsComboBox.setSelectedIndex(prefSelectedIndex);
        } else {
            // set selection of filter to [All]
            String translatedAllValue = "[" + Language.translate("All") + "]";

            for (int i = 0; i < columnsComboBox.getItemCount(); i++) {
                String item = (String) columnsComboBox.getItemAt(i);
                if (translatedAllValue.equalsIgnoreCase(item)) {
                    columnsComboBox.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the combo from the tables' columns, hands every wrapper its table's current model,
     * reapplies the filter state and schedules a refilter.
     */
    protected void onTableChanged() {
        if (columnsComboBox != null) {
            String all = "[" + Language.translate("All") + "]";
            columnsComboBox.removeAllItems();
            for (JTable table : tables) {
                for (int i = 0; i < table.getColumnCount(); i++) {
                    columnsComboBox.addItem(table.getColumnName(i));
                    // set the selction to the selected column if needed
                    if (defaultSelection != null && defaultSelection.equals(table.getColumnName(i)))
                        columnsComboBox.setSelectedIndex(i);
                }

                // [All] is appended after each table's columns, so for a single table its index
                // equals the column count.
                columnsComboBox.addItem(all);
                // set the selction to the selected column if needed
                if (defaultSelection != null && defaultSelection.equals(all))
                    columnsComboBox.setSelectedIndex(columnsComboBox.getItemCount() - 1);
            }
        }

        // Counter pairs each table with the wrapper at the same position.
        int compt = 0;
        for (final JTable table : tables) {
            FilteredTableModel filteredTableModel = filteredTableModels.get(compt++);
            filteredTableModel.setModel(table.getModel());
            table.setModel(filteredTableModel);
        }

        // useFilter then decides from the stored flag whether each table keeps its wrapper or gets
        // the wrapped model back.
        useFilter(filter);
        planFilter();
    }

    /**
     * Plan to filter the table on the selected item
     */
    protected void planFilter() {
        // Restarting a running timer pushes the run back another 50 ms: three keystrokes 20 ms
        // apart give one performFilter 50 ms after the third.
        if (keyboardFilterTimer.isRunning()) {
            keyboardFilterTimer.restart();
        } else {
            keyboardFilterTimer.start();
        }
    }

    /**
     * Builds, for each wrapper, a row condition from the field text and combo selection,
     * optionally sorts, then lays out the paired table again; only the filter timer calls it.
     */
    private void performFilter() {
        int count = 0;
        for (FilteredTableModel filteredTableModel : filteredTableModels) {
            final JTable table = tables.get(count++);
            // An empty field clears both the condition and the filter string.
            if (filterField.getText().isEmpty()) {
                filteredTableModel.setFilter(null);
                filteredTableModel.setFilterString("");
            } else {
                filteredTableModel.setFilterString(filterField.getText());
                // The condition reads the field and combo at each test rather than capturing them,
                // so it compares against their values at test time. Matching is a case-insensitive
                // substring test on each cell's toString(): field text Ab matches a cell holding
                // cabin, and null cells never match.
                filteredTableModel.setFilter(new Condition<Vector<Object>>() {

                    @Override
                    public boolean test(Vector<Object> object) {

                        boolean atLeastoneColumnMatches = false;
                        // All columns
                        if (columnsComboBox.getSelectedIndex() == table.getColumnCount()) {
                            // One non-null cell containing the text is enough for the row to pass.
                            for (Object anObject : object) {
                                if (anObject != null
                                        && anObject.toString().toLowerCase().contains(filterField.getText().toLowerCase())) {
                                    atLeastoneColumnMatches = true;
                                }
                            }
                            if (atLeastoneColumnMatches)
                                return true;

                            return false;
                        }
                        // Selected columns only
                        boolean selectedColumnMatches = false;
                        int index = table.convertColumnIndexToModel(columnsComboBox.getSelectedIndex());
                        // The combo index is in view order, so it is converted to the model
                        // column position used by the row vector.
                        if (object.get(index) != null
                                && object.get(index).toString().toLowerCase().contains(filterField.getText().toLowerCase())) {
                            selectedColumnMatches = true;
                        }
                        return selectedColumnMatches;
                    }
                });
            }
            if (enableSort) {
                int index = -1;
                // With [All] selected the index stays -1; otherwise the view column is converted
                // to its model position, as in the condition.
                if (columnsComboBox.getSelectedIndex() != table.getColumnCount())
                    index = table.convertColumnIndexToModel(columnsComboBox.getSelectedIndex());
                filteredTableModel.sortByColumnString(index);
            }
            table.doLayout();
        }
    }

    /**
     * Receives ticks from the superclass's search timers and from keyboardFilterTimer; the filter
     * timer leads only to performFilter, not to a search.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // refresh timer -> search in source
        if (e.getSource() == refreshTimer || e.getSource() == keyboardTimer) {
            performSearch();
        }
        // keyboard filter timer -> filter on source
        if (e.getSource() == keyboardFilterTimer) {
            performFilter();
        }
    }

    /**
     * Stores the flag and switches each table between its wrapper (filter on) and the model that
     * wrapper holds (filter off). It indexes filteredTableModels by table position, so it relies
     * on initComponents having created a wrapper for every table.
     */
    public void useFilter(boolean filter) {
        this.filter = filter;
        // The controls exist only after initComponents; the toggle button itself stays visible so
        // the filter can be turned back on.
        if (filterLabel != null) {
            filterLabel.setVisible(filter);
            filterField.setVisible(filter);
            columnsComboBox.setVisible(filter);
        }
        int compt = 0;
        for (JTable table : tables) {
            FilteredTableModel filteredTableModel = filteredTableModels.get(compt++);
            if (filter) {
                table.setModel(filteredTableModel);
            } else {
                TableModel model = filteredTableModel.getModelToFilter();
                // fromToggle brackets the swap so the table's property listener does not rebuild;
                // the scheduled filter runs later, from the timer.
                fromToggle = true;
                table.setModel(model);
                planFilter();
                fromToggle = false;
            }
            table.doLayout();
        }
    }

    /**
     * Does nothing before initComponents has created the field.
     */
    public void requestFocusInFilterField() {
        if (filterField != null)
            filterField.requestFocusInWindow();
    }

    /**
     * Takes effect at the next performFilter run.
     */
    public void setEnableSort(boolean enableSort) {
        this.enableSort = enableSort;
    }
}
