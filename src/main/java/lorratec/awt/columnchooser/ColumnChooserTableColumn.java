/*
 * Wraps an existing table column, reading its identifier and header from it, and adds an optional
 * id plus a displayed flag that starts false.
 */
package lorratec.awt.columnchooser;

import javax.swing.table.TableColumn;

public class ColumnChooserTableColumn extends TableColumn {

	private TableColumn basicColumn;
	/**
	 * Stays null when the model offers no column ids; callers then use the header name instead.
	 */
	private String id;
	private boolean displayed;

	public ColumnChooserTableColumn(final TableColumn column, final String id) {
		this.basicColumn = column;
		this.id = id;
		displayed = false;
	}

	@Override
	public Object getIdentifier() {
		Object identifier = basicColumn.getIdentifier();
		// Without an identifier the header text stands in, so a column headed Status gives the
		// identifier Status.
		if (identifier == null) {
			return basicColumn.getHeaderValue().toString();
		}
		return identifier;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return basicColumn.getHeaderValue().toString();
	}

	@Override
	public String getHeaderValue() {
		return basicColumn.getHeaderValue().toString();
	}

	/**
	 * @return the displayed
	 */
	public boolean isDisplayed() {
		return displayed;
	}

	/**
	 * @param displayed the displayed to set
	 */
	public void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}

}
