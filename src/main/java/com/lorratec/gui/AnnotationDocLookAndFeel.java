/*
 * Holds the fixed sizes, colors, fonts, insets and icon paths used to lay out and paint the
 * annotation document viewer. Colors that depend on the theme live in five unmodifiable maps. Each
 * map is keyed by a theme id string and built once in a static initializer, so a caller reads a
 * color with the id of the active look and feel. Plain constants cover values that are the same
 * for every theme. All five maps hold the same six keys. In every map, NIGHT_BLUE_HIGH_RES and
 * DARK_HIGH_RES give the same colors as NIGHT_BLUE and DARK.
 */
package com.lorratec.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is a static constant, so the class is used only through its fields and never needs
 * an instance.
 */
public class AnnotationDocLookAndFeel {

	// ----------------------------------------------------------
	// viewer
	public static final Dimension VIEWER_PREFERRED_DIMENSION = new Dimension(780, 970);
	/**
	 * Default frame position x=100, y=0. AnnotationDocView applies it before restoring saved
	 * bounds, which can replace it.
	 */
	public static final int VIEWER_DEFAULT_BOUNDS_X = 100;
	public static final int VIEWER_DEFAULT_BOUNDS_Y = 0;

	/**
	 * Keys shared by every color map below. Looking up an id outside these six returns null from
	 * the map.
	 */
	private static final String THEME_ID_CLASSIC = "classic";
	private static final String THEME_ID_GRAY_CLOUDS = "plasticxp";
	private static final String THEME_ID_NIGHT_BLUE = "plasticxpdark";
	private static final String THEME_ID_DARK = "darkknight";
	private static final String THEME_ID_NIGHT_BLUE_HIGH_RES = "plasticxpbw";
	private static final String THEME_ID_DARK_HIGH_RES = "darkknightbw";

	/**
	 * Background of the viewer frame and its content pane for each theme. It is read with the
	 * default look and feel's id when the viewer is built.
	 */
	public static final Map<String, Color> VIEWER_BACKGROUND_COLOR;
	static {
		Map<String, Color> viewerBackgroundColor = new HashMap<String, Color>();
		viewerBackgroundColor.put(THEME_ID_CLASSIC, new Color(204, 204, 204));
		viewerBackgroundColor.put(THEME_ID_GRAY_CLOUDS, new Color(225, 225, 225));
		viewerBackgroundColor.put(THEME_ID_NIGHT_BLUE, new Color(152, 177, 190));
		viewerBackgroundColor.put(THEME_ID_DARK, new Color(24, 24, 24));
		viewerBackgroundColor.put(THEME_ID_NIGHT_BLUE_HIGH_RES, new Color(152, 177, 190));
		viewerBackgroundColor.put(THEME_ID_DARK_HIGH_RES, new Color(24, 24, 24));
		// The unmodifiable view makes any later put or remove throw UnsupportedOperationException.
		// The local HashMap is not kept anywhere else, so the map is fixed once the class is
		// loaded.
		VIEWER_BACKGROUND_COLOR = Collections.unmodifiableMap(viewerBackgroundColor);
	}

	/**
	 * Same 10-pixel inset on all four sides. It is used as an empty border around both the card
	 * panel and the footer.
	 */
	public static final Insets MAIN_VIEW_PART_EMPTY_BORDER_INSETS = new Insets(10, 10, 10, 10);

	/**
	 * The width 760 equals the 780-pixel viewer width minus the 10-pixel left and right insets
	 * above.
	 */
	public static final Dimension HEADING1_PREFERRED_DIMENSION = new Dimension(760, 35);
	/**
	 * Background of level-1 headings for each theme.
	 */
	public static final Map<String, Color> HEADING1_BACKGROUND_COLOR;
	static {
		Map<String, Color> heading1BackgroundColor = new HashMap<String, Color>();
		heading1BackgroundColor.put(THEME_ID_CLASSIC, new Color(153, 153, 204));
		heading1BackgroundColor.put(THEME_ID_GRAY_CLOUDS, new Color(90, 90, 90));
		heading1BackgroundColor.put(THEME_ID_NIGHT_BLUE, new Color(97, 127, 149));
		heading1BackgroundColor.put(THEME_ID_DARK, new Color(54, 54, 54));
		heading1BackgroundColor.put(THEME_ID_NIGHT_BLUE_HIGH_RES, new Color(97, 127, 149));
		heading1BackgroundColor.put(THEME_ID_DARK_HIGH_RES, new Color(54, 54, 54));
		HEADING1_BACKGROUND_COLOR = Collections.unmodifiableMap(heading1BackgroundColor);
	}

