/*
 * Backs a nine-column Swing table of processed filter log items, where each row is a
 * ProcessedFilterLogItemModel that pairs a log item with its TMAA display name. Rows live in the
 * processedItems list: getRowCount reads its size, and reset empties it and notifies listeners.
 * getValueAt checks both indices, takes the row's log item and returns one field per column,
 * turning counts into strings and calendars into the standard date-and-time text from
 * DateUtilities.
 */
package lorratec.entity.tmaac;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import lorratec.db.util_2;
import lorratec.entity.tmaa.log.ProcessedFilterLogItem;
import lorratec.entity.tmaa.log.ProcessedFilterLogItem4_00;
import lorratec.util.DateUtilities;
import lorratec.util.Language;

/**
 * Defines a table model which lists processed examination filters and
 * associates their context.
 */
public class ProcessedFilterTableModel extends AbstractTableModel {

	private static final long serialVersionUID = -3074278157779181507L;

	/**
	 * The order of these titles fixes the column indices used by the switch in getValueAt.
	 */
	private static final String[] COLUMN_NAMES = {
		Language.translate("Specific"), Language.translate("TMAA"), Language.translate("Filter name"),
		Language.translate("Recipients"), Language.translate("Rcvd/Tot"), Language.translate("Status"),
		Language.translate("Acquisition date"), Language.translate("Index"), Language.translate("Processing time") };

	/**
	 * Maintains the model "core": the list of processed log items with their
	 * TMAA association.
	 */
	List<ProcessedFilterLogItemModel> processedItems = new ArrayList<>();

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	public int getRowCount() {
		return processedItems.size();
	}

	public String getColumnName(final int columnIndex) {
		if ((columnIndex < 0) || (columnIndex >= getColumnCount())) {
			throw new IllegalArgumentException(
					"Illegal column index: " + columnIndex + " - Number of columns: " + getColumnCount());
		}
		return COLUMN_NAMES[columnIndex];
	}

	public Object getValueAt(final int rowIndex, final int columnIndex) {
		if ((rowIndex < 0) || (rowIndex >= getRowCount())) {
			throw new IllegalArgumentException("Illegal row index: " + rowIndex + " - Number of rows: " + getRowCount());
		}
		if ((columnIndex < 0) || (columnIndex >= getColumnCount())) {
			throw new IllegalArgumentException(
					"Illegal column index: " + columnIndex + " - Number of columns: " + getColumnCount());
		}
		final ProcessedFilterLogItemModel logItemModel = processedItems.get(rowIndex);
		final ProcessedFilterLogItem logItem = logItemModel.getProcessedFilterLogItem();
		switch (columnIndex) {
		case 0:
			return logItem.getDicomSpecific();
		case 1:
			return logItemModel.getTmaaDisplayName();
		case 2:
			return logItem.getFilterName();
		case 3:
			return "" + logItem.getNumberOfRecipients();
		case 4:
			// For example, 4 handled out of 12 total images gives "4/12".
			return logItem.getNumberOfHandledImages() + "/" + logItem.getTotalNumberOfImages();
		case 5:
			return logItem.getStatus();
		case 6:
			return DateUtilities.calendarToStandardDateAndTimeFormat(logItem.getAcquisitionDate());
		case 7:
			// Shows the row position, passed through util_2.zeroPrepend with width 3, as a String.
			return "" + util_2.zeroPrepend(rowIndex, 3);
		case 8:
			// Only the 4_00 log item type carries a processing date. Other item types, or a null
			// date, give an empty cell.
			if (logItem instanceof ProcessedFilterLogItem4_00) {
				final ProcessedFilterLogItem4_00 logItem4_00 = (ProcessedFilterLogItem4_00) logItem;
				if (logItem4_00.getProcessingDate() != null) {
					return DateUtilities.calendarToStandardDateAndTimeFormat(logItem4_00.getProcessingDate());
				}
			}
			return "";
		default:
			throw new IllegalArgumentException(
					"Illegal column index: " + columnIndex + " - Number of columns: " + getColumnCount());
		}
	}

	/**
	 * Clears the table model data.
	 */
	public void reset() {
		// The list is cleared before the event fires, so listeners that re-read the model see zero
		// rows.
		processedItems.clear();
		fireTableDataChanged();
	}
}
