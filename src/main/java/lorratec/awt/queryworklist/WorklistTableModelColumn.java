/*
 * Holds one worklist column's display name, whether it is shown by default, and the provider that
 * computes its cell value. WorklistTableModel reads only these three fields, not the inherited
 * TableColumn state.
 */
package lorratec.awt.queryworklist;

import javax.swing.table.TableColumn;

@SuppressWarnings("serial")
class WorklistTableModelColumn extends TableColumn {

	private final String columnName;
	private final WorklistTableModelColumnValueProvider valueComputation;
	private final boolean isDefault;

	public WorklistTableModelColumn(String columnName, boolean isDefault, WorklistTableModelColumnValueProvider valueComputation) {
		this.columnName = columnName;
		this.valueComputation = valueComputation;
		this.isDefault = isDefault;
	}

	public String getColumnName() {
		return this.columnName;
	}

	public boolean isDefault() {
		return this.isDefault;
	}

	public WorklistTableModelColumnValueProvider getValueComputation() {
		return this.valueComputation;
	}

}
