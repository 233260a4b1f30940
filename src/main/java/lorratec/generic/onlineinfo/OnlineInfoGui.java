/*
 * A single window that lists runtime information items as a tree on the left. For the item picked
 * in the tree, it shows a sortable, filterable table or a custom component on the right. The tree
 * model comes from OnlineInfoManager and is reloaded each time the window is shown, when 'r' is
 * typed, or through notifyTreeChanged. Selecting a node passes its IOnlineInfo to onInfoSelected,
 * which swaps the table model, renderers, header sort listener and column widths, or swaps in a
 * custom component; a failure there is shown as an ErrorOnlineInfo instead. Table and tree popups
 * combine actions built by the item itself with file, copy and help-desk actions, and the static
 * gui field lets other code redraw or refresh the open window.
 */
package lorratec.generic.onlineinfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.MenuElement;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import lorratec.awt.AbstractDialog;
import lorratec.awt.AbstractFrame;
import lorratec.awt.CopyCellAction;
import lorratec.awt.CopyTableAction;
import lorratec.awt.ImageIconManager;
import lorratec.awt.TableFilteredSearchPanel;
import lorratec.awt.TableSorter;
import lorratec.awt.TableUtilities;
import lorratec.entity.tmp.ReloadPropertiesFromCentralConfigAction;
import lorratec.entity.tmr.actions.SendSystemInfoToHelpDeskAction;
import lorratec.generic.LorratecToolTipTable;
import lorratec.generic.onlineinfo.items.LorratecPropertiesInfoGroup;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileActions;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

/**
 * The frame is its own KeyListener and is registered on the tree, the table, both scroll panes and
 * the split pane, so typing 'r' reloads the tree whichever of them has focus.
 */
