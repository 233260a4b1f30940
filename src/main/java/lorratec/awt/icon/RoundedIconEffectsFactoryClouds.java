package lorratec.awt.icon;

import java.awt.Color;

/**
 * RoundedIconEffectsFactoryClouds.java - This is a class providing automatically defaults colors theme for rounded look icons effects
 * used by an IconsFactory to "create" (generate) buttons's icons
 * 
 */

public class RoundedIconEffectsFactoryClouds extends RoundedIconEffectsFactory {

	// ----------------------------------------------
	// Public Constants
	// ----------------------------------------------

	/** Default cloud color used as the over's icon highlight (unselected) color */
	public static final Color LIGHT_THEME_NORMAL_HIGHLIGHT_COLOR = new Color(217, 229, 236).darker();

	/** Default cloud color used as the over's icon highlight (selected) color */
	public static final Color LIGHT_THEME_SELECTED_HIGHLIGHT_COLOR = new Color(255, 255, 255);

	/** Default cloud color used to binded selected icon (draw border roundrect) */
	public static final Color LIGHT_THEME_BORDER_COLOR = new Color(118, 140, 151);

	/**
	 * Default cloud color used for the topmost color of the gradient selected icon top background paint
	 */
	public static final Color LIGHT_THEME_SELECTED_BACKGROUND_TOP_COLOR = new Color(182, 200, 209);

	/**
	 * Default cloud color used for the bottommost color of the gradient selected icon bottom background paint
	 */
	public static final Color LIGHT_THEME_SELECTED_BACKGROUND_BOTTOM_COLOR = new Color(217, 229, 236);

	// ----------------------------------------------
	// Public Constructors
	// ----------------------------------------------

	public RoundedIconEffectsFactoryClouds(final boolean autoResize) {
		// The colors are assigned after the super constructor, so nothing in the parent
		// constructor may depend on them.
		super(autoResize);
		// Unlike the light theme, the normal highlight here is the darker version of the light
		// background color, so hover is more visible on pale backgrounds.
		normalHighlightColor = LIGHT_THEME_NORMAL_HIGHLIGHT_COLOR;
		selectedHighlightColor = LIGHT_THEME_SELECTED_HIGHLIGHT_COLOR;
		// The border and selected gradient colors are the same as the light theme; only the normal
		// highlight differs.
		borderColor = LIGHT_THEME_BORDER_COLOR;
		selectedBackgroundTopColor = LIGHT_THEME_SELECTED_BACKGROUND_TOP_COLOR;
		selectedBackgroundBottomColor = LIGHT_THEME_SELECTED_BACKGROUND_BOTTOM_COLOR;
	}

}
