package lorratec.measure.tmr.model;

import java.awt.Color;

/**
 * Colour of a stored measure, kept in the measure models as the text "r,g,b" (for example
 * "255,0,0" for red); this class turns that text, or the text of Color.toString(), back into a Color.
 */
public class ColorRGB {

	private final Color color;

	/**
	 * @param rgb the components red, green and blue from 0 to 255, separated by commas, or as
	 *            Color.toString() gives them ("java.awt.Color[r=255,g=0,b=0]")
	 * @throws IllegalArgumentException when the text is of neither form
	 */
	public ColorRGB(String rgb) {
		if (rgb == null) {
			throw new IllegalArgumentException("No colour given");
		}
		String[] components = rgb.trim().replaceFirst("^[\\w.$]+\\[r=(\\d+),g=(\\d+),b=(\\d+)\\]$", "$1,$2,$3").split("\\s*,\\s*");
		if (components.length != 3) {
			throw new IllegalArgumentException("Colour \"" + rgb + "\" is not of the form r,g,b");
		}
		try {
			color = new Color(Integer.parseInt(components[0]), Integer.parseInt(components[1]), Integer.parseInt(components[2]));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Colour \"" + rgb + "\" is not of the form r,g,b", e);
		}
	}

	public Color getColor() {
		return color;
	}

	@Override
	public String toString() {
		return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
	}
}
