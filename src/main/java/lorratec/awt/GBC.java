package lorratec.awt;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints with chainable setters, so that a cell is described in one expression:
 * <code>new GBC(0, 1).setSpan(2, 1).setWeight(1, 0).setFill(GBC.HORIZONTAL)</code>.
 */
public class GBC extends GridBagConstraints
{

	/**
	 * Constraints of the cell at the given grid position.
	 *
	 * @param gridx the column
	 * @param gridy the row
	 */
	public GBC(int gridx, int gridy)
	{
		// All other fields keep the GridBagConstraints defaults: a span of 1 × 1, weights 0, no
		// fill, centred, no insets.
		this.gridx = gridx;
		this.gridy = gridy;
	}

	/**
	 * Moves the constraints to another cell.
	 *
	 * @param gridx the column
	 * @param gridy the row
	 * @return this object for further modification
	 */
	public GBC setGrid(int gridx, int gridy)
	{
		this.gridx = gridx;
		this.gridy = gridy;
		// Each setter changes this object and returns it. GridBagLayout keeps its own copy when a
		// component is added, so one GBC can be moved and reused for the next cell.
		return this;
	}

	/**
	 * Sets the number of columns and rows the cell spans.
	 *
	 * @param gridwidth the column span
	 * @param gridheight the row span
	 * @return this object for further modification
	 */
	public GBC setSpan(int gridwidth, int gridheight)
	{
		// GridBagConstraints.REMAINDER spans to the end of the row or column.
		this.gridwidth = gridwidth;
		this.gridheight = gridheight;
		return this;
	}

	/**
	 * Sets the anchor.
	 *
	 * @param anchor the anchor value
	 * @return this object for further modification
	 */
	public GBC setAnchor(int anchor)
	{
		this.anchor = anchor;
		return this;
	}

	/**
	 * Sets the fill direction.
	 *
	 * @param fill the fill direction
	 * @return this object for further modification
	 */
	public GBC setFill(int fill)
	{
		this.fill = fill;
		return this;
	}

	/**
	 * Sets the cell weights.
	 *
	 * @param weightx the cell weight in x-direction
	 * @param weighty the cell weight in y-direction
	 * @return this object for further modification
	 */
	public GBC setWeight(double weightx, double weighty)
	{
		// With weight 0 a cell takes no extra space when the container grows.
		this.weightx = weightx;
		this.weighty = weighty;
		return this;
	}

	/**
	 * Sets the same inset on all sides of the cell.
	 *
	 * @param distance the spacing to use in all directions
	 * @return this object for further modification
	 */
	public GBC setInsets(int distance)
	{
		// A new Insets is made, so no Insets object is shared with other constraints.
		this.insets = new Insets(distance, distance, distance, distance);
		return this;
	}

	/**
	 * Sets the insets of the cell.
	 *
	 * @param top the spacing to use on top
	 * @param left the spacing to use to the left
	 * @param bottom the spacing to use on the bottom
	 * @param right the spacing to use to the right
	 * @return this object for further modification
	 */
	public GBC setInsets(int top, int left, int bottom, int right)
	{
		this.insets = new Insets(top, left, bottom, right);
		return this;
	}

	/**
	 * Sets the internal padding.
	 *
	 * @param ipadx the internal padding in x-direction
	 * @param ipady the internal padding in y-direction
	 * @return this object for further modification
	 */
	public GBC setIpad(int ipadx, int ipady)
	{
		this.ipadx = ipadx;
		this.ipady = ipady;
		return this;
	}
}
