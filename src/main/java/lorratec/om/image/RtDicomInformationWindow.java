/*
 * Shows a window holding a tree of RT series information built from an RtDicomInfo. Each RtDocInfo
 * becomes a node whose children are its property values followed by its sub-documents, added
 * recursively. Every tree row is drawn by a single shared RtTreeCellRenderer panel, which changes
 * its layout, fonts and colours to suit the node's user object. Every property node is also kept
 * in a flat list, so that selecting one property selects every other property node with the same
 * value.
 */
package lorratec.om.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.om.image.layer.rt.serieretriever.RtDicomInfo;

/**
 * 
 * Window used to display RT Series information stored in specific RTDICOM tags that can be loaded.
 * 
 */
public class RtDicomInformationWindow extends JFrame implements TreeSelectionListener {
    private static final long serialVersionUID = -1740533715625443483L;

    /**
     * Cell renderer designed for the RT Series tree.
     * 
     */
    private static class RtTreeCellRenderer extends JPanel implements TreeCellRenderer {
        /**
         * Series rows get 5-pixel top and bottom insets and property rows get none, so series
         * headers stand apart; the extra label sits in column 1 with a 10-pixel left gap.
         */
        private static final GBC GBC_TITLE_SERIES = new GBC(0, 0).setInsets(5, 0, 5, 0).setAnchor(GridBagConstraints.SOUTH);
        private static final GBC GBC_TITLE_PROP = //
        new GBC(0, 0).setInsets(0, 0, 0, 0).setAnchor(GridBagConstraints.SOUTH);
        private static final GBC GBC_EXTRA_SERIES = new GBC(1, 0).setInsets(5, 10, 5, 0).setAnchor(GridBagConstraints.SOUTH);
        private static final GBC GBC_EXTRA_PROP = //
        new GBC(1, 0).setInsets(0, 10, 0, 0).setAnchor(GridBagConstraints.CENTER);
        private static final long serialVersionUID = 1L;
        private static final Color ERROR_COLOR = Color.RED;
        private static final Color NOT_SET_COLOR = Color.GRAY;
        private static final Color HIGHLIGHT_COLOR = Color.YELLOW.brighter();
        /**
         * These two labels are reused for every row, so each render must reset what the previous
         * row set.
         */
        JLabel titleLabel;
        JLabel extraLabel;

        public RtTreeCellRenderer() {
            init();
        }

        /**
         * Returns the same panel for every row after reconfiguring it. It first resets both labels
         * to the look-and-feel defaults, then styles them according to whether the node holds a
         * PropertyInfo, an RtDocInfo or anything else.
         */
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // A fresh JLabel gives the default foreground and font; without this reset a red or
            // bold row would leak its style into the next row painted.
            JLabel dummyLabel = new JLabel();
            Color defaultColor = dummyLabel.getForeground();
            Font defaultFont = dummyLabel.getFont();
            titleLabel.setForeground(defaultColor);
            titleLabel.setFont(defaultFont);
            titleLabel.setOpaque(false);
            extraLabel.setForeground(defaultColor);
            extraLabel.setFont(defaultFont);
            extraLabel.setOpaque(false);
            if ((value instanceof DefaultMutableTreeNode)
                    && (((DefaultMutableTreeNode) value).getUserObject() instanceof RtDicomInfo.PropertyInfo)) {
                RtDicomInfo.PropertyInfo propInfo = (RtDicomInfo.PropertyInfo) ((DefaultMutableTreeNode) value)
                        .getUserObject();
                Map<TextAttribute, Integer> fontAttributes = new HashMap<>();
                fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                Font titleFont = new Font(defaultFont.getName(), defaultFont.getStyle(),
                    defaultFont.getSize()).deriveFont(fontAttributes);
                titleLabel.setFont(titleFont);
                // GridBagLayout takes constraints when a component is added, so the labels are
                // removed and re-added to switch between series and property constraints on the
                // shared panel.
                remove(titleLabel);
                add(titleLabel, GBC_TITLE_PROP);
                remove(extraLabel);
                add(extraLabel, GBC_EXTRA_PROP);
                titleLabel.setText(propInfo.getProperty());
                extraLabel.setText(propInfo.getValue());
                titleLabel.setIcon(ImageIconManager.getInstance().retrieveIconFromName(
                    "dicom-info_32.png"));
                if (selected) {
                    extraLabel.setOpaque(true);
                    extraLabel.setBackground(HIGHLIGHT_COLOR);
                }
                // Only ERROR and NOT_PROVIDED change colours; every other state keeps the defaults
                // set above.
                switch (propInfo.getPropertyState()) {
                case ERROR:
                    titleLabel.setForeground(defaultColor);
                    extraLabel.setForeground(ERROR_COLOR);
                break;
                case NOT_PROVIDED:
                    titleLabel.setForeground(NOT_SET_COLOR);
                    extraLabel.setForeground(NOT_SET_COLOR);
                break;
                }
            } else if ((value instanceof DefaultMutableTreeNode)
                    && (((DefaultMutableTreeNode) value).getUserObject() instanceof RtDicomInfo.RtDocInfo)) {
                RtDicomInfo.RtDocInfo info = (RtDicomInfo.RtDocInfo) ((DefaultMutableTreeNode) value).getUserObject();
                remove(titleLabel);
                add(titleLabel, GBC_TITLE_SERIES);
                remove(extraLabel);
                add(extraLabel, GBC_EXTRA_SERIES);
                // With a 12-point default font the title becomes 18-point bold and the extra text
                // 9-point italic, since 12 * 0.8 = 9.6 is truncated by the int cast.
                Font titleFont = new Font(defaultFont.getName(), Font.BOLD,
                    (int) (defaultFont.getSize() * 1.5));
                titleLabel.setFont(titleFont);
                titleLabel.setText(info.getTitle());
                titleLabel.setIcon(ImageIconManager.getInstance().retrieveIconFromName(
                    "series_16.png"));
                Font extraFont = new Font(defaultFont.getName(), Font.ITALIC,
                    (int) (defaultFont.getSize() * 0.8));
                extraLabel.setText(info.getExtraInfo());
                extraLabel.setFont(extraFont);
                if (selected) {
                    titleLabel.setOpaque(true);
                    titleLabel.setBackground(HIGHLIGHT_COLOR);
                }
            } else {
                // Any other node, such as the "RT Series" root, is shown by its toString with an
                // empty extra label.
                titleLabel.setText(value.toString());
                extraLabel.setText("");
            }
            // Marks the panel's layout as stale so the new texts and fonts are measured before
            // painting.
            invalidate();
            return this;
        }

