package lorratec.om.label.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import lorratec.awt.GBC;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.util.VectorUtilities;

/**
 * Displays sorted a Vector of Label in categorized Labels panels ({@link CategoryLabelPanel})
 */
public class CategorizedLabelListPanel extends LabelListPanel implements LabelManager, Scrollable {

    protected Comparator<String> categorySortComparator;

    private List<CategoryLabelPanel> categoryList;
    private boolean displayCategoryNames = true;

    private int maxWidth = -1;

    /**
     * Creates the panel
     */
    public CategorizedLabelListPanel(Window parent) {
        // By default labels cannot be selected or managed, but category names are shown.
        this(parent, false, true, false);
    }

    /**
     * Creates the panel
     *
     * @param isSelectable if the labels are can be selected individually
     * @param displayCatNames to display the name of the Category of labels
     * @param isManageable to allows the user to manage the label (create, delete, update...)
     */
    public CategorizedLabelListPanel(Window parent, boolean isSelectable, boolean displayCatNames, boolean isManageable) {
        this.parent = parent;
        this.isSelectable = isSelectable;
        this.displayCategoryNames = displayCatNames;
        this.isManageable = isManageable;
        this.labelSortComparator = new LabelNameComparator();
        this.categorySortComparator = new LabelCategoryNameComparator();
        this.categoryList = new ArrayList<CategoryLabelPanel>();

        // Categories are stacked vertically in one column, with gridy increasing for each new
        // category.
        this.setLayout(new GridBagLayout());
    }

