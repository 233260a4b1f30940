package lorratec.awt;

import java.awt.Component;
import java.awt.Font;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

/**
 * Lorratec default font
 * 
 */
public final class DefaultFont {

	/**
	 * cached font size, negative while not yet computed
	 */
	private static int fontSize = -1;

	/**
	 * get the application Font size, if any. Otherwise the default is
	 * returned.
	 * 
	 * @return int
	 */
	public static int getDefaultFontSize() {
		return getDefaultFontSize(0);
	}

	/**
	 * Get the application font size
	 * 
	 * @param fontAugmentation
	 *            specify the augmentation of the font (negative or positive) in
	 *            relation with the default font size.
	 * @return the font size
	 */
	public static int getDefaultFontSize(int fontAugmentation) {
		// The stored size is cached once after a reset; the augmentation is added on every call.
		// For example, a stored "fontSize" of 14 with augmentation 2 gives 16.
		final int DEFAULT_FONT_SIZE = 12;
		if (fontSize < 0) {
			try {
				// defensive test. Any exception will set the font size to the
				// default font size.
				fontSize = Integer.valueOf(thisLorratecApplication.getProperties("fontSize"))
						.intValue();
			} catch (Exception e) { // just ignore
				// A missing or non-numeric property ends up here and caches the default.
				fontSize = DEFAULT_FONT_SIZE;
			}
		}
		int size = fontSize + fontAugmentation;
		// The check runs after the augmentation is added, so a stored 5 with augmentation
		// -2 gives 3 and falls back to 12 - 2 = 10.
		if (size < 4) { // font too small? just set it normal
			size = DEFAULT_FONT_SIZE + fontAugmentation;
		}
		return size;
	}

	/**
	 * Set the default font
	 * 
	 * @param newFontSize
	 *            int
	 */
	public static void setDefaultFontSize(int newFontSize) {
		thisLorratecApplication.setProperty("fontSize", Integer.valueOf(newFontSize).toString());
		// Clearing both caches makes the next getter call re-read the stored property and rebuild
		// the font.
		fontSize = -1;
		defaultFont = null;
	}

	private static Font defaultFont = null;

	public static Font getDefaultFont() {
		if (defaultFont == null) {
			// Only the family and style are taken from a fresh button; the size always comes from
			// getDefaultFontSize().
			defaultFont = (new JButton()).getFont();
			defaultFont = new Font(defaultFont.getName(), defaultFont.getStyle(), getDefaultFontSize());
		}
		return defaultFont;
	}

	
	public static void setComponentsFont(Component component) {
	}

	public static void setComponentsFont(Component component, Font theFont) {
	}

	// ------------------------------------------------
	// private static SwingFont specific methods
	// --------------------------------------------
	private static class TmMetalTheme extends DefaultMetalTheme {
		@Override
        public FontUIResource getMenuTextFont() {
			FontUIResource fontRes = super.getMenuTextFont();
			return new FontUIResource(fontRes.getFamily(), Font.PLAIN, fontRes.getSize());
		}

		@Override
        public FontUIResource getControlTextFont() {
			FontUIResource fontRes = super.getControlTextFont();
			return new FontUIResource(fontRes.getFamily(), Font.PLAIN, fontRes.getSize());
		}
	}

	/**
	 * Change the font used by default by swing java <br>
	 * 
	 */
	public static void setSwingDefautFontSize() {
		
		final UIDefaults defaults = UIManager.getDefaults();
		Enumeration enumeration = defaults.keys();
		Font buttonFont = (Font) defaults.get("Button.font");
		if (buttonFont == null) {
			System_Out_Display.addSaveError("DefaultFont.setSwingDefaultFontSize: impossible to find button.font");
			return;
		}
		// Every UI font is shifted by the same offset from the button size, so relative sizes are
		// kept. For example, with button 12, a 14 setting turns an 11 font into 13.
		int standardSize = buttonFont.getSize();
		int newSize = DefaultFont.getDefaultFontSize();
		final Hashtable newFonts = new Hashtable();
		// The theme is installed before the look and feel is reset, so that the reset picks it up.
		// Subclasses whose class name contains "jgoodies" or "alloy" are left untouched.
		if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel
				&& (!UIManager.getLookAndFeel().getClass().getName().contains("jgoodies"))
				&& (!UIManager.getLookAndFeel().getClass().getName().contains("alloy"))) {
			MetalLookAndFeel.setCurrentTheme(new TmMetalTheme());
			try {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			} catch (Throwable e) {
				System_Out_Display.addSaveError(e);
			}
		}
		// The new fonts are collected into a separate table first and only then put into
		// UIManager, so the defaults are never changed while their keys are being enumerated.
		while (enumeration.hasMoreElements()) {
			Object key = enumeration.nextElement();
			Object value = defaults.get(key);
			if (value instanceof Font) {
				Font font = (Font) value;
				newFonts.put(key, new Font(font.getName(), font.getStyle(), font.getSize() - standardSize
						+ newSize));
			}
		}
		enumeration = newFonts.keys();
		while (enumeration.hasMoreElements()) {
			Object key = enumeration.nextElement();
			Object value = newFonts.get(key);
			UIManager.put(key, value);
		}
	}

}
