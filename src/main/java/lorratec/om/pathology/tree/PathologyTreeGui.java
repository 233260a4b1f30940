/*
 * Shows an OK/cancel dialog in which the user picks a keyword from a pathology dictionary tree.
 * initDialog builds a JTree over a model that reads the node tree directly, wrapped in a
 * FilteredTreeModel that the search field replaces the filter of as the user types. Selection
 * changes drive two listeners: one enables OK only while a selectable node is chosen, the other
 * shows a card of option controls for the selected node's option set. On OK, getKeyword appends
 * the values of the visible option controls to the selected node's complete ID.
 */
package lorratec.om.pathology.tree;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.DelayedDocumentListener;
import lorratec.awt.FilteredTreeModel;
import lorratec.awt.LimitedWidthFlowLayout;
import lorratec.om.pathology.IPathologyClassificationGUI;
import lorratec.om.pathology.PathologyClassification;
import lorratec.util.Condition;
import lorratec.util.Language;

public class PathologyTreeGui extends AbstractOkCancelDialog implements IPathologyClassificationGUI {
    private final PathologyClassification dictionary;
    private final boolean forSearch;
    /**
     * These components are created in initDialog, not in the constructors, and stay null until it
     * runs.
     */
    private PathologyTreeComponent treeComponent;
    private JTextField searchField;
    private FilteredTreeModel filterModel;
    private PathologyTreeModel pathologyTreeModel;
    private PathologyTreeOptionsPanel optionsPanel;

    public PathologyTreeGui(Frame owner, PathologyClassification dictionary, boolean forSearch) {
        super(owner, dictionary.getName());
        this.dictionary = dictionary;
        this.forSearch = forSearch;
    }

    public PathologyTreeGui(Dialog owner, PathologyClassification dictionary, boolean forSearch) {
        super(owner, dictionary.getName());
        this.dictionary = dictionary;
        this.forSearch = forSearch;
    }

    /**
     * The option values are appended with no separator: complete ID "B.C" plus a selected toggle
     * with ID "L" gives "B.CL".
     */
    @Override
    public String getKeyword() {
        if (getResultCode() == RESULT_OK)
            return treeComponent.getSelectedKeyword() + optionsPanel.getKeyword();
        else
            return null;
    }

    @Override
    public void setVisible() {
        this.setVisible(true);
    }