    /**
     * Updates the graphical user interface.
     */
    public void refreshGUI() {

        // Swing components must be changed on the event thread, so calls from other threads are
        // re-posted there and this call returns at once.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    CategorizedLabelListPanel.this.refreshGUI();
                }
            });
            return;
        }

        // Everything is rebuilt from scratch, so the old panels are dropped before new ones are
        // created from the consolidated list.
        this.categoryList.clear();
        this.removeAll();

        LabelList labels = this.getConsolidateLabelList();

        Map<String, List<Label>> classified = labels.getLabelsClassifiedByCategory();

        List<String> categories = new ArrayList<String>(classified.keySet());
        categories = VectorUtilities.sort(categories, categorySortComparator);

        GBC gbc = new GBC(0, 0).setWeight(1.0, 0.0).setFill(GBC.HORIZONTAL);

        for (String cat : categories) {

            CategoryLabelPanel view = new CategoryLabelPanel(parent,
                    cat,
                    new LabelList(classified.get(cat)),
                    this.labelSortComparator,
                    this.isSelectable,
                    this.displayCategoryNames,
                    this.isManageable);
            // The current preferred width is used first, and is replaced by an explicit maximum
            // width when one has been set.
            view.setMaxWidth(this.getPreferredSize().width);
            view.setLabelManager(this);
            view.setLabelSelector(this.labelSelector);
            // The stored preselection is reapplied after a rebuild so the selection survives a
            // refresh.
            view.selectLabels(this.preselection, this.forceSelection);
            if (this.maxWidth != -1) {
                view.setMaxWidth(this.maxWidth);
            }

            this.categoryList.add(view);
            this.add(view, gbc);
            gbc.gridy++;
        }

        // A last filler takes all the spare vertical space, pushing the categories to the top of
        // the panel.
        gbc.setFill(GBC.BOTH).setWeight(1.0, 1.0);
        this.add(Box.createRigidArea(new Dimension(5, 5)), gbc);

        this.revalidate();
        this.repaint();

        if (this.getParent() != null) {
            // The parent is invalidated so that the enclosing scroll pane picks up the new height.
            this.getParent().invalidate();
        }
    }

    // ========================================================================
    // preferred size management
    // ========================================================================
    // 
    /**
     * Set the preferred size and uses its width as max width of the categories.
     *
     * @param dim the preferred size
     */
    public void setPreferredSize(Dimension dim) {
        super.setPreferredSize(dim);
        int width = dim.width;
        this.setMaxWidth(width);
    }

    /**
     * Updates the max width for the category panels
     *
     * @param width the max width
     */
    public void setMaxWidth(int width) {
        // The width is kept even when there are no panels yet, so the next refresh applies it.
        this.maxWidth = width;
        if (this.categoryList != null && !this.categoryList.isEmpty()) {
            for (CategoryLabelPanel cat : this.categoryList) {
                cat.setMaxWidth(width);
                cat.revalidate();
            }
        }
    }

    // ========================================================================
    // Getter and setter
    // ========================================================================
    // 
    /**
     * Gets the selected labels
     *
     * @return the selected labels (as a new cloned {@link LabelList} on which updates
     * won't get back to the panel)
     */
    public LabelList getSelectedLabels() {
        LabelList selection = new LabelList();
        for (CategoryLabelPanel cat : this.categoryList) {
            selection.addAll(cat.getSelectedLabels());
        }
        return selection;
    }

    /*
     * Selects the specified label in the panel (using the current force selection flag)
     */
    public void selectLabels(LabelList labels) {
        this.selectLabels(labels, this.forceSelection);
    }

    /**
     * Selects the specified label in the panel (forcing or not the selection by the specified)
     *
     * @param labels the labels to select in the panel
     * @param isForcedSelection flag forcing or not the selection
     */
    @Override
    public void selectLabels(LabelList labels, boolean isForcedSelection) {
        // Passing null or an empty list leaves the current selection untouched rather than
        // clearing it.
        if (labels != null && !labels.isEmpty()) {
            for (CategoryLabelPanel cat : this.categoryList) {
                cat.selectLabels(labels, isForcedSelection);
            }
        }
    }

    /**
     * Preselects the labels
     *
     * @param labels the labels to preselect
     */
    @Override
    public void preselectLabels(LabelList labels) {
        super.preselectLabels(labels);

        if (labels != null && !labels.isEmpty()) {
            for (CategoryLabelPanel cat : this.categoryList) {
                // The stored preselection, which the super call has just updated, is passed on to
                // each category panel.
                cat.preselectLabels(this.preselection);
            }

        }
    }

    /**
     * Deselects all the labels
     */
    @Override
    public void clearSelection() {
        for (CategoryLabelPanel cat : this.categoryList) {
            cat.clearSelection();
        }
    }

    // ========================================================================
    // LabelManager interface
    // ========================================================================
    // 
    /**
     * Informs that the specified label has been created by the user
     *
     * @param label the label created
     */
    @Override
    public void labelAdded(Label label) {
        if (this.labelManager != null) {
            this.labelManager.labelAdded(label);
        }
    }

    /**
     * Informs that the specified label has been removed by the user
     *
     * @param label the label removed
     */
    @Override
    public void labelRemoved(Label label) {
        if (this.labelManager != null) {
            this.labelManager.labelRemoved(label);
        }
    }

    /**
     * Informs that the specified label has been updated by the user
     *
     * @param label the label edited
     */
    @Override
    public void labelEdited(Label label) {
        // Editing a label may change its category, so the whole panel is rebuilt instead of a
        // single view being updated.
        this.refreshGUI();
    }

    // ========================================================================
    // Scrollable interface
    // ========================================================================
    // 
    /**
     * Gets the {@link Dimension} of the viewport (the component is in the viewport of the scrollpane).
     * This consists in the preferred size of the panel.
     * @see Scrollable
     */
    public Dimension getPreferredScrollableViewportSize() {
        return this.getPreferredSize();
    }

    /**
     * Gets the amount by which the <code>JViewport</code> should scroll
     * when the user hits the scroll arrow.
     *
     * @param visibleRect the view area visible within the viewport
     * @param orientation either <code>SwingConstants.VERTICAL</code> or <code>SwingConstants.HORIZONTAL</code>
     * @param direction less than zero to scroll up/left, greater than zero for down/right
     * @return the number of pixels to scroll
     * @see Scrollable
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Both increments scroll a fixed 10 pixels in either orientation, whatever the size of the
        // visible area.
        return 10;

    }

    /**
     * Gets the "block" increment for scrolling.
     *
     * @param visibleRect the view area visible within the viewport
     * @param orientation either <code>SwingConstants.VERTICAL</code> or <code>SwingConstants.HORIZONTAL</code>
     * @param direction less than zero to scroll up/left, greater than zero for down/right
     * @return the "block" increment for scrolling in the specified direction
     * @see Scrollable
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 10;
    }

    /**
     * Return true if a viewport should always force the width of this
     * <code>Scrollable</code>
     * to match the width of the viewport.
     * Note that returning true for a
     * <code>Scrollable</code>
     * whose ancestor is a
     * <code>JScrollPane</code>
     * effectively disables horizontal scrolling.
     *
     * @return true if a viewport should force the Scrollables width to match its own
     * @see Scrollable
     */
    public boolean getScrollableTracksViewportWidth() {
        // Tracking the viewport width turns off horizontal scrolling, so labels wrap onto new
        // lines instead.
        return true;
    }

    /**
     * Return true if a viewport should always force the height of this
     * <code>Scrollable</code>
     * to match the height of the viewport.
     *
     * @return true if a viewport should force the Scrollables height to match its own
     * @see Scrollable
     */
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
