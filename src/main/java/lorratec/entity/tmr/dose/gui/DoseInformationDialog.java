/*
 * Non-modal dialog that shows a DoseInformationModel. With an empty model it shows only a "no dose
 * data" message and no export button. Otherwise it shows a warning box above one tab per
 * initialized category, each tab holding a table whose columns are sized to their content.
 * Recorded-item events are fired through one shared, lazily created producer, for the viewer type
 * and then for each tab or for the empty case. The export button hands the whole dialog to
 * ExportToXLSListener.
 */
package lorratec.entity.tmr.dose.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.db.dose.ExportToXLSListener;
import lorratec.entity.tmr.dose.model.DoseInformationModel;
import lorratec.recorder.event.RecordedItemEvent;
import lorratec.util.Language;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.IEventProducer;

public class DoseInformationDialog extends AbstractOkCancelDialog
{
    private DoseInformationModel model;
    private JButton exportButton;
    /**
     * Serves both as the dialog size and as the width threshold DosePanel uses to decide whether
     * columns may stretch.
     */
    private static final Dimension PREFERRED_DIMENSION = new Dimension(1000, 500);
    /**
     * Static, so it is built and translated once, when the class is loaded.
     */
    public static final String WARNING_MESSAGE = Language.translate("The following information may only be partial") + ":"
            + Language.translate(" studies acquired prior to Lorratec PACS v4.20 are ignored and some modalities may be unable to send complete dose information to the PACS")
            + "." + Language.translate(" Therefore patients may have received more doses than indicated") + ". (" + Language
            .translate("Note") + ":" + Language.translate(" except for MPPS, topogram images are ignored") + ").";

    /**
     * Static and shared by every dialog; created on first use in getEventProducer.
     */
    private static IEventProducer eventProducer;

    /**
     * The export listener is attached here, but the button is only added to the panel in
     * addButtonsBetweenOKCancel when the model has data.
     */
    public DoseInformationDialog(Frame owner, DoseInformationModel model)
    {
        super(owner, Language.translate("Dose information"), null);
        setPreferredSize(PREFERRED_DIMENSION);
        setModal(false);
        setModel(model);
        setExportButton(new JButton(Language.translate("Export to Excel")));
        getExportButton().addActionListener(new ExportToXLSListener(this));
        setCancelButtonName(Language.translate("Close"));
    }

    @Override
    protected void initDialog()
    {
        super.initDialog();
        getEventProducer().fireEvent(new RecordedItemEvent("Viewer Type", "Dose"));
        // The empty branch fires a "None dose" event and builds no tabs or warning.
        if (getModel().isEmpty())
        {
            JPanel emptyMessagePanel = new JPanel(new BorderLayout());
            JLabel emptyMessageLabel = new JLabel(Language.translate("Sorry") + "," + Language
                    .translate(" there is no dose data available for the selected item(s)") + ".", SwingConstants.CENTER);
            emptyMessagePanel.add(emptyMessageLabel, BorderLayout.CENTER);
            add(emptyMessagePanel);
            getEventProducer().fireEvent(new RecordedItemEvent("Dose","None dose"));
        }
        else
        {
            JPanel generalPanel = new JPanel(new BorderLayout());

            JPanel warningPanel = new JPanel();
            warningPanel.setPreferredSize(new Dimension(950, 90));
            JTextPane warningEditorPane = new JTextPane();
            warningEditorPane.setPreferredSize(new Dimension(940, 55));
            warningEditorPane.setBackground(generalPanel.getBackground());
            warningEditorPane.setText(WARNING_MESSAGE);
            warningPanel.setBorder(new TitledBorder(Language.translate("Warning")));
            warningEditorPane.setEditable(false);
            warningPanel.add(warningEditorPane);

            JTabbedPane categoryTabs = new JTabbedPane();

            // Index i runs from 0 to the count minus 1 and picks the matching name and table
            // model, so the tabs appear in the model's category order.
            for (int i = 0; i < getModel().getNumberOfInitializedCategories(); i++)
            {
                String tabName = getModel().getInitializedCategoryName(i);

                TableModel tableModel = getModel().getInitializedTableModel(i);

                categoryTabs.add(tabName, new DosePanel(tableModel));
                getEventProducer().fireEvent(new RecordedItemEvent("Dose",tabName));
            }

            generalPanel.add(warningPanel, BorderLayout.NORTH);
            generalPanel.add(categoryTabs, BorderLayout.CENTER);

            add(generalPanel);
        }
    }