	/**
	 * Heading 1 text color for each theme, paired with HEADING1_BACKGROUND_COLOR under the same
	 * id. For example, the dark ids give text 180,180,180 on a 54,54,54 background.
	 */
	public static final Map<String, Color> HEADING1_COLOR;
	static {
		Map<String, Color> heading1Color = new HashMap<String, Color>();
		heading1Color.put(THEME_ID_CLASSIC, new Color(0, 0, 0));
		heading1Color.put(THEME_ID_GRAY_CLOUDS, new Color(255, 255, 255));
		heading1Color.put(THEME_ID_NIGHT_BLUE, new Color(236, 239, 242));
		heading1Color.put(THEME_ID_DARK, new Color(180, 180, 180));
		heading1Color.put(THEME_ID_NIGHT_BLUE_HIGH_RES, new Color(236, 239, 242));
		heading1Color.put(THEME_ID_DARK_HIGH_RES, new Color(180, 180, 180));
		HEADING1_COLOR = Collections.unmodifiableMap(heading1Color);
	}

	/**
	 * Declared as a float so it can go straight to Font.deriveFont(float). The style is a
	 * java.awt.Font style constant.
	 */
	public static final float HEADING1_FONT_SIZE = 18;
	public static final int HEADING1_FONT_STYLE = Font.BOLD;

	public static final Dimension HEADING2_PREFERRED_DIMENSION = new Dimension(760, 35);
	/**
	 * Unlike the heading fill and text colors, this border color is the same for every theme.
	 */
	public static final Color HEADING2_BORDER_COLOR = new Color(24, 24, 24);

	/**
	 * Background of level-2 headings. For the classic and dark themes it matches
	 * VIEWER_BACKGROUND_COLOR, so those headings blend with the frame.
	 */
	public static final Map<String, Color> HEADING2_BACKGROUND_COLOR;
	static {
		Map<String, Color> heading2BackgroundColor = new HashMap<String, Color>();
		heading2BackgroundColor.put(THEME_ID_CLASSIC, new Color(204, 204, 204));
		heading2BackgroundColor.put(THEME_ID_GRAY_CLOUDS, new Color(225, 225, 225));
		heading2BackgroundColor.put(THEME_ID_NIGHT_BLUE, new Color(133, 162, 179));
		heading2BackgroundColor.put(THEME_ID_DARK, new Color(24, 24, 24));
		heading2BackgroundColor.put(THEME_ID_NIGHT_BLUE_HIGH_RES, new Color(133, 162, 179));
		heading2BackgroundColor.put(THEME_ID_DARK_HIGH_RES, new Color(24, 24, 24));
		HEADING2_BACKGROUND_COLOR = Collections.unmodifiableMap(heading2BackgroundColor);
	}

	/**
	 * Heading 2 text color for each theme, read under the same id as HEADING2_BACKGROUND_COLOR.
	 */
	public static final Map<String, Color> HEADING2_COLOR;
	static {
		Map<String, Color> heading2Color = new HashMap<String, Color>();
		heading2Color.put(THEME_ID_CLASSIC, new Color(0, 0, 0));
		heading2Color.put(THEME_ID_GRAY_CLOUDS, new Color(0, 0, 0));
		heading2Color.put(THEME_ID_NIGHT_BLUE, new Color(80, 80, 80));
		heading2Color.put(THEME_ID_DARK, new Color(180, 180, 180));
		heading2Color.put(THEME_ID_NIGHT_BLUE_HIGH_RES, new Color(80, 80, 80));
		heading2Color.put(THEME_ID_DARK_HIGH_RES, new Color(180, 180, 180));
		HEADING2_COLOR = Collections.unmodifiableMap(heading2Color);
	}

