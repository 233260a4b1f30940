/*
 * Details table model for series that also keeps the ID of the element being shown; clear() resets
 * that ID to null along with the data.
 */
package lorratec.entity.tmr;

import java.util.Vector;

public class TableModelSeriesDetails extends AbstractTableModelDetails {

	private String currentElId = null;

	TableModelSeriesDetails() {
		super();
	}

	public void fillData(Vector data) {
		super.fillData(data, null);
	}

	@Override
	public void clear() {
		super.clear();
		currentElId = null;
	}

	public void setCurrentElId(String elId) {
		this.currentElId = elId;
	}

	public String getCurrentElId() {
		return currentElId;
	}
}
