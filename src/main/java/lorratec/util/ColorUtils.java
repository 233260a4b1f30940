package lorratec.util;

import java.awt.Color;

/**
 * Helpers on colors.
 */
public class ColorUtils {

	/**
	 * Kept index for index with COLOR_NAMES: NAMED_COLORS[i] is named COLOR_NAMES[i].
	 */
	private static final Color[] NAMED_COLORS = { Color.BLACK, Color.BLUE, Color.CYAN, Color.DARK_GRAY, Color.GRAY, Color.GREEN, Color.LIGHT_GRAY,
			Color.MAGENTA, Color.ORANGE, Color.PINK, Color.RED, Color.WHITE, Color.YELLOW };

	private static final String[] COLOR_NAMES = { "black", "blue", "cyan", "darkGray", "gray", "green", "lightGray", "magenta", "orange", "pink", "red",
			"white", "yellow" };

	private ColorUtils() {
	}

	/**
	 * @return the name of a standard color ("red", "lightGray"...), else its hexadecimal code
	 *         "#rrggbb"; "null" for null
	 */
	public static String getColorNameFromColor(Color color) {
		if (color == null) {
			return "null";
		}
		for (int i = 0; i < NAMED_COLORS.length; i++) {
			// getRGB includes alpha, so a translucent red matches no name and gets a hex code,
			// which drops the alpha.
			if (NAMED_COLORS[i].getRGB() == color.getRGB()) {
				return COLOR_NAMES[i];
			}
		}
		// Two lower-case hex digits per channel: (255, 0, 16) gives "#ff0010".
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}
}
