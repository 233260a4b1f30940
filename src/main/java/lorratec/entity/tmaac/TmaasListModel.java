/*
 * Swing table model with one row per connection of the connections manager and four columns: a
 * refresh checkbox, a display name, a pending count and an in-treatment count. The constructor
 * registers the model as a listener on each connection's event producer. When a connection-manager
 * event arrives, the model finds the source's row by identity and fires a single-row update so the
 * table repaints that row. Rows are read from getConnections() on every call, so row indexes
 * follow that list's current order.
 */
package lorratec.entity.tmaac;

import javax.swing.table.AbstractTableModel;

import lorratec.awt.TableModelWithValue;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class TmaasListModel extends AbstractTableModel implements TableModelWithValue, IEventListener {
	private final TmaacConnectionsManager connectionsManager;

	/**
	 * Columns are matched by ordinal(), so the order of these constants is the column order of the
	 * table.
	 */
	private static enum TmaasListColumn {
		IS_REFRESHING, NAME, PENDING_COUNT, IN_TREATMENT_COUNT
	}

	public TmaasListModel(TmaacConnectionsManager connectionsManager) {
		this.connectionsManager = connectionsManager; 
		// Only connections already in the list at construction time are subscribed here.
		for (TmaacConnectionManager connection : connectionsManager.getConnections()) {
			connection.getEventProducer().addEventListener(this);			
		}
	}

	@Override
	public int getColumnCount() {
		return TmaasListColumn.values().length;
	}

	@Override
	public int getRowCount() {
		return connectionsManager.getConnections().size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		TmaacConnectionManager manager = getConnection(rowIndex);
		if (columnIndex == TmaasListColumn.IN_TREATMENT_COUNT.ordinal()) {
			// Counts are shown only for rows marked for refresh: "?" when refresh is off, "-" when
			// marked but not connected, otherwise the count.
			if (manager.mustBeRefreshed()) {
				return manager.isConnected() ? manager.getInTreatmentCount() : "-";			
			}
			else {
				return "?";
			}
		}
		else if (columnIndex == TmaasListColumn.PENDING_COUNT.ordinal()) {
			if (manager.mustBeRefreshed()) {
				return manager.isConnected() ? manager.getPendingCount() : "-";			
			}
			else {
				return "?";
			}
		}
		else if (columnIndex == TmaasListColumn.NAME.ordinal()) {
			return manager.getTmaaDisplayName();
		}
		else if (columnIndex == TmaasListColumn.IS_REFRESHING.ordinal()) {
			return manager.mustBeRefreshed();
		}
		else {
			return null;
		}
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only the checkbox column can be edited, which lets the user switch refreshing on or off
		// per connection.
		return columnIndex == TmaasListColumn.IS_REFRESHING.ordinal();
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (columnIndex == TmaasListColumn.IS_REFRESHING.ordinal()) {
			TmaacConnectionManager connection = getConnection(rowIndex);
			// The cast expects a Boolean, which matches the Boolean.class reported for this column
			// by getColumnClass.
			connection.setMustBeRefreshed((Boolean) aValue);
		}
		else {
			throw new IllegalArgumentException("Column not editable:" + columnIndex);
		}
	}

	@Override
	public Object getValueAtRow(int row) {
		// Returns the connection object itself rather than a cell value, so callers can act on the
		// selected row.
		return getConnection(row);
	}

	TmaacConnectionManager getConnection(int row) {
		return this.connectionsManager.getConnections().get(row);
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
	    if (columnIndex ==  TmaasListColumn.IN_TREATMENT_COUNT.ordinal() ||
	        columnIndex ==  TmaasListColumn.PENDING_COUNT.ordinal() ||
	        columnIndex ==  TmaasListColumn.NAME.ordinal()) {
	        return String.class;
	    } else if (columnIndex ==  TmaasListColumn.IS_REFRESHING.ordinal()) {
	        return Boolean.class;
	    } else {
	        return super.getColumnClass(columnIndex);
	    }
	}
	
	@Override
	public String getColumnName(int column) {
	    if (column ==  TmaasListColumn.IN_TREATMENT_COUNT.ordinal()) {
	    	return Language.translate("In treatment");
	    } else if (column ==  TmaasListColumn.PENDING_COUNT.ordinal()) {
    		return Language.translate("Need information");
	    } else if (column ==  TmaasListColumn.NAME.ordinal()) {
    		return Language.translate("Name");
	    } else if (column ==  TmaasListColumn.IS_REFRESHING.ordinal()) {
    		return Language.translate("Refresh") + "?";
	    } else {
	        return super.getColumnName(column);
	    }
	}
	
	@Override
	public void eventReceived(Event event) {
		if (event instanceof TmaacConnectionManager.TmaacConnectionManagerEvent) {
			// count follows the row index while scanning; matching uses == against the event
			// source, stops at the first hit, and ignores sources not in the list.
			int count = 0;
			for (TmaacConnectionManager manager : connectionsManager.getConnections()) {
				if (manager == event.getSource()) {
					this.fireTableRowsUpdated(count, count);
					return;
				}
				count++;
			}
		}
	}

}
