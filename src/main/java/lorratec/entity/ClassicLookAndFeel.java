/*
 * Supplies the plain cross-platform Swing look and feel as a selectable theme with the id
 * "classic". Its setLookAndFeel installs that look and feel and then registers
 * application-specific UIManager keys, such as toolbar size, search-field border, alternate table
 * row colour, highlight colours and the previewer triangle colour and font, which other components
 * read back by name. The extension-style methods do nothing except store and return an index
 * string.
 */
package lorratec.entity;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

import lorratec.awt.DefaultFont;
import lorratec.awt.ILookAndFeel;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

/* package */class ClassicLookAndFeel implements ILookAndFeel {
	
	/**
	 * Computed once at class initialisation from DefaultFont.getDefaultFontSize(1) minus two
	 * points. For example, 12 gives a 10-point previewer font. Later font-size changes do not
	 * alter it.
	 */
	public static final FontUIResource THEME_FONT_PREVIEWER = new FontUIResource("Comic Sans MS", Font.PLAIN, DefaultFont.getDefaultFontSize(1) - 2);
	
	@Override
	public String getId() {
		// LookAndFeelManager compares this id, ignoring case, with the configured theme property,
		// and saves it when the user picks this theme from the menu.
		return "classic";
	}
	
	@Override
	public String getName() {
		return Language.translate("Classic");
	}
	
	@Override
	public void setLookAndFeel(int defaultFontSize) {
		try {
			// This runs first so that the TextField.background lookup below returns the
			// cross-platform look and feel's value.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			BorderUIResource borderUIResource = new BorderUIResource(BorderFactory.createLineBorder(Color.gray, 1));
			UIManager.put("Lorratec.Toolbar.size", new Dimension(66, 68));
			UIManager.put("Lorratec.SearchField.border", borderUIResource);
			UIManager.put("Lorratec.table.alternate.color", new ColorUIResource(240, 240, 240));
			Color color = UIManager.getColor("TextField.background");
			// The toolbar highlight reuses the text-field background, so it follows whatever
			// colour the installed look and feel gives text fields.
			UIManager.put("Lorratec.Toolbar.highlight.backgroundcolor", new ColorUIResource(color));
			UIManager.put("Lorratec.Border.higlightColor", new ColorUIResource(Color.gray));
			UIManager.put("Lorratec.previewer.triangle", new ColorUIResource(0x6E8CA1));
			UIManager.put("Lorratec.previewer.font", ClassicLookAndFeel.THEME_FONT_PREVIEWER);
			DefaultFont.setSwingDefautFontSize();
		} catch (Exception e) {
			// Any failure is recorded and swallowed. Keys already stored stay in place, and the
			// remaining keys are left unset.
			System_Out_Display.addSaveError(e);
		}
	}
	
	@Override
	public File getIconsPath(File defaultIconsPath) {
		return defaultIconsPath;
	}
	
	String extensionIndex = "";
	
	/**
	 * Returns null for every command.
	 */
	public Object execute(Object command) {
		return null;
	}
	
	public boolean finish() {
		return true;
	}
	
	public String getIndex() {
		return extensionIndex;
	}
	
	public boolean init(String[] parameters) {
		return true;
	}
	
	public boolean loadExtention() {
		return true;
	}
	
	/**
	 * Always reports success. The stored string is what getIndex returns, and it starts out empty.
	 */
	public boolean setIndex(String index) {
		extensionIndex = index;
		return true;
	}
	
	@Override
	public void customizeMenuBar(Frame parent, JMenuBar menubar) {
		// default L&F, don't change anything
	}
	
	@Override
	public void customizeToolBar(Frame parent, JToolBar toolbar) {
		// default L&F, don't change anything
	}
	
}