public class OnlineInfoGui
        extends JFrame implements KeyListener
{
// =============================================================================
//  Nested classes
// =============================================================================

    public static class ErrorOnlineInfo implements IOnlineInfo
    {
        /**
         * May be null, in which case the table gets only its "Error" column header and no rows.
         */
        private final RuntimeException exception;

        public ErrorOnlineInfo(RuntimeException exception)
        {
            this.exception = exception;
        }

        public Vector getPath()
        {
            return VectorUtilities.newVector("Error");
        }

        public String getName()              { return "Error"; }

        public TableModel getTableModel()
        {
            // One column headed "Error" and zero rows; the message rows are added only when there
            // is an exception.
            DefaultTableModel tableModel = new DefaultTableModel(
                    new Object[] {"Error"}, 0);
            if (exception != null)
            {
                tableModel.addRow(new String[] {
                        "The following error occured when computing this information" });
                // Appending "" turns a null message into the text "null" rather than a null cell.
                tableModel.addRow(new String[] { exception.getMessage() + "" });
            }
            return tableModel;
        }

        /**
         * Returning null tells onInfoSelected to leave the column widths as they are.
         */
        @Override
        public int[] getColumnWidth() { return null; }
    }

// =============================================================================
//  Instance variables
// =============================================================================

    protected JTree tree;
    protected LorratecToolTipTable table;
    private TableFilteredSearchPanel quickSearch;

    /**
     * Set only when an item is shown as a table, so it keeps the last table item while a custom
     * component is displayed; popups, clicks and notifyOnlineInfoChanged read it.
     */
    private IOnlineInfo currentInfo = null;
    /**
     * The model as returned by the item, before TableSorter wraps it; tree popup listeners receive
     * this one.
     */
    private TableModel currentTableModel = null;
    /**
     * Kept so the header listener of the previous sorter can be removed before the next sorter
     * adds its own, otherwise header clicks would still reach old sorters.
     */
    private MouseListener currentHeaderListener = null;

    private JPanel headerInfoPanel = null;
    private JScrollPane tableScrollPane;

    /**
     * When not null it occupies the CENTER of infoPanel in place of the table scroll pane.
     */
    private Component customOnlineInfoComponent;
    private JPanel infoPanel;

// =============================================================================
//  Static and Singleton functions
// =============================================================================

    private static OnlineInfoGui gui;

    /**
     * Builds a new window when none exists or the last one is no longer visible, for example after
     * Escape disposed it, and replaces the static reference; otherwise it just brings the open
     * window to the front.
     */
    public static void open(Frame parent)
    {
        if (gui == null || !gui.isVisible())
        {
            gui = new OnlineInfoGui(parent);
            gui.setVisible(true);
        }
        else
        {
            if (gui != null) gui.toFront();
        }
    }

    /**
     * Returns null before the first open, and may return a window that is already hidden.
     */
    public static OnlineInfoGui getInstance()
    {
        return gui;
    }

// =============================================================================
//  Construction
// =============================================================================

    private OnlineInfoGui(Frame parent)
    {
        ImageIcon imageIcon =
                ImageIconManager.getInstance().retrieveDefaultIcon(
                        "lorratecLog.gif");
        // Without the icon the frame keeps the default window icon.
        if (imageIcon != null)
        {
            setIconImage(imageIcon.getImage());
        }

        buildGui(parent);

        // Runs after buildGui, which ends with pack(), so the stored bounds are applied after the
        // packed size has been set.
        AbstractFrame.restoreBoundsFromPreferences(this, getClass(),
                thisLorratecApplication.getProperties("lorratecName"));

        // Bounds are saved when the user closes the window, keyed by this class and the
        // application's "lorratecName" property.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e1)
            {
                super.windowClosed(e1);
                AbstractFrame.saveBoundsInpreferences(OnlineInfoGui.this,
                        OnlineInfoGui.this.getClass(),
                        thisLorratecApplication.getProperties("lorratecName"));
            }
        });
    }

    /**
     * Lays out the tree and info panel in a horizontal split pane with the quick search bar below.
     * It wires selection, mouse and key listeners, then packs the frame.
     */
    private void buildGui(Frame parent)
    {
        OnlineInfoManager manager = OnlineInfoManager.getOnlineInfoManager();

        tree = new JTree();
        // Single selection means getLastSelectedPathComponent names the one node to display.
        tree.getSelectionModel()
                .setSelectionMode(
                        TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                onTreeSelectionChanged(e);
            }
        });
        tree.setCellRenderer(manager.getTreeCellRenderer());

        JScrollPane listScrollPane = new JScrollPane(tree);
        listScrollPane.addKeyListener(this);
        tree.addKeyListener(this);

        infoPanel = new JPanel();
        infoPanel.setLayout(new BorderLayout());

        headerInfoPanel = new JPanel();
        infoPanel.add(headerInfoPanel, BorderLayout.NORTH);

        table = new LorratecToolTipTable();
        table.addKeyListener(this);

        tableScrollPane = new JScrollPane(table);
        tableScrollPane.addKeyListener(this);

        // Clicks are forwarded to the current item, while press and release are both offered to
        // the popup code.
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                onClicked(e);
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                // On Mac OS X and Linux the popup trigger comes with the press, on Windows with
                // the release, so both events are checked; showTablePopup itself ignores any event
                // that is not a trigger.
                showTablePopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                showTablePopup(e);
            }
        });

        // Tree popups use the selected node, not the node under the mouse; see showTreePopup.
        tree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                showTreePopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                showTreePopup(e);
            }
        });

        infoPanel.add(tableScrollPane, BorderLayout.CENTER);

        // Several rows may be selected, but the file actions in showTablePopup appear only when
        // exactly one row is selected.
        table.getSelectionModel().setSelectionMode(
                ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        JSplitPane splitPane = new JSplitPane(
                JSplitPane.HORIZONTAL_SPLIT, listScrollPane, infoPanel);
        splitPane.setOneTouchExpandable(false);
        // 200 pixels matches the minimum width given to the tree scroll pane below.
        splitPane.setDividerLocation(200);
        splitPane.addKeyListener(this);

        listScrollPane.setMinimumSize(new Dimension(200, 150));
        tableScrollPane.setMinimumSize(new Dimension(400, 150));

        splitPane.setPreferredSize(new Dimension(700, 400));

        // The search panel filters the table's rows; its default entry is the translated word
        // "All" in brackets.
        quickSearch = new TableFilteredSearchPanel(true);
        quickSearch.setClosable(false);
        quickSearch.setAutoSelectResult(false);
        quickSearch.setDefaultSelection("["+Language.translate("All")+"]");
        quickSearch.setAutoFocus(true);
        quickSearch.useFilter(true);
        quickSearch.addTable(table);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(splitPane, BorderLayout.CENTER);
        getContentPane().add(quickSearch, BorderLayout.SOUTH);

        if (parent != null)
        {
            setTitle(parent.getTitle());
        }

        AbstractDialog.positionRelativeToOwner(this, parent);
        // Escape disposes the frame, which makes isVisible false, so the next open builds a fresh
        // window.
        AbstractDialog.addEscapeActionListener(this, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // close dialog
                dispose();
            }
        });

        pack();
    }

    /**
     * Nodes whose user object is not an IOnlineInfo, and a cleared selection, leave the right-hand
     * side unchanged.
     */
    private void onTreeSelectionChanged(TreeSelectionEvent e)
    {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        if (node == null) return;
        Object nodeInfo = node.getUserObject();
        if (nodeInfo instanceof IOnlineInfo)
        {
            IOnlineInfo info = (IOnlineInfo) nodeInfo;
            onInfoSelected(info);
        }
    }

    /**
     * Rebuilds the right-hand side for the given item. Advanced items may add a header component.
     * Custom-component items replace the table; others become a TableSorter-wrapped table. Any
     * RuntimeException is logged and the item is redrawn as an ErrorOnlineInfo.
     */
    private void onInfoSelected(IOnlineInfo info)
    {
        // Cleared for every item, so a header from the previous item does not stay when the new
        // one has none.
        headerInfoPanel.removeAll();

        try
        {
            if (info instanceof IOnlineAdvancedInfo)
            {
                IOnlineAdvancedInfo adv = (IOnlineAdvancedInfo) info;

                Component headerComponent = adv.getHeaderComponent();
                if (headerComponent != null)
                {
                    headerInfoPanel.add(headerComponent, BorderLayout.NORTH);
                }
            }

            // Any previous custom component is removed before either branch, so the CENTER slot is
            // free for the table or for the new component.
            if (customOnlineInfoComponent != null)
            {
                customOnlineInfoComponent.setVisible(false);
                infoPanel.remove(customOnlineInfoComponent);
                customOnlineInfoComponent = null;
            }

            if (info instanceof ICustomComponentOnlineInfo)
            {
                customOnlineInfoComponent =
                        ((ICustomComponentOnlineInfo) info).getComponent();
                infoPanel.add(customOnlineInfoComponent, BorderLayout.CENTER);
                customOnlineInfoComponent.setVisible(true);
                // The table and the search bar stay hidden until a table item is selected again;
                // the other branch makes both visible.
                tableScrollPane.setVisible(false);
                quickSearch.setVisible(false);
            }
            else
            {
                // get the table model of the selected information
                tableScrollPane.setVisible(true);
                // May throw; the catch block below then shows the error in the table.
                TableModel model = info.getTableModel();

                // wrap the model in a sorter
                TableSorter sortModel = new TableSorter(model);

                currentInfo = info;
                currentTableModel = model;
                table.setModel(sortModel);

                // The model's own renderer is installed on every column. Models without one get no
                // tooltip provider, so a renderer from the previous item is not kept.
                if (model instanceof LorratecToolTipTable.TableModelWithRenderer)
                {
                    // install tooltip renderer
                    table.setTooltipProvider(((LorratecToolTipTable.TableModelWithRenderer) model).getTooltipRenderer());
                    // install cell renderer to the columns
                    for (int i = 0; i < model.getColumnCount(); i++)
                    {
                        table.getColumnModel().getColumn(i).setCellRenderer(
                                ((LorratecToolTipTable.TableModelWithRenderer) model).getCellRenderer());
                    }
                }
                else
                {
                    table.setTooltipProvider(null);
                }

                if (currentHeaderListener != null)
                {
                    table.getTableHeader().removeMouseListener(currentHeaderListener);
                }

                currentHeaderListener =
                        sortModel.addMouseListenerToHeaderInTable(table);

                // Zero or negative entries keep the current width, and entries beyond the table's
                // column count are ignored. Example: {120, 0, 80} on a two-column table sets
                // column 0 to 120, leaves column 1 and ignores 80.
                int[] columnWidths = info.getColumnWidth();
                if (columnWidths != null)
                {
                    // apply column width defined by the information itself
                    for (int i = 0; i < columnWidths.length
                            && i < table.getColumnCount(); i++)
                    {
                        if (columnWidths[i] > 0)
                        {
                            table.getColumnModel().getColumn(i).setPreferredWidth(
                                    columnWidths[i]);
                        }
                    }
                }
                quickSearch.setVisible(true);
            }
        }
        catch ( RuntimeException e )
        {
            // Errors from getTableModel or the rendering setup are logged and the error table is
            // shown instead. Skipping the retry for an ErrorOnlineInfo stops endless recursion if
            // showing the error fails too.
            System_Out_Display.addSaveError(e);
            // this may happen on getTableModel or anything called to aggregate the table
            // just do a dummy information and repaint with this one
            if (!(info instanceof ErrorOnlineInfo))
            {
                onInfoSelected(new ErrorOnlineInfo(e));
            }
        }
    }

    /**
     * The tree is reloaded from the manager each time the window becomes visible, so it never
     * shows a stale model.
     */
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            refreshTreeModel();
        }
        super.setVisible(visible);
    }

    public void refreshTreeModel()
    {
        refreshTreeModel(null);
    }

    /**
     * Installs a fresh tree model and expands the top-level node whose text is "lorratec",
     * ignoring case. If a path is given, it walks down from the root matching each segment by node
     * name, ignoring case. It stops at the first segment with no match and expands the deepest
     * node reached.
     */
    protected void refreshTreeModel(List<String> path)
    {
        OnlineInfoManager manager = OnlineInfoManager.getOnlineInfoManager();
        TreeModel model = manager.getTreeModel();
        tree.setModel(model);
        for (int i = 0; i < model.getChildCount(model.getRoot()); i++)
        {
            if (model.getChild(model.getRoot(), i) instanceof DefaultMutableTreeNode
                    && "lorratec".equalsIgnoreCase(
                    ((DefaultMutableTreeNode) model.getChild(
                            model.getRoot(), i)).toString()))
            {
                // Row 0 is the root, so the child at index i sits at row i + 1 as long as no
                // earlier sibling is expanded.
                tree.expandRow(i + 1);
                break;
            }
        }

        if (path != null)
        {
            List<TreeNode> nodePath = new ArrayList<TreeNode>();
            int level = 0;
            TreeNode treeNode = (TreeNode) model.getRoot();
            nodePath.add(treeNode);

            boolean nextNodeFound = true;

            // Ends when every segment has matched or when one segment matches no child. Example:
            // ["Lorratec", "Missing", "X"] stops after "Lorratec" and expands only that node.
            while (nextNodeFound && level < path.size())
            {
                String nodeName = path.get(level);

                Enumeration e = treeNode.children();
                nextNodeFound = false;
                while (e.hasMoreElements())
                {
                    DefaultMutableTreeNode childNode =
                            (DefaultMutableTreeNode) e.nextElement();
                    String childName =
                            OnlineInfoManager.getNodeName(childNode);
                    // Names are compared ignoring case, so "lorratec" matches a node named
                    // "LORRATEC".
                    if (childName.toLowerCase().equals(nodeName.toLowerCase()))
                    {
                        nodePath.add(childNode);
                        treeNode = childNode;
                        level++;
                        nextNodeFound = true;
                        break;
                    }
                }
            }

            // The root is always in the list, so lastIndex is at least 0. A matched leaf is
            // dropped because expanding a leaf shows nothing; expanding its parent makes the leaf
            // visible.
            int lastIndex = nodePath.size() - 1;
            if (nodePath.get(lastIndex).getChildCount() == 0)
            {
                nodePath.remove(lastIndex);
            }

            TreePath treePath = new TreePath(nodePath.toArray());
            tree.expandPath(treePath);
        }
    }

