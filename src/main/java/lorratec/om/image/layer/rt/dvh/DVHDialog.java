/*
 * Non-modal dialog, owned by a slice viewer, that stacks a dose-volume histogram chart, a
 * graph-type selector and a table of structures. setRtStructData gives the structure list to both
 * the chart and the table, and hides the progress glass pane once a non-null list arrives. Table
 * edits drive the chart: ticking column 0 adds or removes that row's curve, and column 8 writes a
 * property back to the structure. The combo box switches the graph type of every structure and
 * redraws only the ticked rows. Row i of the table stands for element i of the stored list, which
 * dispose finishes and drops.
 */
package lorratec.om.image.layer.rt.dvh;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import lorratec.awt.AbstractEditableHeaderRenderer;
import lorratec.awt.GBC;
import lorratec.awt.ProgressGlassPane;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.MultiSliceObjectInfo;
import lorratec.util.Language;
import lorratec.util.ProgressModel;

public class DVHDialog extends JDialog
{
    /**
     * Row i of the table maps to element i here; set by setRtStructData and set to null by
     * dispose.
     */
    private List<MultiSliceObjectInfo> multiSliceObjectInfos;
    /**
     * Created in createDvhPanel, which init calls before building the table and combo box whose
     * listeners use it.
     */
    private DoseVolumeHistogramChart dvhPane;
    /**
     * Nine columns, added in createSelectionPanel; filled by updateTableData.
     */
    DefaultTableModel selectionTableModel;
    /**
     * Shows progressModel; visible from init until a non-null structure list is set.
     */
    private ProgressGlassPane progressGlassPane;
    private ProgressModel progressModel;

    // The color renderer for the table
    private static class ColorRenderer
    extends JLabel
    implements TableCellRenderer {
        private static final long serialVersionUID = 5409229736966275362L;

        public ColorRenderer() {
            setOpaque(true); //MUST do this for background to show up.
        }

        /**
         * The cell value is cast to Color and used as the background; the matte border in the
         * table's own background color insets the swatch by 2 px top and bottom and 5 px left and
         * right.
         */
        public Component getTableCellRendererComponent( JTable table,  Object color,  boolean isSelected,  boolean hasFocus,  int row,  int column) {
            setBackground((Color) color);
            setBorder(BorderFactory.createMatteBorder(2,5,2,5,table.getBackground()));
            return this;
        }
    }

    /**
     * Opens non-modal with the title "DVH"; progressModel is stored before init so the glass pane
     * can bind to it.
     */
    public DVHDialog(ImageSliceViewer iw, ProgressModel progressModel) {
        super(iw, "DVH", false);
        this.progressModel = progressModel;
        init();
    }

    private void init() {
        progressGlassPane = new ProgressGlassPane();
        progressGlassPane.setProgressModel(progressModel);
        setGlassPane(progressGlassPane);
        // Shown right away so the dialog shows progress until setRtStructData receives data.
        progressGlassPane.setVisible(true);

        int windowWidth = 1024;
        int windowHeight = 768;
        Container pane = getContentPane();
        JPanel contentPane = new JPanel();
        pane.add(contentPane);
        contentPane.setLayout(new GridBagLayout());
        JPanel dataPanel = createDvhPanel();
        // One-column layout: the chart at row 0 takes all extra space, the selector at row 1 only
        // stretches sideways, and the table at row 2 fills its cell but gets no extra height. With
        // 1024 x 768, the chart asks for 1024 x 384 and the table for 1024 x 192.
        GBC gbc = new GBC(0,0).setFill(GBC.BOTH).setWeight(1, 1).setInsets(10, 10, 10, 10).setAnchor(GBC.CENTER);
        dataPanel.setMinimumSize(new Dimension(windowWidth,windowHeight/2));
        dataPanel.setPreferredSize(new Dimension(windowWidth,windowHeight/2));
        contentPane.add(dataPanel,gbc);
        JPanel typePane = createGrapheTypePanel();
        gbc = new GBC(0,1).setFill(GBC.HORIZONTAL).setWeight(1, 0).setAnchor(GBC.CENTER);
        contentPane.add(typePane,gbc);
        JScrollPane selectionPanel = createSelectionPanel();
        gbc = new GBC(0,2).setFill(GBC.BOTH).setWeight(1, 0).setInsets(10, 10, 10, 10).setAnchor(GBC.CENTER);
        selectionPanel.setMinimumSize(new Dimension(windowWidth,windowHeight/4));
        selectionPanel.setPreferredSize(new Dimension(windowWidth,windowHeight/4));
        contentPane.add(selectionPanel,gbc);
        setPreferredSize(new java.awt.Dimension(windowWidth,windowHeight));
        pack();
    }

