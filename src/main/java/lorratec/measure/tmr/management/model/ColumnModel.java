package lorratec.measure.tmr.management.model;

/**
 * Description of one column of the measure management table: its position, its fixed width
 * (negative for a free width), its header label, whether its cells can be edited and whether it
 * is hidden.
 */
public class ColumnModel {

	/**
	 * All fields are final; another layout needs new column instances.
	 */
	private final int index;
	private final int width;
	private final String label;
	private final boolean editable;
	private final boolean hidden;

	/**
	 * A column that is neither editable nor hidden.
	 */
	public ColumnModel(int index, int width, String label) {
		this(index, width, label, false, false);
	}

	/**
	 * Neither the index nor the width is checked. A width of 0 is not negative, so it counts as a
	 * fixed width of zero pixels.
	 */
	public ColumnModel(int index, int width, String label, boolean editable, boolean hidden) {
		this.index = index;
		this.width = width;
		this.label = label;
		this.editable = editable;
		this.hidden = hidden;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * @return the width in pixels, negative when the column takes the remaining width
	 */
	public int getWith() {
		return width;
	}

	public String getLabel() {
		return label;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isHidden() {
		return hidden;
	}
}