// =============================================================================
// KeyListener Interface
// =============================================================================

    public void keyTyped(KeyEvent e)
    {
        // Only a lowercase 'r' triggers the reload.
        if (e.getKeyChar() == 'r')
        {
            refreshTreeModel();
        }
    }

    public void keyPressed(KeyEvent e)   { ; }

    public void keyReleased(KeyEvent e)   { ; }

// =============================================================================
// Table and tree events
// =============================================================================

    private int[] getSelectedRows()
    {
        return TableUtilities.getSelectedRows(table);
    }

    /**
     * Returns the model column index under the mouse; a point outside every column gives -1.
     */
    private int getSelectedCol(MouseEvent e)
    {
        int col =
                table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
        return col;
    }

    /**
     * Unwraps the sorter so that item listeners work with the model the item itself supplied.
     */
    private TableModel getTableModel()
    {
        return TableUtilities.getOriginalTableModel(table);
    }

    /**
     * Check if selected object is a File (or the table cell contain a filename), and
     * in that case appends a menu to open this file
     *
     * @param e
     */
    protected void showTablePopup(MouseEvent e)
    {
        // Read once, so the popup is built for the item shown when the mouse event arrived.
        IOnlineInfo info = currentInfo;
        if (e.isPopupTrigger())
        {
            JPopupMenu popupMenu = null;

            int row = table.rowAtPoint(e.getPoint());

            if (info instanceof IOnlineInfoPopupListener)
            {
                IOnlineInfoPopupListener listener = (IOnlineInfoPopupListener) info;
                // Right-clicking a row that is not selected makes it the only selection, so the
                // item's popup acts on the clicked row.
                if (!table.isRowSelected(row))
                {
                    table.getSelectionModel().clearSelection();
                    table.getSelectionModel().addSelectionInterval(row, row);
                }
                popupMenu = listener.buildPopup(
                        getTableModel(), getSelectedRows(), getSelectedCol(e), this);
            }

            if (popupMenu == null)
            {
                popupMenu = new JPopupMenu();
            }
            // check if the object at selected points is a File or string probably
            // representing a file
            int[] selectedRows = getSelectedRows();
            // File actions are offered only for a single selected row, using the cell in the
            // clicked column.
            if (selectedRows != null && selectedRows.length == 1)
            {
                int selectedRow = selectedRows[0];
                Object cellObject =
                        getTableModel().getValueAt(selectedRow, getSelectedCol(e));
                if (cellObject != null)
                {
                    File targetFile = null;
                    if (cellObject instanceof File)
                    {
                        targetFile = (File) cellObject;
                    }
                    else
                    {
                        // Any cell value is tried as a path through its text; only a path that
                        // exists on disk yields file actions.
                        targetFile = new File(cellObject.toString());
                    }
                    if (targetFile != null && targetFile.exists())
                    {
                        if (targetFile.isDirectory())
                        {
                            addIfRequired(popupMenu,
                                    new FileActions.OpenFolderAction(targetFile));
                        }
                        else
                        {
                            addIfRequired(popupMenu,
                                    new FileActions.OpenContainingFolderAction(targetFile));
                            // A name ending in ".dll" or "exe", such as "setup.exe", gets only the
                            // open-containing-folder action, not the open-file action.
                            boolean isExeOrDLL =
                                    targetFile.getName().endsWith(".dll")
                                            || targetFile.getName().endsWith("exe");
                            if (!isExeOrDLL)
                            {
                                addIfRequired(popupMenu,
                                        new FileActions.OpenFileAction(targetFile));
                            }
                        }
                    }
                }
            }

            // Copy and help-desk entries are appended after any actions the item or the file check
            // have already put in the menu.
            popupMenu.add(new CopyCellAction(null, table, row,
                    getSelectedCol(e)));
            popupMenu.add(new CopyTableAction(table));
            popupMenu.add(new SendSystemInfoToHelpDeskAction(this));
            if (popupMenu.getComponentCount() != 0)
            {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Add the action to popup and ensure that this action is not already there
     *
     * @param popupMenu
     * @param action
     */
    private static void addIfRequired(JPopupMenu popupMenu, FileActions.AbstractFileAction action)
    {
        // Skips the action when the menu already holds a file action that isSimilarAction reports
        // as matching, such as one the item's own popup added.
        for (MenuElement menuElement : popupMenu.getSubElements())
        {
            if (menuElement instanceof AbstractButton)
            {
                Action menuAction = ((AbstractButton) menuElement).getAction();
                if (menuAction instanceof FileActions.AbstractFileAction && ((FileActions.AbstractFileAction) menuAction).isSimilarAction(action))
                {
                    return;
                }
            }
        }

        // Inserted at the top, so an action added later appears above earlier ones; the open-file
        // action therefore lists above open-containing-folder.
        popupMenu.insert(action, 0);
    }

    public void onClicked(MouseEvent e)
    {
        // Popup-trigger clicks are left to showTablePopup and not forwarded as ordinary clicks.
        if (!e.isPopupTrigger())
        {
            IOnlineInfo info = currentInfo;
            if (info instanceof IOnlineInfoClickListener)
            {
                IOnlineInfoClickListener listener = (IOnlineInfoClickListener) info;
                listener.onClicked(
                        getTableModel(), getSelectedRows(), getSelectedCol(e));
            }
        }
    }

    protected void showTreePopup(MouseEvent e)
    {
        if (!e.isPopupTrigger()) return;

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();

        ReloadPropertiesFromCentralConfigAction reloadPropertiesFromCentralConfigAction = null;
        JPopupMenu popupMenu = null;
        if (node != null)
        {
            Object nodeInfo = node.getUserObject();
            if (nodeInfo instanceof IOnlineInfoPopupListener)
            {
                IOnlineInfoPopupListener info = (IOnlineInfoPopupListener) nodeInfo;
                // The listener receives the last table model shown, which may belong to another
                // item or be null. It also gets no selected rows and column 0.
                popupMenu = info.buildPopup(currentTableModel, new int[0], 0, this);
            }

            // The reload-from-central-config entry is offered only on the properties group node
            // and only for the "tmp" and "tms" entity types.
            if (node.getUserObject() instanceof LorratecPropertiesInfoGroup &&
                    ("tmp".equals(thisLorratecApplication.getEntityType()) || "tms".equals(thisLorratecApplication.getEntityType())))
            {
                reloadPropertiesFromCentralConfigAction = new ReloadPropertiesFromCentralConfigAction(this);
            }
        }

        if (popupMenu == null)
        {
            popupMenu = new JPopupMenu();
        }

        popupMenu.add(new SendSystemInfoToHelpDeskAction(this));
        if (reloadPropertiesFromCentralConfigAction != null)
        {
            popupMenu.add(reloadPropertiesFromCentralConfigAction);
        }
        if (popupMenu.getComponentCount() != 0)
        {
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Redisplays the given information if it is the one currently shown
     *
     * @param info
     */
    public static void notifyOnlineInfoChanged(IOnlineInfo info)
    {
        // Compares by identity, so only the exact instance now shown is redrawn; a hidden window
        // ignores the call.
        if (gui != null && gui.isVisible() && gui.currentInfo == info)
        {
            gui.onInfoSelected(info);
        }
    }

    public static void notifyTreeChanged(List<String> path)
    {
        // A hidden window skips the refresh, since setVisible(true) reloads the tree anyway.
        if (gui != null && gui.isVisible())
        {
            gui.refreshTreeModel(path);
        }
    }
}