    private JScrollPane createSelectionPanel() {
        JTable structTable = new JTable();
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(structTable);

        selectionTableModel = new DefaultTableModel() {
            public boolean isCellEditable(int row, int column)  {
                // Only the select box (column 0) and the show-structure box (column 8) can be
                // edited.
                return column == 0 || column == 8;
            }
            // These classes let JTable use checkbox editors for the Boolean columns, number
            // rendering for the Float dose and volume columns, and ColorRenderer for column 3.
            public Class<? extends Object> getColumnClass(int column) {
                switch (column)
                {
                    case 0:
                        return Boolean.class;
                    case 1:
                        return String.class;
                    case 2 :
                        return String.class;
                    case 3:
                        return Color.class;
                    case 4:
                        return Float.class;
                    case 5:
                        return Float.class;
                    case 6:
                        return Float.class;
                    case 7:
                        return Float.class;
                    case 8:
                        return Boolean.class;
                    default:
                        return String.class;
                }
            }
            // Edits reach the structures before the value is stored: column 0 true adds the row's
            // curve to the chart and false removes it, and column 8 writes the value to property 5
            // of the row's object. The row index is used directly on multiSliceObjectInfos, so
            // rows must stay in list order. super.setValueAt then stores the value so the cell
            // shows it.
            public void setValueAt(Object aValue, int row, int column) {
                if (column == 0)
                    if ((Boolean)aValue)
                        dvhPane.addStructure(multiSliceObjectInfos.get(row));
                    else
                        dvhPane.removeStructure(multiSliceObjectInfos.get(row));
                else if (column == 8)
                    multiSliceObjectInfos.get(row).getObject().setPropertyValue(aValue, 5);
                super.setValueAt(aValue, row, column);
            }
        };

        structTable.setModel(selectionTableModel);
        selectionTableModel.addColumn(Language.translate("Select"));
        selectionTableModel.addColumn(Language.translate("Name"));
        selectionTableModel.addColumn(Language.translate("Type"));
        selectionTableModel.addColumn(Language.translate("Color"));
        selectionTableModel.addColumn(Language.translate("Max (Gy)"));
        selectionTableModel.addColumn(Language.translate("Min (Gy)"));
        selectionTableModel.addColumn(Language.translate("Mean (Gy)"));
        selectionTableModel.addColumn(Language.translate("Volume (cm\u00b3)"));
        selectionTableModel.addColumn(Language.translate("Show structure"));
        structTable.getColumnModel().getColumn(0).setPreferredWidth(60);
        structTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        structTable.getColumnModel().getColumn(2).setPreferredWidth(100);
        structTable.getColumnModel().getColumn(3).setPreferredWidth(100);
        structTable.getColumnModel().getColumn(4).setPreferredWidth(100);
        structTable.getColumnModel().getColumn(5).setPreferredWidth(100);
        structTable.getColumnModel().getColumn(6).setPreferredWidth(100);
        structTable.getColumnModel().getColumn(7).setPreferredWidth(100);
        structTable.getColumnModel().getColumn(8).setPreferredWidth(20);
        structTable.setDefaultRenderer(Color.class,new ColorRenderer());
        JCheckBox jCheckBox = new JCheckBox("Select");
        jCheckBox.setSelected(true);
        jCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
        jCheckBox.setBorderPaintedFlat(true);
        // Column 0's header is a checkbox; pressing it sets every row's column 0 to the negation
        // of the value passed in, through the model's setValueAt, so each curve is added or
        // removed just as if ticked by hand.
        structTable.getColumnModel().getColumn(0).setHeaderRenderer(
                new AbstractEditableHeaderRenderer(jCheckBox,BorderFactory.createMatteBorder(2,1,2,5,structTable.getBackground())) {
                    protected void mousePressedMethod(boolean val, JTable jTable) {
                        for (int i = 0; i < jTable.getRowCount(); i++)
                            selectionTableModel.setValueAt(!val, i, 0);
                    }
                }
                );
        return scrollPane;
    }

