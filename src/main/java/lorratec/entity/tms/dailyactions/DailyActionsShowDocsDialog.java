/*
 * Shows a list of DocMM documents in a dialog as a filterable table, wrapping each one with its
 * first element in a BrowserElement and feeding them to a PropertiesTableModel. The constructor
 * caps the list for display and builds the table and its column chooser, which share one property
 * key for chosen columns and saved widths. initDialog then lays out a count label, the scrolled
 * table and a quick search panel.
 */
package lorratec.entity.tms.dailyactions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import lorratec.awt.AbstractDialog;
import lorratec.awt.TableFilteredSearchPanel;
import lorratec.awt.columnchooser.ColumnChooser;
import lorratec.db.DocMM;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.DocMMTableColumnCompleteList;
import lorratec.net.PropertiesTableModel;
import lorratec.util.properties.IProperties;

class DailyActionsShowDocsDialog extends AbstractDialog {

    /**
     * Key shared by the table and the column chooser for their settings, and used again when saved
     * widths are reapplied.
     */
    private static final String PROPERTY = "docMMInfoColumns";

    private DocMMToolTipTable dailyActionTable;
    private ColumnChooser dailyActionColumnChooser;
    private boolean listTruncated;
    private String labelText;
    private static final int MAX_ITEM_IN_LIST_FOR_DISPLAY = 1000;

    DailyActionsShowDocsDialog(Frame parentFrame, String title, List<DocMM> docs) {
        super(parentFrame, title);

        ArrayList<IProperties> docList = new ArrayList<IProperties>();
        // A null list is treated as empty, giving the label '0 elements in the list'.
        if (docs == null) {
            docs = new ArrayList<DocMM>();
        }
        for (Object object : docs) {
            DocMM docMM = (DocMM) object;
            docList.add(new BrowserElement(docMM, docMM.getFirstElement()));
            // The check follows the add, so the loop stops once the list exceeds the limit: with
            // 1500 documents it keeps 1001 rows, and labelText reports the full count of 1500.
            if (docList.size() > MAX_ITEM_IN_LIST_FOR_DISPLAY) {
                listTruncated = true;
                labelText = "The list (" + docs.size() + " elements) has been truncated (" + MAX_ITEM_IN_LIST_FOR_DISPLAY + " elements) for the display.";
                break;
            }
        }
        if (!listTruncated) {
            labelText = docList.size() + " elements in the list";
        }

        final DocMMTableColumnCompleteList columnCompleteList = new DocMMTableColumnCompleteList();
        PropertiesTableModel tableModel = new PropertiesTableModel(docList, columnCompleteList);

        dailyActionTable = new DocMMToolTipTable(parentFrame, tableModel, PROPERTY);

        // Default columns of the column chooser
        List<String> defaultColumns = new ArrayList<String>();
        defaultColumns.add("study.patient.id");
        defaultColumns.add("study.patient.name");
        defaultColumns.add("study.name");

        dailyActionColumnChooser = new ColumnChooser(parentFrame, dailyActionTable, PROPERTY, null, defaultColumns);

        dailyActionTable.getTableHeader().addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                // Only a right click on the header opens the column chooser menu.
                if (SwingUtilities.isRightMouseButton(e)) {
                    JPopupMenu popupMenu = new JPopupMenu();
                    popupMenu.add(new JMenuItem(dailyActionColumnChooser.processColumnChooserAction()));
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        // On recharge la taille des colonnes suivant ce qui a ete enregistre
        dailyActionTable.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // Every model change reapplies the widths stored under PROPERTY, so columns keep
                // their saved sizes when the data or the set of columns changes.
                dailyActionTable.resizeDisplayedColumns(PROPERTY);
            }
        });
    }

    protected void initDialog() {
        JPanel panel = getMainPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setLayout(new BorderLayout());

        // Uses labelText and listTruncated set by the constructor; red text marks a truncated
        // list.
        JLabel labelListTruncated = new JLabel(labelText);
        if (listTruncated) {
            labelListTruncated.setForeground(Color.RED);
        }
        panel.add(labelListTruncated, BorderLayout.NORTH);

        dailyActionTable.setPreferredScrollableViewportSize(new Dimension(800, 400));

        JScrollPane scrollPane = new JScrollPane(dailyActionTable);
        panel.add(scrollPane, BorderLayout.CENTER);

        // The quick search stays open, takes the focus and filters the table without selecting the
        // result by itself.
        TableFilteredSearchPanel quickSearch = new TableFilteredSearchPanel(true);
        quickSearch.setClosable( false );
        quickSearch.setAutoSelectResult( false );
        quickSearch.setAutoFocus( true );
        quickSearch.addTable(dailyActionTable);
        quickSearch.setVisible(true);
        panel.add(quickSearch, BorderLayout.SOUTH);

        pack();
    }


}
