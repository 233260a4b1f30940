package lorratec.awt.icon;

import java.awt.Color;

/**
 * RoundedIconEffectsFactoryLight.java - This is a class providing automatically light cloud theme colors for rounded look icons effects
 * used by an IconsFactory to "create" (generate) buttons's icons
 * 
 */

public class RoundedIconEffectsFactoryLight extends RoundedIconEffectsFactory {

	// ----------------------------------------------
	// Public Constants
	// ----------------------------------------------

	/** Default light color used as the over's icon highlight (unselected) color */
	public static final Color LIGHT_THEME_NORMAL_HIGHLIGHT_COLOR = new Color(217, 229, 236);

	/** Default light color used as the over's icon highlight (selected) color */
	public static final Color LIGHT_THEME_SELECTED_HIGHLIGHT_COLOR = new Color(255, 255, 255);

	/** Default light color used to binded selected icon (draw border roundrect) */
	public static final Color LIGHT_THEME_BORDER_COLOR = new Color(118, 140, 151);

	/**
	 * Default light color used for the topmost color of the gradient selected icon top background paint
	 */
	public static final Color LIGHT_THEME_SELECTED_BACKGROUND_TOP_COLOR = new Color(182, 200, 209);

	/**
	 * Default light color used for the bottommost color of the gradient selected icon bottom background paint
	 */
	public static final Color LIGHT_THEME_SELECTED_BACKGROUND_BOTTOM_COLOR = new Color(217, 229, 236);

	// ----------------------------------------------
	// Public Constructors
	// ----------------------------------------------

	public RoundedIconEffectsFactoryLight(final boolean autoResize) {
		// The five colors must be set here, since the base class gives no default and the drawing
		// methods read them without null checks.
		super(autoResize);
		// The normal highlight is the same color as the bottom of the selected gradient.
		normalHighlightColor = LIGHT_THEME_NORMAL_HIGHLIGHT_COLOR;
		// White is used for the selected highlight; its fully transparent copy is built from these
		// components.
		selectedHighlightColor = LIGHT_THEME_SELECTED_HIGHLIGHT_COLOR;
		borderColor = LIGHT_THEME_BORDER_COLOR;
		selectedBackgroundTopColor = LIGHT_THEME_SELECTED_BACKGROUND_TOP_COLOR;
		selectedBackgroundBottomColor = LIGHT_THEME_SELECTED_BACKGROUND_BOTTOM_COLOR;
	}

}