    @Override
    protected void addButtonsBetweenOKCancel(JPanel buttonsPanel)
    {
        // Must agree with initDialog's empty check, so that no export is offered when there is no
        // table to export.
        if (!getModel().isEmpty())
        {
            buttonsPanel.add(getExportButton());
        }
    }

    @Override
    protected boolean validateInput() throws Exception
    {
        // The dialog has no input to check, so it always returns true.
        return true;
    }

    private void setModel(DoseInformationModel model)
    {
        this.model = model;
    }

    public DoseInformationModel getModel()
    {
        return model;
    }

    private void setExportButton(JButton exportButton)
    {
        this.exportButton = exportButton;
    }

    private JButton getExportButton()
    {
        return exportButton;
    }

    /**
     * Wraps one category table in a scroll pane and sets its column widths from the content.
     */
    protected static class DosePanel extends JPanel
    {
        protected DosePanel(TableModel tableModel)
        {
            JTable table = new JTable(tableModel);

            // Auto-resize is turned off first so the widths set by packColumns hold; if their sum
            // is below 1000, all columns stretch to fill the width. Example: three columns packed
            // to 124, 204 and 154 give 482, so the table stretches; a sum of 1200 keeps the fixed
            // widths and a horizontal scroll bar.
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            int totalWidth = packColumns(table);
            if (totalWidth < PREFERRED_DIMENSION.getWidth())
            {
                table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
            }

            JScrollPane pane = new JScrollPane(table);
            pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            setLayout(new BorderLayout());
            add(pane, BorderLayout.CENTER);
        }

        /**
         * For each column the width is the largest preferred width among the header and every
         * cell, as drawn by their renderers, plus 4; the sum over all columns is returned.
         */
        public int packColumns(JTable table)
        {
            final int ESPACE_BETWEEN_COLUMNS = 4;
            TableModel model = table.getModel();

            int totalWidth = 0;
            // Get width of column header
            for (int columnIndex = 0; columnIndex < model.getColumnCount(); columnIndex++)
            {
                TableColumn column = ((DefaultTableColumnModel) table.getColumnModel()).getColumn(columnIndex);
                TableCellRenderer renderer = column.getHeaderRenderer();
                // A column with no renderer of its own uses the table header's default renderer.
                if (renderer == null)
                    renderer = table.getTableHeader().getDefaultRenderer();
                // The header is measured with row 0 and column 0 as placeholders; only the
                // preferred width is used.
                Component component = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, 0, 0);
                int width = component.getPreferredSize().width;
                // Get maximum width of column data
                for (int r = 0; r < table.getRowCount(); r++)
                {
                    // Uses the renderer the table would really use for that cell, so the measured
                    // widths match what is drawn.
                    renderer = table.getCellRenderer(r, columnIndex);
                    component = renderer.getTableCellRendererComponent(table, table.getValueAt(r, columnIndex), false, false, r, columnIndex);
                    width = Math.max(width, component.getPreferredSize().width);
                }
                // Add margin
                width += ESPACE_BETWEEN_COLUMNS;
                // Set the width
                column.setPreferredWidth(width);

                totalWidth += width;

            }
            return totalWidth;
        }
    }

    /**
     * Builds the producer on the first call and returns the same instance afterwards.
     */
    public static IEventProducer getEventProducer()
    {
        if (eventProducer == null)
        {
            eventProducer = new DefaultEventProducer();
        }
        return eventProducer;
    }
}