    @Override
    protected void initDialog() {
        super.initDialog();
        setSaveDialogSize(true);
        getMainPanel().setLayout(new BorderLayout(5, 5));

        // The tree must exist before the options panel is created below, because that panel's
        // constructor registers itself on this tree's selection model.
        treeComponent = new PathologyTreeComponent();
        JScrollPane treeView = new JScrollPane(treeComponent);

        pathologyTreeModel = new PathologyTreeModel(getRepresentation());
        // The tree is given only the filtering wrapper, so what it displays is the current
        // filter's view of the node tree.
        filterModel = new FilteredTreeModel(pathologyTreeModel);
        treeComponent.setModel(filterModel);

        getMainPanel().add(treeView, BorderLayout.CENTER);

        JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new BorderLayout());
        searchPanel.add(new JLabel(Language.translate("Search")), BorderLayout.WEST);
        searchField = new JTextField();
        // Each edit passes through DelayedDocumentListener, which calls onSearchTextChanged to
        // rebuild the filter from the field's text.
        searchField.getDocument().addDocumentListener(new DelayedDocumentListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSearchTextChanged();
            }
        }));
        searchPanel.add(searchField);
        getMainPanel().add(searchPanel, BorderLayout.NORTH);
        optionsPanel = new PathologyTreeOptionsPanel();
        getMainPanel().add(optionsPanel, BorderLayout.SOUTH);

        treeComponent.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // OK follows the same rule as validateInput: enabled only when the selection is a
                // selectable node.
                getOkButton().setEnabled(treeComponent.getSelectedKeyword() != null);
            }
        });
        // Sets the initial state; with no node selected yet, getSelectedKeyword returns null and
        // OK starts disabled.
        getOkButton().setEnabled(treeComponent.getSelectedKeyword() != null);
    }

    private PathologyTreeRepresentation getRepresentation() {
        return (PathologyTreeRepresentation) dictionary.getRepresentation();
    }

    /**
     * Each change installs a new filter from the whole current text; an empty field yields a
     * filter that accepts every node.
     */
    public void onSearchTextChanged() {
        filterModel.setFilter(new TreeModelSearchFilter(searchField.getText()));
    }

    @Override
    protected boolean validateInput() throws Exception {
        return treeComponent.getSelectedKeyword() != null;
    }

    /**
     * Matches a node when its display name or its complete ID contains the search text, ignoring
     * case: "ab" matches a node named "Abc" or one whose complete ID is "X.AB1".
     */
    private static class TreeModelSearchFilter implements Condition<PathologyDictionaryTreeNode> {
        private String searchString = null;

        protected TreeModelSearchFilter(String searchString) {
            this.searchString = searchString.toLowerCase();
        }

        @Override
        public boolean test(PathologyDictionaryTreeNode object) {
            if (searchString == null || searchString.isEmpty())
                return true;
            else
                return (object.getDisplayName().toLowerCase().contains(searchString))
                        || (object.getCompleteId() != null && object.getCompleteId().toLowerCase().contains(searchString));
        }
    }

    /**
     * The tree allows one selected node, renders display names with description tooltips, and
     * registers with the tooltip manager so those tooltips appear.
     */
    private class PathologyTreeComponent extends JTree {

        public PathologyTreeComponent() {
            getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            setCellRenderer(new PathologyTreeCellRenderer(getCellRenderer()));
            ToolTipManager.sharedInstance().registerComponent(this);
            MouseListener ml = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // The second press of a double-click confirms the dialog through onOk, just as
                    // pressing OK does.
                    if (e.getClickCount() == 2) {
                        onOk();
                    }
                }
            };
            addMouseListener(ml);
        }

        /**
         * Non-selectable nodes, such as parents without an explicit selectable attribute, give
         * null, which keeps OK disabled and makes validateInput fail.
         */
        public String getSelectedKeyword() {
            PathologyDictionaryTreeNode selectedNode = getSelectedNode();
            if (selectedNode != null && selectedNode.isSelectable()) {
                return selectedNode.getCompleteId();
            } else {
                return null;
            }
        }

        public PathologyDictionaryTreeNode getSelectedNode() {
            TreePath selectionPath = getSelectionPath();
            if (selectionPath == null) {
                return null;
            } else {
                return (PathologyDictionaryTreeNode) selectionPath.getLastPathComponent();
            }
        }
    }


    /**
     * The model reads structure straight from each node's child list; the root passed to the
     * superclass is null because getRoot is overridden to ask the representation.
     */
    private static class PathologyTreeModel extends DefaultTreeModel {
        private PathologyTreeRepresentation representation;

        public PathologyTreeModel(PathologyTreeRepresentation representation) {
            super(null);
            this.representation = representation;
        }

        private List<PathologyDictionaryTreeNode> getChildren(Object parent) {
            List<PathologyDictionaryTreeNode> children = ((PathologyDictionaryTreeNode) parent).getChildren();
            return children;
        }

        @Override
        public Object getChild(Object parent, int index) {
            return getChildren(parent).get(index);
        }

        @Override
        public int getChildCount(Object parent) {
            return getChildren(parent).size();
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            return getChildren(parent).indexOf(child);
        }


        @Override
        public Object getRoot() {
            return representation.getRootNode();
        }

        @Override
        public boolean isLeaf(Object node) {
            // Leaf status depends only on children, unlike isSelectable, which the XML can
            // override.
            return getChildren(node).isEmpty();
        }
    }

    /**
     * Wraps the tree's default renderer, passing it the display name instead of the node so the
     * default label shows readable text.
     */
    public static class PathologyTreeCellRenderer implements TreeCellRenderer {
        private final TreeCellRenderer defaultRenderer;

        public PathologyTreeCellRenderer(TreeCellRenderer cellRenderer) {
            defaultRenderer = cellRenderer;
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            PathologyDictionaryTreeNode node = (PathologyDictionaryTreeNode) value;
            Component comp = defaultRenderer.getTreeCellRendererComponent(tree, node.getDisplayName(), selected, expanded, leaf, row, hasFocus);
            String description = node.getDescription();
            // A tooltip is set only when the node has a non-empty description.
            if (description != null && !description.isEmpty())
                if (comp instanceof JLabel)
                    ((JLabel) comp).setToolTipText(description);
            return comp;
        }
    }

    /**
     * Holds one card per option set, created the first time a node using that set is selected and
     * cached in the map; each card is named by its option set's ID.
     */
    public class PathologyTreeOptionsPanel extends JPanel implements TreeSelectionListener {
        private Map<PathologyTreeRepresentation.PathologyTreeOptionsSet, PathologyTreeOptionsSetPanel> panels = new HashMap<>();

        public PathologyTreeOptionsPanel() {
            setLayout(new CardLayout());
            treeComponent.getSelectionModel().addTreeSelectionListener(this);
        }

        public String getKeyword() {
            // A hidden panel means the selected node has no option set, so no option text is added
            // to the keyword.
            if (!isVisible())
                return "";
            // CardLayout leaves only the shown card visible, so the first visible panel found is
            // the current one.
            for (PathologyTreeOptionsSetPanel p : panels.values())
                if (p.isVisible())
                    return p.getKeyword();
            return "";
        }

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            PathologyDictionaryTreeNode selectedNode = treeComponent.getSelectedNode();
            // The option set may be inherited from an ancestor, so sibling nodes under one parent
            // share a card.
            PathologyTreeRepresentation.PathologyTreeOptionsSet optionSet = selectedNode == null ? null : selectedNode.getOptionSet();
            if (optionSet == null) {
                setVisible(false);
            } else {
                PathologyTreeOptionsSetPanel panel = panels.get(optionSet);
                // Reusing the cached card keeps the user's earlier choices when another node with
                // the same option set is selected.
                if (panel == null) {
                    panel = new PathologyTreeOptionsSetPanel(optionSet);
                    add(panel, optionSet.getId());
                    panels.put(optionSet, panel);
                }
                CardLayout cl = (CardLayout) getLayout();
                cl.show(PathologyTreeOptionsPanel.this, optionSet.getId());
                setVisible(true);
                // Revalidation is needed so that a card just added, or a panel just made visible,
                // is laid out again.
                revalidate();
                validate();
            }
        }
    }

    /**
     * Stacks one row per option element vertically, each stretched to the full width; elements the
     * factory cannot map are skipped and take no row.
     */
    public static class PathologyTreeOptionsSetPanel extends JPanel {

        public PathologyTreeOptionsSetPanel(PathologyTreeRepresentation.PathologyTreeOptionsSet optionSet) {
            GridBagLayout gridBagLayout = new GridBagLayout();
            setLayout(gridBagLayout);
            GridBagConstraints constraint = new GridBagConstraints();
            constraint.gridx = 0;
            constraint.gridy = 0;
            constraint.fill = GridBagConstraints.HORIZONTAL;
            constraint.anchor = GridBagConstraints.FIRST_LINE_START;
            constraint.weightx = 1.0;
            for (PathologyTreeRepresentation.PathologyTreeOptionElement element : optionSet.getElements()) {
                Component c = PathologyTreeOptionElementComponent.OptionElementComponentFactory(element);
                if (c != null) {
                    add(c);
                    constraint.gridy++;
                    gridBagLayout.setConstraints(c, constraint);
                }
            }
        }

        /**
         * Concatenates child values in the order they were added; for example, toggles "L"
         * selected and "R" not selected give "L".
         */
        public String getKeyword() {
            String result = "";
            for (Component component : getComponents()) {
                if (component instanceof PathologyTreeOptionElementComponent)
                    result += ((PathologyTreeOptionElementComponent) component).getValue();
            }
            return result;
        }
    }

    public static abstract class PathologyTreeOptionElementComponent extends JPanel {
        public abstract String getValue();

        /**
         * Maps each option element kind to its control; unknown kinds give null, which both
         * callers skip.
         */
        public static PathologyTreeOptionElementComponent OptionElementComponentFactory(PathologyTreeRepresentation.PathologyTreeOptionElement element) {
            if (element instanceof PathologyTreeRepresentation.PathologyTreeToggleOptions)
                return new PathologyTreeOptionToggleComponent((PathologyTreeRepresentation.PathologyTreeToggleOptions) element);
            if (element instanceof PathologyTreeRepresentation.PathologyTreeOptionsGroup)
                return new PathologyTreeOptionGroupComponent((PathologyTreeRepresentation.PathologyTreeOptionsGroup) element);
            if (element instanceof PathologyTreeRepresentation.PathologyTreeRadioGroup)
                return new PathologyTreeRadioGroupComponent((PathologyTreeRepresentation.PathologyTreeRadioGroup) element);
            return null;
        }
    }

    public static class PathologyTreeOptionToggleComponent extends PathologyTreeOptionElementComponent {
        private final PathologyTreeRepresentation.PathologyTreeToggleOptions pathologyTreeToggleOptions;
        private JCheckBox button;

        public PathologyTreeOptionToggleComponent(PathologyTreeRepresentation.PathologyTreeToggleOptions pathologyTreeToggleOptions) {
            this.pathologyTreeToggleOptions = pathologyTreeToggleOptions;
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            button = new JCheckBox(pathologyTreeToggleOptions.getName() != null ? pathologyTreeToggleOptions.getName() : pathologyTreeToggleOptions.getId());
            button.setToolTipText(pathologyTreeToggleOptions.getDescription());
            add(button);
        }

        @Override
        public String getValue() {
            // A ticked box contributes its option's ID, an unticked one nothing.
            if (button.isSelected())
                return pathologyTreeToggleOptions.getId();
            else
                return "";
        }
    }

    /**
     * Nests further option elements through the same factory, so groups can contain groups, laid
     * out in a wrapping flow under a titled or etched border.
     */
    public static class PathologyTreeOptionGroupComponent extends PathologyTreeOptionElementComponent {
        private final PathologyTreeRepresentation.PathologyTreeOptionsGroup group;
        private final LimitedWidthFlowLayout layout;

        public PathologyTreeOptionGroupComponent(PathologyTreeRepresentation.PathologyTreeOptionsGroup group) {
            this.group = group;
            layout = new LimitedWidthFlowLayout(this);
            setLayout(layout);
            if (group.getName() != null && !group.getName().isEmpty())
                setBorder(BorderFactory.createTitledBorder(group.getName()));
            else
                setBorder(BorderFactory.createEtchedBorder());
            for (PathologyTreeRepresentation.PathologyTreeOptionElement element : group.getElements()) {
                JComponent c = PathologyTreeOptionElementComponent.OptionElementComponentFactory(element);
                if (c != null)
                    add(c);
            }
        }

        @Override
        public void addNotify() {
            // Once in the component hierarchy, the layout is given the parent and the
            // grandparent's width as its wrapping limit; this needs both ancestors present when
            // the component is added.
            super.addNotify();
            layout.setParent(getParent());
            layout.setMaxWidth(getParent().getParent().getWidth());
        }

        @Override
        public String getValue() {
            String result = "";
            for (Component component : getComponents()) {
                if (component instanceof PathologyTreeOptionElementComponent)
                    result += ((PathologyTreeOptionElementComponent) component).getValue();
            }
            return result;
        }
    }

    public static class PathologyTreeRadioGroupComponent extends PathologyTreeOptionElementComponent {
        private final PathologyTreeRepresentation.PathologyTreeRadioGroup group;
        private final LimitedWidthFlowLayout layout;

        public PathologyTreeRadioGroupComponent(PathologyTreeRepresentation.PathologyTreeRadioGroup group) {
            this.group = group;
            layout = new LimitedWidthFlowLayout(this);
            setLayout(layout);
            if (group.getName() != null && !group.getName().isEmpty())
                setBorder(BorderFactory.createTitledBorder(group.getName()));
            else
                setBorder(BorderFactory.createEtchedBorder());
            ButtonGroup buttonGroup = new ButtonGroup();
            for (PathologyTreeRepresentation.PathologyTreeOptionElement element : group.getElements()) {
                // Every element of a radio group is cast to a toggle option, and the ButtonGroup
                // lets at most one of them be selected at a time.
                RadioOptionComponent radioOptionComponent = new RadioOptionComponent((PathologyTreeRepresentation.PathologyTreeToggleOptions) element);
                buttonGroup.add(radioOptionComponent);
                add(radioOptionComponent);
            }
        }

        @Override
        public void addNotify() {
            super.addNotify();
            layout.setParent(getParent());
            layout.setMaxWidth(getParent().getParent().getWidth());
        }

        /**
         * Yields the selected option's ID, or an empty string while no radio button is chosen.
         */
        @Override
        public String getValue() {
            String result = "";
            for (Component component : getComponents()) {
                if (component instanceof RadioOptionComponent)
                    result += ((RadioOptionComponent) component).getValue();
            }
            return result;
        }
    }

    public static class RadioOptionComponent extends JRadioButton {
        private final PathologyTreeRepresentation.PathologyTreeToggleOptions pathologyTreeToggleOptions;

        public RadioOptionComponent(PathologyTreeRepresentation.PathologyTreeToggleOptions pathologyTreeToggleOptions) {
            this.pathologyTreeToggleOptions = pathologyTreeToggleOptions;
            setText(pathologyTreeToggleOptions.getName() != null ? pathologyTreeToggleOptions.getName() : pathologyTreeToggleOptions.getId());
            setToolTipText(pathologyTreeToggleOptions.getDescription());
        }

        /**
         * Like the checkbox toggle, a selected button contributes its option ID and an unselected
         * one contributes nothing.
         */
        public String getValue() {
            if (isSelected())
                return pathologyTreeToggleOptions.getId();
            else
                return "";
        }
    }

    /**
     * Appending the dictionary ID gives each dictionary its own dialog ID, so the dialog size
     * saved through setSaveDialogSize is kept per dictionary.
     */
    @Override
    protected String getDialogId() {
        return super.getDialogId() + dictionary.getId();
    }
}