    /**
     * Rows are removed from last to first so the indices still to be removed stay valid. Each
     * structure then gets one row with its select box ticked, matching the chart where setData
     * draws every structure. A null list leaves the table empty. addRow does not call setValueAt,
     * so filling the table does not add curves twice.
     */
    private void updateTableData(List<MultiSliceObjectInfo> multiSliceObjectInfos) {
        // remove all rows
        for (int rowNr = selectionTableModel.getRowCount() - 1; rowNr >= 0; rowNr--)
            selectionTableModel.removeRow(rowNr);
        // update data
        if (multiSliceObjectInfos != null)
            for (MultiSliceObjectInfo multiSliceObjectInfo : multiSliceObjectInfos) {
                // Order matches the nine headers; the last value is property 5, the same one
                // column 8 writes back.
                Object[] row = {true,
                        multiSliceObjectInfo.getName(),
                        multiSliceObjectInfo.getObject().getInterpretedType(),
                        multiSliceObjectInfo.getObject().getColor(),
                        multiSliceObjectInfo.getMaxDose(),
                        multiSliceObjectInfo.getMinDose(),
                        multiSliceObjectInfo.getMeanDose(),
                        multiSliceObjectInfo.getVolume(),
                        multiSliceObjectInfo.getObject().getPropertyValue(5)
                };
                selectionTableModel.addRow(row);
            }
    }

    /**
     * The combo box lists the DVHYUnit values in enum order with the first, PERCENTAGE, selected.
     */
    private JPanel createGrapheTypePanel() {
        JPanel typePane = new JPanel();
        JLabel typeLabel = new JLabel(Language.translate("Graph type")+" : ");
        JComboBox<DVHYUnit> type = new JComboBox<>();
        for (DVHYUnit dvhyUnit : DVHYUnit.values())
            type.addItem(dvhyUnit);
        type.setSelectedIndex(0);
        type.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // On change every structure gets the new graph type, then the chart is rebuilt
                // from only the ticked rows, by mapping row i to list element i.
                multiSliceObjectInfos.forEach(element -> element.setGraphType((DVHYUnit)type.getSelectedItem()));
                List<MultiSliceObjectInfo> selectedList = new ArrayList<MultiSliceObjectInfo>();
                if (selectionTableModel != null) {
                    for (int i = 0; i < selectionTableModel.getRowCount(); i++)
                        if ((Boolean)selectionTableModel.getValueAt(i, 0))
                            selectedList.add(multiSliceObjectInfos.get(i));
                }
                dvhPane.redraw(selectedList);
            }
        });
        typeLabel.setLabelFor(type);
        typePane.add(typeLabel);
        typePane.add(type);
        return typePane;
    }

    private JPanel createDvhPanel() {
        dvhPane = new DoseVolumeHistogramChart();
        return dvhPane.getChartPanel();
    }

    /**
     * Each structure is finished and the list dropped before the window is released; the null
     * check keeps a second dispose from finishing them again.
     */
    public void dispose () {
        if (multiSliceObjectInfos != null) {
            multiSliceObjectInfos.forEach(element -> element.finish());
            multiSliceObjectInfos = null;
        }
        super.dispose();
    }

    /**
     * Data enter here: the chart dataset is rebuilt with every structure and the table gets one
     * ticked row each. The glass pane is hidden only for a non-null list; passing null empties
     * chart and table and shows the progress pane again.
     */
    public void setRtStructData(List<MultiSliceObjectInfo> multiSliceObjectInfos) {
        this.multiSliceObjectInfos = multiSliceObjectInfos;
        dvhPane.setData(multiSliceObjectInfos);
        updateTableData(multiSliceObjectInfos);
        if (multiSliceObjectInfos == null)
            progressGlassPane.setVisible(true);
        else
            progressGlassPane.setVisible(false);
    }

}
