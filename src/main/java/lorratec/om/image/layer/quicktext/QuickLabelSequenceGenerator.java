package lorratec.om.image.layer.quicktext;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a generator of a sequence of texts. Implementing classes provide the text for each position.
 * 
 */
public abstract class QuickLabelSequenceGenerator {

	private int currentPosition;
	private String name;
	/**
	 * A factor of 1 is the default until a preset sets another value.
	 */
	private double fontSizeFactor = 1d;
	private Color fontColor;
	private int cursorTruncatedTextLength;

	/**
	 * Get a visible range selection
	 * 
	 * @param visibleRangeSelectionSize
	 *          the size of the range
	 * @return The visible range selection
	 */
	public List<QuickLabelSequencePopupMenuSelectionInformation> getVisibleRangeSelection(int visibleRangeSelectionSize) {

		// Walks the position back and then forward to collect texts, and restores the starting
		// position before returning. For example, with size 4 at position 5 the result covers
		// positions 3 to 7, with 5 selected. At position 0 there is nothing before it, so the
		// result covers positions 0 to 4.
		List<QuickLabelSequencePopupMenuSelectionInformation> elements = new ArrayList<QuickLabelSequencePopupMenuSelectionInformation>();

		// get before the current position to get a symmetrical visible range selection
		int initialPosition = this.getCurrentPosition();
		List<QuickLabelSequencePopupMenuSelectionInformation> beforeElements = new ArrayList<QuickLabelSequencePopupMenuSelectionInformation>();
		// decrementCurrentPosition does not clamp, so the position can reach -1 here; the >= 0
		// test ends the backward walk.
		this.decrementCurrentPosition();
		while (this.getCurrentPosition() >= 0 && (initialPosition - this.getCurrentPosition()) <= visibleRangeSelectionSize / 2) {
			beforeElements.add(0, new QuickLabelSequencePopupMenuSelectionInformation(this.getText(), this.getCurrentPosition(), false));
			this.decrementCurrentPosition();
		}
		// reset original position
		this.setCurrentPosition(initialPosition);

		// add the current position next, this is the default selected value
		elements.add(new QuickLabelSequencePopupMenuSelectionInformation(getText(), getCurrentPosition(), true));
		this.incrementCurrentPosition();
		
		// add after the current position 
		while (elements.size() <= visibleRangeSelectionSize - beforeElements.size()) {
			elements.add(new QuickLabelSequencePopupMenuSelectionInformation(getText(), this.getCurrentPosition(), false));
			this.incrementCurrentPosition();
		}

		// add before the current position
		elements.addAll(0, beforeElements);

		// reset original position
		this.setCurrentPosition(initialPosition);

		return elements;
	}

	/**
	 * Returns the text corresponding to the currentPosition.
	 * 
	 * @return the string.
	 */
	public abstract String getText();

	/**
	 * Returns a copy of this generator.
	 * 
	 * @return a copy of this generator.
	 */
	public abstract QuickLabelSequenceGenerator getCopy();

	/**
	 * Sets the current position.
	 * 
	 * @param position
	 *          position
	 */

	public void setCurrentPosition(int position) {
		// Negative positions are clamped to 0; increment and decrement bypass this clamp.
		if (position <= 0) {
			this.currentPosition = 0;
		} else {
			this.currentPosition = position;
		}
	}

	/**
	 * Reset the position, to be able to replay this generator.
	 */
	public void resetPosition() {
		setCurrentPosition(0);
	}

	/**
	 * Returns the current position.
	 * 
	 * @return the current position
	 */

	public int getCurrentPosition() {
		return this.currentPosition;
	}

	/**
	 * Increments current position.
	 */

	public void incrementCurrentPosition() {
		this.currentPosition++;
	}

	/**
	 * Decrements current position.
	 */

	public void decrementCurrentPosition() {
		this.currentPosition--;
	}

	/**
	 * Sets the current name.
	 * 
	 * @param name
	 *          the name
	 */

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the current name. Useful to identify the preset.
	 * 
	 * @return the current preset name
	 */

	public String getName() {
		return name;
	}

	/**
	 * Sets the fontFactor.
	 * 
	 * @param fontFactor
	 *          the font factor
	 */
	public void setFontSizeFactor(double fontFactor) {
		this.fontSizeFactor = fontFactor;
	}

	/**
	 * Returns the font size factor.
	 * 
	 * @return the font size factor
	 */
	public double getFontSizeFactor() {
		return fontSizeFactor;
	}

	/**
	 * Sets the fontColor.
	 * 
	 * @param fontColor
	 *          the font color
	 */
	public void setFontColor(Color fontColor) {
		this.fontColor = fontColor;
	}

	/**
	 * Returns the font color.
	 * 
	 * @return the font color
	 */
	public Color getFontColor() {
		return fontColor;
	}

	/**
	 * Sets the cursorTruncatedTextLength.
	 * 
	 * @param cursorTruncatedTextLength
	 *          the cursorTruncatedTextLength to set
	 */
	public void setCursorTruncatedTextLength(int cursorTruncatedTextLength) {
		this.cursorTruncatedTextLength = cursorTruncatedTextLength;
	}

	/**
	 * Returns the cursor truncated text length.
	 * 
	 * @return the cursor truncated text length
	 */
	public int getCursorTruncatedTextLength() {
		return cursorTruncatedTextLength;
	}
	
}
