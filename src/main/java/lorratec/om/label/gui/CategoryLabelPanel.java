package lorratec.om.label.gui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import lorratec.awt.EditableLabel;
import lorratec.awt.GBC;
import lorratec.awt.LimitedWidthFlowLayout;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelManagementCommand;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

/**
 * Displays graphically labels.
 */
public class CategoryLabelPanel extends JPanel {

    // The string used for default category
    public static final String DEFAULT_CATEGORY_NAME = Language.translate("Default");
    // Constatnt declared for graphic
    public static Color CATEGORY_NAME_BACKGROUND = UIManager.getColor("Lorratec.labels.category.background.color");
    /**
     * These colours come from the look and feel, with dark gray and light gray used when the keys
     * are not defined.
     */
    public static Color CATEGORY_NAME_FOREGROUND = UIManager.getColor("Lorratec.labels.category.foreground.color");

    static {
        if (CATEGORY_NAME_BACKGROUND == null) {
            CATEGORY_NAME_BACKGROUND = Color.DARK_GRAY;
        }
        if (CATEGORY_NAME_FOREGROUND == null) {
            CATEGORY_NAME_FOREGROUND = Color.LIGHT_GRAY;
        }
    }
    // The name of the category
    private String categoryName;
    // The labels contained in the category
    private LabelList labels;
    // The comparator used to sort the labels on display
    private Comparator<Label> sortComparator;
    // The Label Manager object which takes care of the modifications of labels
    private LabelManager labelManager = null;
    // The Label Selector object which takes care of the selection of labels
    private LabelSelector labelSelector = null;
    private boolean isCategoryNameDisplayed = true;
    private boolean isSelectable = false;

    /**
     * Flag to manage the modification of labels : (creation / modification / deletion)
     */
    protected boolean isManageable = false;
    private Window parent;

    private JPanel content;
    private EditableLabel editableNameLabel;
    private List<LabelView> labelViews;
    // MouseListener forwarding the MouseListener to the parent
    private MouseListener forwardAdapter = new ForwardMousAdapter();

    /**
     * Creates the panel which displays the labels.
     *
     * @param name the category name
     * @param labels the labels to display
     */
    public CategoryLabelPanel(Window parent, String name, LabelList labels) {

        // Passing a null comparator makes the full constructor sort the labels by name.
        this(parent, name, labels, null, false, true, false);

    }

    /**
     * Creates the panel which displays the labels.
     *
     * @param name the category name
     * @param labelList the labels to display
     * @param sortComparator the comparator used to sort the labels, if null a default comparator sorting labels by their name is used
     * @param isSelectable if the labels are can be selected individually
     * @param displayCatName to display the name of the Category of labels
     * @param isManageable to allows the user to manage the label (create, delete, update...)
     */
    public CategoryLabelPanel(Window parent,
            String name,
            LabelList labelList,
            Comparator<Label> sortComparator,
            boolean isSelectable,
            boolean displayCatName,
            boolean isManageable) {

        this.parent = parent;
        this.categoryName = name;
        // The list is copied so that the sort done in buildGUI does not reorder the caller's list.
        this.labels = new LabelList(labelList);
        this.isSelectable = isSelectable;
        this.isCategoryNameDisplayed = displayCatName;
        this.isManageable = isManageable;

        if (sortComparator != null) {
            this.sortComparator = sortComparator;
        }
        else {
            this.sortComparator = new LabelNameComparator();
        }

        this.labelViews = new ArrayList<LabelView>();

        this.buildGUI();
    }

