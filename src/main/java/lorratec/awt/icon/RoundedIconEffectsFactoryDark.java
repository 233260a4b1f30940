package lorratec.awt.icon;

import java.awt.Color;

/**
 * RoundedIconEffectsFactoryDark.java - This is a class providing automatically defaults colors theme for rounded look icons effects
 * used by an IconsFactory to "create" (generate) buttons's icons
 * 
 */

public class RoundedIconEffectsFactoryDark extends RoundedIconEffectsFactory {

	// ----------------------------------------------
	// Public Constants
	// ----------------------------------------------

	/** Default dark color used as the over's icon highlight (unselected) color */
	public static final Color DARK_THEME_NORMAL_HIGHLIGHT_COLOR = new Color(0x96, 0x96, 0x96);

	/** Default dark color used as the over's icon highlight (selected) color */
	public static final Color DARK_THEME_SELECTED_HIGHLIGHT_COLOR = new Color(0x96, 0x96, 0x96);

	/** Default dark color used to binded selected icon (draw border roundrect) */
	public static final Color DARK_THEME_BORDER_COLOR = new Color(0x1e, 0x1e, 0x1e);

	/**
	 * Default dark color used for the topmost color of the gradient selected icon top background paint
	 */
	public static final Color DARK_THEME_SELECTED_BACKGROUND_TOP_COLOR = new Color(0x46, 0x46, 0x46);

	/**
	 * Default dark color used for the bottommost color of the gradient selected icon bottom background paint
	 */
	public static final Color DARK_THEME_SELECTED_BACKGROUND_BOTTOM_COLOR = new Color(0x5f, 0x5f, 0x5f);

	// ----------------------------------------------
	// Public Constructors
	// ----------------------------------------------

	public RoundedIconEffectsFactoryDark(final boolean autoResize) {
		// The parent constructor only stores the resize flag; the theme colors below must all be
		// set, or the highlight and selected icon methods fail on null colors.
		super(autoResize);
		// Both highlights use the same mid grey, so normal and selected hover look alike in this
		// theme.
		normalHighlightColor = DARK_THEME_NORMAL_HIGHLIGHT_COLOR;
		selectedHighlightColor = DARK_THEME_SELECTED_HIGHLIGHT_COLOR;
		borderColor = DARK_THEME_BORDER_COLOR;
		selectedBackgroundTopColor = DARK_THEME_SELECTED_BACKGROUND_TOP_COLOR;
		// The selected background goes from darker at the top to lighter at the bottom, against a
		// near-black border.
		selectedBackgroundBottomColor = DARK_THEME_SELECTED_BACKGROUND_BOTTOM_COLOR;
	}

}
