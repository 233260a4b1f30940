package lorratec.entity.tms.dailyactions;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.util.List;

import javax.swing.SwingUtilities;

import lorratec.awt.IDecoratingTableModel;
import lorratec.awt.TableSorter;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.TableColumnDescriptionList;
import lorratec.generic.LorratecToolTipTable;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.PropertiesTableModel;

/**
 * Lorratec Instance - DocMMToolTipTable.
 * 
 * A table which provides tool tips with details in a tooltip.
 */
public class DocMMToolTipTable extends LorratecToolTipTable {

	 	/** The table model. */
 	private PropertiesTableModel tableModel;
 	
 	/** The current mouse listener. */
 	private MouseListener currentHeaderListener = null;

     /**
      * Constructor which initialises the column widths and adds listeners.
      *
      * @param parentFrame the parent frame.
      * @param tableModel the table model
      * @param configVar the parameter which defines the displayed columns.
      */
     public DocMMToolTipTable(final Frame parentFrame,
                PropertiesTableModel tableModel, final String configVar) {
            this.tableModel = tableModel;
            
            TableSorter sortTableModel = new TableSorter(tableModel);
            setModel(sortTableModel);
            
            // Any earlier header listener is removed first, so the header never holds two sort
            // listeners.
            if (currentHeaderListener != null) {
                getTableHeader().removeMouseListener(currentHeaderListener);
            }
            currentHeaderListener = sortTableModel.addMouseListenerToHeaderInTable (this);
            
        // Column resizing is deferred to the event thread, after construction, once the column
        // model reflects the new sorter model.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                /* Resize the displayed columns. */
                resizeDisplayedColumns(configVar);
                doLayout();
            }
        });
    }

    /**
     * Resize the displayed columns.
     *
     * @param configVar the parameter which defines the displayed columns
     */
    public void resizeDisplayedColumns(String configVar) {
        List<String> displayedColumnList = thisLorratecApplication.getListProperty(configVar, ",");
        List<TableColumnDescriptionList.TableColumnDescription> columnList = tableModel.getDescriptionList().getColumnDescriptions();
        for (TableColumnDescriptionList.TableColumnDescription column : columnList) {
            if (displayedColumnList.contains(column.getValueTag())) {
                // A column's position is its index in the configured list, so the list order must
                // match the displayed column order; tags not in the list are skipped.
                getColumnModel().getColumn(displayedColumnList.indexOf(column.getValueTag())).setPreferredWidth(column.getWidth());
            }
        }
    }

    /**
     * Gets the tool tip text.  This contains information about the Document
     * in the tool tip.
     *
     * @param event the event which triggered the action.
     * @return the tool tip text
     */
    @Override
	public String getToolTipText(MouseEvent event) {
        int row = rowAtPoint(event.getPoint());
        // The view row is turned into the row of tableModel through the sorter (and the filter
        // or column chooser wrapped around it).
        if (row >= 0) {
            row = ((IDecoratingTableModel) getModel()).getDecoratedTableModelIndex(row);
        }

        // Tooltip details appear only for BrowserElement rows; other rows and positions outside a
        // row (-1) use the default tooltip.
        if ( (row >= 0) && (tableModel.getValueAt(row) instanceof BrowserElement)) {
            return getDocumentTooltip(((BrowserElement)tableModel.getValueAt(row)).getDoc());
        }
        else {
            return super.getToolTipText(event);
        }
    }

    /**
     * Takes a document and returns the tooltip text.
     *
     * 
     * @param document the document
     * @return the tooltip text
     */
    private String getDocumentTooltip(DocMM document) {
        basicElHeader firstElement = document.getFirstElement();

        DateFormat dateFormatter = DateFormat.getDateTimeInstance();

        String formattedLastModifDate = dateFormatter.format(document.getLastModifDate().getTime());

        // Stays null when there are no recipients, so the tooltip then shows "null".
        String recipients = null;

        for (String s: document.getAllRecipients()) {
            String rec = s.toString();

            if (recipients == null) {
                recipients = rec;
            }
            else {
                recipients += ", " + rec;
            }
        }

        String tooltip = "<html><b>Id = </b>" + firstElement.getId() + "<br>" +
            "<b>Name = </b>" + firstElement.getName() + "<br>" +
            "<b>Description = </b>" + firstElement.getDescription() + "<br>" +
            "<b>Size = </b>" + firstElement.getFinalBlobSize() + "<br>" +
            "<b>URL = </b>" + firstElement.getUrl() + "<br>" +
            "<b>Backup URL = </b>" + firstElement.getBackupURL() + "<br>" +
            "<b>Container TMS = </b>" + firstElement.getContainerTms() + "<br>" +
            "<b>Recipients = </b>" + recipients + "<br>" +
            "<b>Last modification date = </b>" + formattedLastModifDate +
            "<br>";

        // ElMM and El2D elements add extra lines; El2D also gets the modality.
        if (firstElement instanceof ElMM) {
            ElMM elMMFirstElement = (ElMM)firstElement;

            String formattedCreationDate = dateFormatter.format(elMMFirstElement.getCreationDate().getTime());

            String formattedAcquisitionDate = dateFormatter.format(elMMFirstElement.getAcquisitionDate().getTime());

            tooltip +=
                "<b>Creation date = </b>" + formattedCreationDate + "<br>" +
                "<b>Acquisition date = </b>" + formattedAcquisitionDate + "<br>" +
                "<b>Compression = </b>" + elMMFirstElement.getCompressionTypeDescription() +
                " " + elMMFirstElement.getCompressionVersionDescription() + "<br>";

            if (elMMFirstElement instanceof El2D) {
                El2D el2DFirstElement = (El2D)elMMFirstElement;

                tooltip +=
                    "<b>Modality = </b>" + el2DFirstElement.getModality() + "<br>";
            }
        }

        return tooltip;
    }
}
