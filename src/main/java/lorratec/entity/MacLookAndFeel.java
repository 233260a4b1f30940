/*
 * Installs the Quaqua look and feel through UIManager and then overwrites many of its defaults
 * with a blue-grey palette, borders, fonts, opacity flags and application-specific "Lorratec.*"
 * keys that other components read back from UIManager. setLookAndFeel is the entry point: it sets
 * Quaqua, then installTheme writes colors and borders, and finally setOpaque writes the opacity
 * flags. The palette getters supply the derived colors that installTheme stores, and
 * MacButtonBorder provides the button borders placed in the defaults. Every value goes into the
 * one global UIManager table, so a later put for the same key replaces an earlier one.
 */
package lorratec.entity;

import ch.randelshofer.quaqua.QuaquaManager;

import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.io.File;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.UIResource;

import lorratec.awt.DefaultFont;
import lorratec.awt.ILookAndFeel;
import lorratec.awt.icon.MouseIconsGenerator;
import lorratec.awt.icon.RoundedIconEffectsFactoryLight;
import lorratec.util.System_Out_Display;

import telvetro.awt.DefaultPlasticXpLookAndFeel;
import telvetro.awt.LorratecPlasticXpTheme;

/**
 * Swing look and feel that installs Quaqua and then overlays the Lorratec palette, borders, fonts
 * and custom "Lorratec.*" keys through UIManager.
 */
class MacLookAndFeel extends DefaultPlasticXpLookAndFeel implements ILookAndFeel {

	/**
	 * Returned by getControlTextColor and getSystemTextColor, and stored under the menu selection
	 * foreground keys with whatever value it holds when installTheme runs.
	 */
	private ColorUIResource controlTextColor;
	private ColorUIResource textColor;

	/**
	 * Identifier for this look and feel, separate from the display name that getName returns.
	 */
	public String getId() {
		return "quaqua";
	}

	public String getName() {
		return "Quaqua";
	}

	/**
	 * The inner catch only prints an unsupported-look-and-feel failure, so installTheme still runs
	 * on top of whatever look and feel is current. Any other exception skips the theme and goes to
	 * the error log instead.
	 */
	public void setLookAndFeel(int defaultFontSize) {
		try {
			try {
				UIManager.setLookAndFeel(QuaquaManager.getLookAndFeel());
			} catch (UnsupportedLookAndFeelException e) {
				e.printStackTrace();
			}
			installTheme();
		} catch (Exception e) {
			System_Out_Display.addSaveError(e);
		}
	}

