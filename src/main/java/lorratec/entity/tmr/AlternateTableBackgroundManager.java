package lorratec.entity.tmr;

import java.awt.Color;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import lorratec.awt.TableModelWithValue;

/**
 * Colours rows in bands: consecutive rows that compare equal share a colour, and the colour
 * switches whenever the value changes.
 */
public class AlternateTableBackgroundManager implements TableModelListener {

	private TableModelWithValue model;

	private Comparator comparison;

	private Color[] colorAtRow;

	private Color color2;

	private Color color1;

	/**
	 * This class allows to alternate the background color of a table
	 * 
	 *
	 */
	public AlternateTableBackgroundManager(TableModelWithValue model, Comparator comparison, Color color1, Color color2) {
		this.model = model;
		this.comparison = comparison;
		this.color1 = color1;
		this.color2 = color2;
		// Sizes the colour cache before registering, so getBackgroundColor works straight away.
		tableChanged(null);
		model.addTableModelListener(this);
	}

	public void tableChanged(TableModelEvent e) {
		// Any model change discards all cached colours, since inserting a row shifts every band
		// after it.
		colorAtRow= new Color[model.getRowCount()];
	}
	public Color getBackgroundColor(int row) {
		// Row 0 and out-of-range rows always get color1, which anchors the alternation.
		if (row < 1 || row >= colorAtRow.length) {
			return color1;
		}
		if (colorAtRow[row] != null) {
			return colorAtRow[row];
		}
		int start = row;
		while (start > 1 && colorAtRow[start - 1] == null) {
			start--;
		}
		for (int i = start; i < row; i++) {
			getBackgroundColor(i);
		}
		Object thisObject = model.getValueAtRow(row);
		Object previousObject = model.getValueAtRow(row - 1);
		// Recursive and memoised: e.g. values A,A,B give color1,color1,color2. An uncached long
		// run is filled forward first, so the recursion stays one level deep.
		Color previousColor = getBackgroundColor(row - 1);
		if (comparison.compare(thisObject, previousObject) == 0) {
			colorAtRow[row] = previousColor;
		} else {
			if (previousColor == color1) {
				colorAtRow[row] = color2;
			} else {
				colorAtRow[row] = color1;
			}
		}
		return colorAtRow[row];
	}
}