    /**
     * Builds the panel.
     */
    private void buildGUI() {

        this.setLayout(new GridBagLayout());

        // is the name of the category needed
        // ================================================================
        if (this.isCategoryNameDisplayed) {

            JPanel namePanel = new JPanel();
            namePanel.setLayout(new GridBagLayout());
            namePanel.setOpaque(true);
            namePanel.setBackground(CATEGORY_NAME_BACKGROUND);
            // Mouse events are forwarded to this panel so that listeners registered on it also see
            // clicks on its children.
            namePanel.addMouseListener(this.forwardAdapter);

            // clicking on the name shows or hides the labels
            namePanel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Clicking the header collapses or expands the labels of this category.
                    CategoryLabelPanel.this.content.setVisible(!CategoryLabelPanel.this.content.isVisible());
                }
            });

            // A null or empty name is displayed as the translated default name.
            this.categoryName = (this.categoryName != null && !this.categoryName.isEmpty()) ? this.categoryName : DEFAULT_CATEGORY_NAME;

            // is management on labels is possible
            // ================================================================
            GBC gbc;
            if (this.isManageable) {

                // create the editable label containing the name of the category
                this.editableNameLabel = new EditableLabel(Language.translate("Category name"), this.categoryName, new RenameCategoryActionListener(), null);
                this.editableNameLabel.addMouseListener(this.forwardAdapter);
                this.editableNameLabel.setLabelColor(CATEGORY_NAME_FOREGROUND);
                this.editableNameLabel.setLabelFont(this.editableNameLabel.getFont().deriveFont(Font.BOLD).deriveFont(12f));

                // add the component
                GBC gbc1 = new GBC(0, 0).setWeight(1.0, 0.0).setFill(GBC.HORIZONTAL).setAnchor(GBC.LINE_START).setInsets(2, 5, 2, 0);
                namePanel.add(this.editableNameLabel, gbc1);

            }
            // normal case
            // ================================================================
            else {

                // create the category name
                JLabel nameLabel = new JLabel(this.categoryName);
                nameLabel.setForeground(CATEGORY_NAME_FOREGROUND);
                nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD).deriveFont(12f));
                nameLabel.addMouseListener(this.forwardAdapter);

                // add the component
                gbc = new GBC(0, 0).setWeight(1.0, 0.0).setFill(GBC.HORIZONTAL).setAnchor(GBC.LINE_START).setInsets(2, 5, 2, 0);
                namePanel.add(nameLabel, gbc);
            }

            // add the name category
            gbc = new GBC(0, 0).setWeight(1.0, 0.0).setFill(GBC.HORIZONTAL).setInsets(0, 0, 3, 0);
            this.add(namePanel, gbc);

        }

        // label panel
        // =============================================================
        this.content = new JPanel();
        this.content.setOpaque(false);
        // getParent() is still null during construction, so the layout's width limit is set later
        // from addNotify and setMaxWidth.
        LimitedWidthFlowLayout layout = new LimitedWidthFlowLayout(this.content, this.getParent());
        layout.setAlignment(FlowLayout.LEFT);
        this.content.setLayout(layout);
        this.content.addMouseListener(this.forwardAdapter);

        GBC gbc = new GBC(0, 1).setWeight(1.0, 1.0).setFill(GBC.HORIZONTAL).setInsets(0, 0, 10, 0);
        this.add(this.content, gbc);

        // The labels are sorted in place on this panel's own copy, so they appear in comparator
        // order.
        VectorUtilities.sort(this.labels, this.sortComparator);

        for (Label label : this.labels) {
            LabelView view = new LabelView(this.parent, label, null, this.isSelectable, this.isManageable);
            // The manager and selector are still null during construction; the setters below pass
            // them on to every view later.
            view.setLabelManager(this.labelManager);
            view.setLabelSelector(this.labelSelector);
            view.addMouseListener(this.forwardAdapter);

            this.labelViews.add(view);
            this.content.add(view);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // updates the max width
        ((LimitedWidthFlowLayout) this.content.getLayout()).setMaxWidth(this.getWidth());
    }

    /**
     * Sets the max width of the panel displaying the labels
     *
     * @param maxWidth the max width
     */
    public void setMaxWidth(int maxWidth) {
        ((LimitedWidthFlowLayout) this.content.getLayout()).setMaxWidth(maxWidth);

        this.revalidate();

    }

    /**
     * Gets the selected labels in this panel
     *
     * @return the selected labels (as a cloned {@link LabelList} so that updates are not forwarded to the panel)
     * @see LabelList
     */
    public LabelList getSelectedLabels() {
        LabelList selection = new LabelList();

        for (LabelView view : this.labelViews) {
            if (view.isSelected()) {
                selection.add(view.getLabel());
            }
        }

        return selection;
    }

    /**
     * Selects the specified labels in the panel
     *
     * @param labels the labels to select
     * @param force flag to force or not the selection to the user
     */
    public void selectLabels(LabelList labels, boolean force) {
        if (labels != null && !labels.isEmpty()) {
            for (LabelView view : this.labelViews) {
                // Views whose label is not in the list are deselected, so this call replaces the
                // selection rather than adding to it.
                if (labels.contains(view.getLabel())) {
                    view.setSelected(true);
                    if (force) {
                        view.setForceSelected();
                    }
                }
                else {
                    view.setSelected(false);
                }
            }
        }
    }

    /**
     * Preselects labels in the panel
     *
     * @param labels a list of labels to preselect
     */
    public void preselectLabels(LabelList labels) {
        if (labels != null && !labels.isEmpty()) {
            for (LabelView view : this.labelViews) {
                if (labels.contains(view.getLabel())) {
                    view.setSelected(true);
                    // A preselected label is always forced, and views whose label is not in the
                    // list keep their current state.
                    view.setForceSelected();
                }
            }
        }
    }

    /**
     * Deselects all the labels in the panel
     */
    public void clearSelection() {
        for (LabelView view : this.labelViews) {
            view.setSelected(false);
        }
    }

    // ========================================================================
    // Getter and setter
    // ========================================================================
    // 
    /**
     * Sets a new label manager to make actions on a label (creation, modification, deletion)
     *
     * @param labelManager the label manager to set
     */
    public void setLabelManager(LabelManager labelManager) {
        this.labelManager = labelManager;
        if (this.labelViews != null && !this.labelViews.isEmpty()) {
            for (LabelView view : this.labelViews) {
                view.setLabelManager(labelManager);
            }
        }
    }

    /**
     * Sets the label selector object containing the criteria to filter the selection of labels
     * @param selector the selector to modify the selection of labels
     */
    public void setLabelSelector(LabelSelector selector) {
        this.labelSelector = selector;
        if (this.labelViews != null && !this.labelViews.isEmpty()) {
            for (LabelView view : this.labelViews) {
                view.setLabelSelector(this.labelSelector);
            }
        }
    }

    // ========================================================================
    // The class managing forwarding all the mouse events sent to this component
    // to the parent
    // ========================================================================
    private class ForwardMousAdapter extends MouseAdapter {

        /**
         * Invoked when the mouse enters a component.
         */
        public void mouseEntered(MouseEvent e) {
            CategoryLabelPanel.this.dispatchEvent(e);
        }

        /**
         * Invoked when the mouse exits a component.
         */
        public void mouseExited(MouseEvent e) {
            CategoryLabelPanel.this.dispatchEvent(e);
        }

        /**
         * Invoked when the mouse is moved on a component.
         */
        public void mouseMoved(MouseEvent e) {
            CategoryLabelPanel.this.dispatchEvent(e);
        }

        /**
         * Invoked when the mouse has been clicked on a component.
         */
        public void mouseClicked(MouseEvent e) {
            CategoryLabelPanel.this.dispatchEvent(e);
        }
    }

    // ========================================================================
    // Action which responds when the user changes the name of the category
    // (only used when the category is manageable)
    // ========================================================================
    private class RenameCategoryActionListener implements ActionListener {

        /** Invoked when an action occurs. */
        public void actionPerformed(ActionEvent e) {

            if (editableNameLabel != null) {

                String newName = editableNameLabel.getValue();

                // The comparison ignores case, so a rename that only changes case is not sent.
                if (!CategoryLabelPanel.this.categoryName.equalsIgnoreCase(newName)) {

                    for (Label label : CategoryLabelPanel.this.labels) {
                        // Each label in the category gets the new name and a modify command;
                        // without a browser manager the change stays local and is never sent.
                        label.setLabelCategory(newName);
                        DMManager manager = DMManager.getBrowserDMManager();
                        if (manager != null) {
                            manager.setCommand(
                                    new LabelManagementCommand(LabelManagementCommand.LabelManagementCommandType.LABEL_MODIFY, label, null),
                                    CommandPriority.PRIORITY_NORMAL);
                        }
                    }
                    CategoryLabelPanel.this.categoryName = newName;
                }
            }
        }
    }
}