	public static final float HEADING2_FONT_SIZE = 16;
	public static final int HEADING2_FONT_STYLE = Font.BOLD;

	/**
	 * Top, left, bottom and right margins of a row, kept as separate ints in the order of the
	 * java.awt.Insets constructor. A row has no top gap and 10 pixels on each other side.
	 */
	public static final int ROW_PANEL_INSETS_TOP = 0;
	public static final int ROW_PANEL_INSETS_LEFT = 10;
	public static final int ROW_PANEL_INSETS_BOTTOM = 10;
	public static final int ROW_PANEL_INSETS_RIGHT = 10;

	/**
	 * Margins around a unit component: 5 pixels above and below, none on the left and 10 on the
	 * right.
	 */
	public static final int UNIT_COMPONENT_INSETS_TOP = 5;
	public static final int UNIT_COMPONENT_INSETS_LEFT = 0;
	public static final int UNIT_COMPONENT_INSETS_BOTTOM = 5;
	public static final int UNIT_COMPONENT_INSETS_RIGHT = 10;

	/**
	 * Label and button sizes used for term selection. Both use 16 points, the same as level-2
	 * headings.
	 */
	public static final float TERM_SELECTION_LABEL_FONT_SIZE = 16;
	public static final float TERM_SELECTION_BUTTON_FONT_SIZE = 16;
	public static final Dimension TERM_SELECTION_BUTTON_PREFERRED_DIMENSION = new Dimension(200, 50);

	/**
	 * Same 760-pixel width as the headings.
	 */
	public static final Dimension TEXTAREA_PREFERRED_DIMENSION = new Dimension(760, 375);

	// ----------------------------------------------------------
	// icons

	public static final String ICON_PATH_ALGORITHM_TYPE = "aim-tb2/algorithm_type.png";
	/**
	 * Icon image paths, all relative and in the same aim-tb2 folder. How they are resolved depends
	 * on the image loader that receives them.
	 */
	public static final String ICON_PATH_ANATOMIC_ENTITY = "aim-tb2/anatomic_entity.png";
	public static final String ICON_PATH_ANATOMIC_ENTITY_CHARACTERISTIC = "aim-tb2/anatomic_entity_char.png";
	public static final String ICON_PATH_CALCULATION = "aim-tb2/calculation.png";
	public static final String ICON_PATH_CALCULATION_TYPE = "aim-tb2/calculation_type.png";
	public static final String ICON_PATH_CHARACTERISTIC_QUANTIFICATION = "aim-tb2/characteristic_quantification.png";
	public static final String ICON_PATH_COMPONENT = "aim-tb2/component.png";
	public static final String ICON_PATH_IMAGING_OBSERVATION = "aim-tb2/imaging_observation.png";
	public static final String ICON_PATH_IMAGING_OBSERVATION_CHARACTERISTIC = "aim-tb2/imaging_observation_char.png";
	public static final String ICON_PATH_INFERENCE = "aim-tb2/inference.png";
	public static final String ICON_PATH_INTERVAL = "aim-tb2/interval.png";
	public static final String ICON_PATH_NON_QUANTIFIABLE = "aim-tb2/non_quantifiable.png";
	public static final String ICON_PATH_NUMERICAL = "aim-tb2/numerical.png";
	public static final String ICON_PATH_QUANTILE = "aim-tb2/quantile.png";
	public static final String ICON_PATH_QUESTION_TYPE = "aim-tb2/question_type.png";
	public static final String ICON_PATH_SCALE = "aim-tb2/scale.png";
	public static final String ICON_PATH_SCALE_LEVEL = "aim-tb2/scale_level.png";
	public static final String ICON_PATH_SHAPE = "aim-tb2/shape.png";
	public static final String ICON_PATH_TAG = "aim-tb2/tag.png";

}