	/**
	 * Toolbar size is put before the try, so it stays set even if a later put throws.
	 */
	private void installTheme() {
		// Turns off the JGoodies high-resolution gray filter for disabled icons.
		Options.setHiResGrayFilterEnabled(false);
		final String EASTER_EGG = "";
		UIManager.put(EASTER_EGG + "Lorratec.Toolbar.size", new java.awt.Dimension(66, 68));
		try {
			// new colors & borders
			java.awt.Color TMGreendark = new ColorUIResource(133, 162, 179);
			java.awt.Color TMGreenLight = new ColorUIResource(152, 177, 190);
			java.awt.Color TMGreenVeryDark = new ColorUIResource(111, 141, 161);

			// All search and browser borders share this color, so changing it here recolors them
			// together.
			java.awt.Color searchBorderColor = TMGreenVeryDark;

			// Standard buttons get a MacButtonBorder without highlight, compounded with a
			// MarginBorder so each button's margin is added inside the drawn border.
			UIManager.put("Button.border", new javax.swing.plaf.BorderUIResource.CompoundBorderUIResource(new MacButtonBorder(), new javax.swing.plaf.basic.BasicBorders.MarginBorder()));
			UIManager.put("PopupMenu.border", new javax.swing.plaf.BorderUIResource(BorderFactory.createMatteBorder(5, 5, 5, 5, TMGreendark)));
			// A matte border with all widths 0 draws nothing but still gives the search panel a
			// border object.
			UIManager.put(EASTER_EGG + "Lorratec.SearchPanel.border", new javax.swing.plaf.BorderUIResource(BorderFactory.createMatteBorder(0, 0, 0, 0, searchBorderColor)));
			UIManager.put(EASTER_EGG + "Lorratec.SearchOptions.border", new javax.swing.plaf.BorderUIResource(BorderFactory.createMatteBorder(0, 2, 0, 0, searchBorderColor)));
			UIManager.put(EASTER_EGG + "Lorratec.Browser.Label.Border", new javax.swing.plaf.BorderUIResource(BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			UIManager.put(EASTER_EGG + "Lorratec.Browser.LabelList.border", new javax.swing.plaf.BorderUIResource(BorderFactory.createMatteBorder(2, 0, 0, 0, searchBorderColor)));
			UIManager.put(EASTER_EGG + "Lorratec.SearchField.border", new javax.swing.plaf.BorderUIResource(BorderFactory.createLineBorder(searchBorderColor, 2)));
			// The default search button uses the highlighted MacButtonBorder, whose insets are
			// widened by the border width, wrapped with the same margin border as Button.border.
			UIManager.put(EASTER_EGG + "Lorratec.SearchDefaultButton.Border", new javax.swing.plaf.BorderUIResource.CompoundBorderUIResource(new MacButtonBorder(true), new javax.swing.plaf.basic.BasicBorders.MarginBorder()));
			UIManager.put(EASTER_EGG + "Lorratec.SearchField.background", TMGreendark);
			UIManager.put("ToolBar.light", java.awt.Color.pink);
			UIManager.put("ToolBar.border", new javax.swing.plaf.BorderUIResource(BorderFactory.createMatteBorder(0, 0, 1, 0, searchBorderColor)));
			UIManager.put(EASTER_EGG + "ToolBar.background", new ColorUIResource(152, 177, 190));
			UIManager.put(EASTER_EGG + "Lorratec.Toolbar.buttonBackground", new ColorUIResource(152, 177, 190));
			UIManager.put(EASTER_EGG + "Lorratec.Browser.LabelList.background", new ColorUIResource(0x85A2B3));
			UIManager.put(EASTER_EGG + "Lorratec.Border.higlightColor", new ColorUIResource(0xFFAA15));
			UIManager.put(EASTER_EGG + "Slider.background", TMGreenLight);
			UIManager.put(EASTER_EGG + "CheckBox.background", TMGreenLight);
			UIManager.put(EASTER_EGG + "Panel.background", TMGreenLight);
			UIManager.put(EASTER_EGG + "control", TMGreenLight);
			// Button.background is put again further down with 0x5C7B92; that later value is the
			// one UIManager keeps.
			UIManager.put(EASTER_EGG + "Button.background", java.awt.Color.pink);
			UIManager.put(EASTER_EGG + "SplitPane.background", TMGreenLight);
			UIManager.put(EASTER_EGG + "ToolBar.shadow", TMGreenLight);
			UIManager.put(EASTER_EGG + "ToolBar.floatingBackground", TMGreenLight);
			UIManager.put(EASTER_EGG + "ToolBar.foreground", TMGreenLight);
			UIManager.put(EASTER_EGG + "InternalFrame.optionDialogBackground", TMGreenLight);
			// Panel.background already holds this same color from above, so this put changes
			// nothing.
			UIManager.put(EASTER_EGG + "Panel.background", TMGreenLight);
			UIManager.put(EASTER_EGG + "window", TMGreenLight);
			UIManager.put(EASTER_EGG + "Desktop.background", TMGreenLight);
			// Replaced further down by 0x5C7B92, so combo boxes end up darker than this.
			UIManager.put(EASTER_EGG + "ComboBox.background", TMGreenLight);
			UIManager.put(EASTER_EGG + "InternalFrame.background", TMGreenLight);
			UIManager.put(EASTER_EGG + "TextPane.background", TMGreenLight);
			// Menu item selection foregrounds all take controlTextColor as it stands at this
			// moment.
			UIManager.put(EASTER_EGG + "MenuItem.selectionForeground", controlTextColor);
			UIManager.put(EASTER_EGG + "CheckBoxMenuItem.selectionForeground", controlTextColor);
			UIManager.put(EASTER_EGG + "RadioButtonMenuItem.selectionForeground", controlTextColor);
			UIManager.put(EASTER_EGG + "MenuItem.acceleratorSelectionForeground", controlTextColor);
			UIManager.put(EASTER_EGG + "CheckBoxMenuItem.acceleratorSelectionForeground", controlTextColor);
			UIManager.put(EASTER_EGG + "RadioButtonMenuItem.acceleratorSelectionForeground", controlTextColor);
			// getPrimary3 returns 0x3B6982, the same value later stored under
			// ProgressBar.foreground.
			UIManager.put(EASTER_EGG + "ComboBox.selectionBackground", getPrimary3());
			UIManager.put(EASTER_EGG + "ToggleButton.select", TMGreenVeryDark);
			UIManager.put(EASTER_EGG + "MenuBar.background", TMGreenLight); // GREEN
			UIManager.put(EASTER_EGG + "CheckBoxMenuItem.background", TMGreenLight);
			UIManager.put(EASTER_EGG + "RadioButtonMenuItem.background", TMGreenLight);
			UIManager.put(EASTER_EGG + "MenuItem.background", TMGreenLight);
			UIManager.put(EASTER_EGG + "Menu.background", TMGreenLight);
			UIManager.put(EASTER_EGG + "PopupMenu.background", TMGreenLight);
			UIManager.put(EASTER_EGG + "ToolBarButton.margin", new Insets(0, 0, 0, 0));
			// Menu accelerators use italic Verdana at the DefaultFont size, while the font policy
			// on the next line sets plain Verdana at that size for the Plastic fonts.
			Font font = new Font("Verdana", Font.ITALIC, DefaultFont.getDefaultFontSize());
			UIManager.put(EASTER_EGG + "MenuItem.acceleratorFont", font);
			PlasticXPLookAndFeel.setFontPolicy(new DefaultPlasticXpLookAndFeel.LorratecPlasticFontPolicy("Verdana", Font.PLAIN, DefaultFont.getDefaultFontSize()));
			UIManager.put(EASTER_EGG + "Lorratec.table.alternate.color", new ColorUIResource(0xE1EDf7));
			UIManager.put(EASTER_EGG + "Lorratec.search.limitation", LorratecPlasticXpTheme.YELLOW_LOW_MEDIUM);

			// These puts override the earlier Button.background and ComboBox.background values
			// with 0x5C7B92, the same RGB that getSecondary2 returns.
			UIManager.put(EASTER_EGG + "Button.background", new ColorUIResource(0x5C7B92));
			UIManager.put(EASTER_EGG + "ComboBox.background", new ColorUIResource(0x5C7B92));
			UIManager.put(EASTER_EGG + "CheckBox.foreground", new ColorUIResource(Color.black));
			UIManager.put(EASTER_EGG + "RadioButton.foreground", new ColorUIResource(Color.black));
			UIManager.put(EASTER_EGG + "Menu.foreground", new ColorUIResource(Color.black));
			UIManager.put(EASTER_EGG + "TableHeader.background", TMGreenLight);
			UIManager.put(EASTER_EGG + "TableHeader.foreground", new ColorUIResource(Color.black));
			UIManager.put(EASTER_EGG + "TabbedPane.selected", new ColorUIResource(0x698C9F));
			UIManager.put(EASTER_EGG + "TabbedPane.focus", TMGreendark);
			UIManager.put(EASTER_EGG + "TabbedPane.selectHighlight", new ColorUIResource(0xE0E0E0));
			UIManager.put(EASTER_EGG + "TabbedPane.darkShadow", new ColorUIResource(0x5C7B92));
			UIManager.put(EASTER_EGG + "TabbedPane.foreground", new ColorUIResource(Color.black));
			UIManager.put(EASTER_EGG + "TabbedPane.background", java.awt.Color.pink);
			UIManager.put(EASTER_EGG + "TabbedPane.highlight", TMGreendark);
			UIManager.put(EASTER_EGG + "Label.foreground", new ColorUIResource(Color.black));
			UIManager.put(EASTER_EGG + "ProgressBar.foreground", new ColorUIResource(0x3B6982));

			UIManager.put(EASTER_EGG + "Lorratec.Toolbar.highlight.backgroundcolor", new ColorUIResource(0xCAD7DF));
			UIManager.put(EASTER_EGG + "Lorratec.Toolbar.highlight.foregroundcolor", new ColorUIResource(Color.black));
			UIManager.put(EASTER_EGG + "ToolTip.background", new ColorUIResource(0xFFFFE1));
			UIManager.put(EASTER_EGG + "ToolTip.border", BorderUIResource.getBlackLineBorderUIResource());
			// Stored as plain Color rather than ColorUIResource; Swing's install code replaces
			// only null or UIResource properties, so once a component takes this value a later
			// look-and-feel update will not reset it.
			UIManager.put(EASTER_EGG + "MenuItem.foreground", Color.black);
			UIManager.put(EASTER_EGG + "MenuItem.acceleratorForeground", Color.black);
			UIManager.put(EASTER_EGG + "CheckBoxMenuItem.foreground", Color.black);
			UIManager.put(EASTER_EGG + "CheckBoxMenuItem.acceleratorForeground", Color.black);
			UIManager.put(EASTER_EGG + "RadioButtonMenuItem.foreground", Color.black);
			UIManager.put(EASTER_EGG + "RadioButtonMenuItem.acceleratorForeground", Color.black);
			UIManager.put(EASTER_EGG + "Menu.selectionForeground", controlTextColor);
			UIManager.put(EASTER_EGG + "Menu.selectionBackground", new ColorUIResource(0x98B1BE));

			UIManager.put("Lorratec.SingleToolbar.buttonWithText.size", new Dimension(66, 66));
			UIManager.put("Lorratec.SingleToolbar.buttonWithoutText.size", new Dimension(50, 50));
			// One RoundedIconEffectsFactoryLight instance is stored, so every component reading
			// this key shares it.
			UIManager.put("Lorratec.Toolbar.EffectsFactory", new RoundedIconEffectsFactoryLight(false));
			// darker() scales each RGB component down, so the stored color is a shade below (118,
			// 140, 151).
			UIManager.put("Lorratec.mouse.icons.color", new Color(118, 140, 151).darker());
			// Built from getPrimary2, 0x85A2B3, the same color as the LabelList background above.
			UIManager.put("Lorratec.Toolbar.MouseIconsGenerator", new MouseIconsGenerator(getPrimary2()));

			UIManager.put("Lorratec.MPR.axialColor", Color.GREEN);
			UIManager.put("Lorratec.MPR.sagittalColor", Color.BLUE);
			UIManager.put("Lorratec.MPR.coronalColor", Color.YELLOW);
			UIManager.put("Lorratec.MPR.reconstructionColor", Color.WHITE);

			UIManager.put("Lorratec.DateChooser.background", new ColorUIResource(Color.WHITE));

			UIManager.put("Lorratec.activity.curve.foreground", Color.BLACK);

			UIManager.put("Lorratec.dialog.title.banner.background", new ColorUIResource(0x85A2B3));
			// Banner text uses getSecondary1, 0x63879D, darkened; the same derived color serves
			// below for the label shadow border, shadow foreground and category foreground.
			UIManager.put("Lorratec.dialog.title.banner.foreground", getSecondary1().darker());

			UIManager.put("Lorratec.notes.metainfos.foreground", new ColorUIResource(0x698C9F).darker());
			UIManager.put("Lorratec.notes.separator.color", new ColorUIResource(0x698C9F).darker());
			UIManager.put("Lorratec.notes.highlight.background", new ColorUIResource(0x85A2B3));

			// getSecondary2 gives 0x5C7B92 here, while the selected state uses 0x63879D.
			UIManager.put("Lorratec.messages.recipient.background", getSecondary2());
			UIManager.put("Lorratec.messages.recipient.background.selected", new ColorUIResource(0x63879D));
			UIManager.put("Lorratec.messages.recipient.clear.normal.foreground", Color.GRAY);
			UIManager.put("Lorratec.messages.recipient.clear.highlighted.foreground", Color.DARK_GRAY);
			UIManager.put("Lorratec.messages.separator.color", Color.DARK_GRAY);
			UIManager.put("Lorratec.message.background", new ColorUIResource(0x85A2B3));
			// getSecondary3 gives 0x98B1BE, the same color put under Menu.selectionBackground.
			UIManager.put("Lorratec.message.highlight.background", getSecondary3());

			UIManager.put("Lorratec.message.unread.background", new ColorUIResource(0x63879D));
			UIManager.put("Lorratec.message.border.color", new ColorUIResource(0x63879D));
			UIManager.put("Lorratec.message.border.unread.color", Color.WHITE);
			UIManager.put("Lorratec.message.metainfos.foreground", Color.DARK_GRAY);

			UIManager.put("Lorratec.labels.border.color", Color.DARK_GRAY);
			UIManager.put("Lorratec.labels.shadow.border.color", getSecondary1().darker());

			UIManager.put("Lorratec.labels.background", new ColorUIResource(0x63879D));
			UIManager.put("Lorratec.labels.shadow.background", new ColorUIResource(0x85A2B3));
			UIManager.put("Lorratec.labels.foreground", Color.DARK_GRAY);
			UIManager.put("Lorratec.labels.shadow.foreground", getSecondary1().darker());
			UIManager.put("Lorratec.labels.category.background.color", new ColorUIResource(0x85A2B3));
			UIManager.put("Lorratec.labels.category.foreground.color", getSecondary1().darker());

			UIManager.put(EASTER_EGG + "Lorratec.previewer.triangle", new ColorUIResource(0x6E8CA1));
			UIManager.put(EASTER_EGG + "Lorratec.previewer.font", THEME_FONT_PREVIEWER);
		} catch (Exception e) {
			// An exception stops the remaining puts but keeps those already made; it is logged as
			// a message, not through addSaveError as in setLookAndFeel.
			System_Out_Display.addSaveMsg("Error in setting the theme " + e.toString());
		}

		setOpaque();
	}

	/**
	 * Called after installTheme's try, so these flags are written even if a theme put failed.
	 * Toolbars, combo boxes, check boxes, radio buttons and table headers are set non-opaque so
	 * parent backgrounds show through, while panels, buttons, tables and sliders paint their own.
	 */
	private void setOpaque() {
		UIManager.put("Lorratec.Toolbar.opaque", false);
		UIManager.put("Lorratec.table.opaque", true);
		UIManager.put("Panel.opaque", Boolean.TRUE);
		UIManager.put("Button.opaque", true);
		UIManager.put("ComboBox.opaque", false);
		UIManager.put("CheckBox.opaque", false);
		UIManager.put("RadioButton.opaque", false);
		UIManager.put("TableHeader.opaque", false);
		UIManager.put("Slider.opaque", true);
	}

	/**
	 * Dumps every UIDefaults entry to standard output and into a table in a new visible frame. The
	 * array has one row per key counted by size() before the walk, and string concatenation turns
	 * a null value into the text null.
	 */
	private void viewAllVariables() {
		UIDefaults defaults = UIManager.getDefaults();
		javax.swing.JFrame f;
		System.out.println(defaults.size() + " properties deffined !");
		String[][] rowData = new String[defaults.size()][2];
		String[] colName = { "Key", "Value" };
		int i = 0;
		for (Enumeration<Object> e = defaults.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			rowData[i][0] = key.toString();
			rowData[i][1] = defaults.get(key) + "";
			System.out.println(rowData[i][0] + " ,, " + rowData[i][1]);
			i++;
		}
		f = new javax.swing.JFrame("UIManager properties default values");
		javax.swing.JTable t = new javax.swing.JTable(rowData, colName);
		f.setContentPane(new javax.swing.JScrollPane(t));
		f.pack();
		f.setVisible(true);
	}

	/**
	 * Icons for this look and feel come from the plasticxpdark subfolder of the given directory;
	 * new File does not check that it exists.
	 */
	public File getIconsPath(File defaultIconsPath) {
		return new File(defaultIconsPath, "plasticxpdark");
	}

	public ColorUIResource getControlTextColor() {
		return controlTextColor;
	}

	/**
	 * System and control text share one field, so this returns the same color as
	 * getControlTextColor.
	 */
	public ColorUIResource getSystemTextColor() {
		return controlTextColor;
	}

	public ColorUIResource getUserTextColor() {
		return textColor;
	}

	/**
	 * Each palette getter builds a new ColorUIResource per call; 0xCAD7DF here equals the toolbar
	 * highlight background put in installTheme.
	 */
	protected ColorUIResource getPrimary1() {
		return new ColorUIResource(0xCAD7DF);
	}

	protected ColorUIResource getPrimary2() {
		return new ColorUIResource(0x85A2B3);
	}

	protected ColorUIResource getPrimary3() {
		return new ColorUIResource(0x3B6982);
	}

	protected ColorUIResource getSecondary1() {
		return new ColorUIResource(0x63879D);
	}

	protected ColorUIResource getSecondary2() {
		return new ColorUIResource(0x5C7B92);
	}

	protected ColorUIResource getSecondary3() {
		return new ColorUIResource(0x98B1BE);
	}

	public ColorUIResource getWindowBackground() {
		return new ColorUIResource(0xf5f9f9);
	}

	public ColorUIResource getControlHighlight() {
		return new ColorUIResource(0xAFCACD);
	}

	/**
	 * Fixed 10-point Tahoma, not scaled with the DefaultFont size.
	 */
	public FontUIResource getSubTextFont() {
		return new FontUIResource(new Font("Tahoma", Font.PLAIN, 10));
	}

	public ColorUIResource getToggleButtonCheckColor() {
		return new ColorUIResource(Color.BLACK);
	}

	/**
	 * Both customize hooks are empty, so the menu bar and toolbar passed in are left as they are.
	 */
	public void customizeMenuBar(Frame parent, JMenuBar menuBar) {
	}

	public void customizeToolBar(Frame parent, JToolBar toolBar) {
	}

	/**
	 * Implementing UIResource marks the border as look-and-feel supplied, so Swing may replace it
	 * on a look-and-feel update rather than keep it as an application setting.
	 */
	public static class MacButtonBorder extends DefaultPlasticXpLookAndFeel.DefaultLorratecXPButtonBorder implements UIResource {

		/**
		 * Runs the no-argument constructor first, then turns on highlight and grows INSETS by
		 * getBorderWidth on every side; with insets of 2 on each side and a border width of 1,
		 * each side becomes 3.
		 */
		public MacButtonBorder(boolean setHighlight) {
			this();
			this.highlight = setHighlight;
			INSETS = new Insets(INSETS.top + getBorderWidth(), INSETS.left + getBorderWidth(),
					INSETS.bottom + getBorderWidth(), INSETS.right + getBorderWidth());

		}

		/**
		 * Leaves highlight and INSETS as the superclass sets them; this form backs the standard
		 * Button.border.
		 */
		public MacButtonBorder() {
		}

	}

}