        /**
         * Starts with the series constraints; each render call re-adds the labels with the
         * constraints it needs.
         */
        private void init() {
            setLayout(new GridBagLayout());
            setOpaque(false);
            titleLabel = new JLabel();
            extraLabel = new JLabel();
            add(titleLabel, GBC_TITLE_SERIES);
            add(extraLabel, GBC_EXTRA_SERIES);
        }
    }

    RtDicomInfo dicomInfo;
    JTree dicomInfoTree;
    DefaultMutableTreeNode topNode;
    /**
     * Collects every property node created by addNode, across all series, so valueChanged can
     * search them by value without walking the tree.
     */
    List<DefaultMutableTreeNode> propertyNodeList = new ArrayList<>();

    public RtDicomInformationWindow(RtDicomInfo dicomInfo) {
        super("File links");
        this.dicomInfo = dicomInfo;
        init();
        fillTree();
        // getRowCount grows as rows expand, and children are inserted just after their parent, so
        // this one pass also reaches and expands nested rows.
        for (int i = 0; i < dicomInfoTree.getRowCount(); i++) {
            dicomInfoTree.expandRow(i);
        }
        // Hiding the root after expansion makes the top-level series look like separate roots.
        dicomInfoTree.setRootVisible(false);
    }

    private void init() {
        topNode = new DefaultMutableTreeNode("RT Series");
        dicomInfoTree = new JTree(topNode);
        dicomInfoTree.setCellRenderer(new RtTreeCellRenderer());
        // A row height of zero or less makes JTree ask the renderer for each row's height, which
        // is needed because series rows are taller than property rows.
        dicomInfoTree.setRowHeight(0);
        dicomInfoTree.setCellRenderer(new RtTreeCellRenderer());
        dicomInfoTree.addTreeSelectionListener(this);
        add(new JScrollPane(dicomInfoTree));
        // pack lays out the frame before the fixed 800 x 800 size is applied.
        pack();
        setSize(800, 800);
    }

    private void fillTree() {
        List<RtDicomInfo.RtDocInfo> docInfoList = dicomInfo.getDocInfoList();
        for (RtDicomInfo.RtDocInfo docInfo : docInfoList) {
            addNode(topNode, docInfo);
        }
    }

    /**
     * Builds a node for the document, then adds one child per property value and, after those, one
     * subtree per sub-document; the node is attached to its parent only once it is complete.
     */
    private void addNode(DefaultMutableTreeNode topNode, RtDicomInfo.RtDocInfo docInfo) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(docInfo);
        Properties properties = docInfo.getProperties();
        // Properties is a Hashtable, so the children follow its key-set order, not insertion or
        // alphabetical order.
        for (Object key : properties.keySet()) {
            Object value = properties.get(key);
            DefaultMutableTreeNode propertyNode = new DefaultMutableTreeNode(value);
            propertyNodeList.add(propertyNode);
            node.add(propertyNode);
        }
        List<RtDicomInfo.RtDocInfo> subNodes = docInfo.getSubNodes();
        for (RtDicomInfo.RtDocInfo doc : subNodes) {
            addNode(node, doc);
        }
        topNode.add(node);
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // Acts only on a single selection; once several paths are selected here, later events see
        // a count above one and return without doing anything more.
        if (dicomInfoTree.getSelectionCount() == 1) {
            DefaultTreeModel model = (DefaultTreeModel) dicomInfoTree.getModel();
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) dicomInfoTree
                    .getLastSelectedPathComponent();
            Object o = selectedNode.getUserObject();
            if (o instanceof RtDicomInfo.PropertyInfo) {
                RtDicomInfo.PropertyInfo pInfo = (RtDicomInfo.PropertyInfo) o;
                /*
                 * Get selection path for this node and all the property nodes with the same value.
                 */
                String highlightedValue = pInfo.getValue();
                List<TreePath> selectedNodePaths = new ArrayList<>();
                // The current path comes first, and the loop below adds a path for every property
                // node whose value equals the selected one.
                selectedNodePaths.add(dicomInfoTree.getSelectionPath());
                for (DefaultMutableTreeNode node : propertyNodeList) {
                    if (highlightedValue.equals(((RtDicomInfo.PropertyInfo) node.getUserObject()).getValue())) {
                        selectedNodePaths.add(new TreePath(model.getPathToRoot(node)));
                    }
                }
                // Makes the tree expand the parents of the newly selected paths so that matches in
                // collapsed series are shown.
                dicomInfoTree.setExpandsSelectedPaths(true);
                if (selectedNodePaths.size() != 1) {
                    dicomInfoTree.setSelectionPaths(selectedNodePaths.toArray(new TreePath[0]));
                }
            }
        }
    }
}
