/*
 * Defines the night blue colour theme on top of JGoodies' InvertedColorTheme and installs the
 * application's matching Swing defaults. installTheme turns off the hi-res gray filter, sets the
 * Plastic font policy, and fills UIManager with borders, colours, sizes, fonts and helper objects
 * under standard Swing keys and application-specific keys. Several of those values come from the
 * protected palette getters, so a subclass that overrides a getter also changes what installTheme
 * stores. The overridden colour and font getters serve the JGoodies Plastic look and feel. The
 * toolbar and menu bar hooks do nothing here, and the icon directory is a fixed subfolder of the
 * supplied default.
 */
package telvetro.awt;

import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import com.jgoodies.looks.plastic.theme.InvertedColorTheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.basic.BasicBorders;

import lorratec.awt.DefaultFont;
import lorratec.awt.icon.MouseIconsGenerator;
import lorratec.awt.icon.RoundedIconEffectsFactoryLight;

/**
 * <b> Lorratec "night blue" plastic theme.</b>
 */
public class LorratecPlasticXpDarkTheme extends InvertedColorTheme implements ILorratecPlasticXpTheme {

  /**
   * Built once when the class loads. Its size is two points below what DefaultFont returns for
   * argument 1. installTheme stores this same instance under the previewer font key.
   */
  public static final FontUIResource THEME_FONT_PREVIEWER = new FontUIResource("Comic Sans MS", Font.PLAIN, DefaultFont.getDefaultFontSize(1) - 2);

  /**
   * Light text colour set in the constructor. It is returned as both the control and the system
   * text colour, and installTheme uses it as the selection foreground of menus and menu items.
   */
  private ColorUIResource controlTextColor;
  /**
   * Near-black colour used only for user text, via getUserTextColor.
   */
  private ColorUIResource textColor = new ColorUIResource(new Color(40, 40, 30));

  // ----------------------------------------------------------------------------
  /**
   * Create a plastic Xp theme.
   */
  public LorratecPlasticXpDarkTheme() {
    // Both text colour getters and the menu selection entries in installTheme read this value.
    controlTextColor = new ColorUIResource(0xECEFF2);
  }

  // ----------------------------------------------------------------------------
  /**
   * Installe les paramètres du « theme » Lorratec à appliquer
   */
  @Override
  public void installTheme() {

    // Pas de changement de couleur par filtre de gris, Lorratec a tout prévu
    Options.setHiResGrayFilterEnabled(false);

    // UIManager entries are global to the running application, and the high-resolution subclass
    // calls this method through super and then overwrites individual keys. The order matters:
    // whichever put runs last for a key wins.
    UIManager.put("Lorratec.Toolbar.size", new Dimension(66, 72));

    // One RGB value reused for borders and for button and combo box backgrounds, so changing it
    // recolours all of them together. It equals the value returned by getSecondary2, but the two
    // are defined separately, so changing one does not change the other.
    int borderColor = 0x5C7B92;

    // Matte border insets are top, left, bottom, right. This line draws a 1-pixel line only under
    // the search panel. The next line draws a 2-pixel line only on the left of the search options.
    UIManager.put("Lorratec.SearchPanel.border", new BorderUIResource(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(borderColor))));
    UIManager.put("Lorratec.SearchOptions.border", new BorderUIResource(BorderFactory.createMatteBorder(0, 2, 0, 0, new Color(borderColor))));
    UIManager.put("Lorratec.Browser.Label.Border", new BorderUIResource(BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    UIManager.put("Lorratec.Browser.LabelList.border", new BorderUIResource(BorderFactory.createMatteBorder(2, 0, 0, 0, new Color(borderColor))));

    UIManager.put("Lorratec.SearchField.border", new BorderUIResource(BorderFactory.createLineBorder(new Color(borderColor), 1)));
    // Compound border: the outer XP button border, built here with true, wraps a margin border so
    // each button's own margin sits inside the outline. The general Button.border below uses the
    // no-argument form.
    UIManager.put("Lorratec.SearchDefaultButton.Border", new BorderUIResource.CompoundBorderUIResource( //
        new DefaultPlasticXpLookAndFeel.DefaultLorratecXPButtonBorder(true), new BasicBorders.MarginBorder()));
    UIManager.put("Lorratec.SearchField.background", new ColorUIResource(0x85A2B3));
    UIManager.put("Lorratec.Report.LabelCategory.border", new BorderUIResource(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0x85A2B3))));
    UIManager.put("Lorratec.Browser.LabelList.background", new ColorUIResource(0x85A2B3));

    UIManager.put("Lorratec.Border.higlightColor", new ColorUIResource(0xFFAA15));
    UIManager.put("Lorratec.table.alternate.color", new ColorUIResource(0xE1EDF7));
    // Reuses a colour constant from the gray clouds theme class instead of defining a new one
    // here.
    UIManager.put("Lorratec.search.limitation", LorratecPlasticXpTheme.YELLOW_LOW_MEDIUM);

    // Replaces the border of every standard button in the application, not only those in Lorratec
    // panels.
    UIManager.put("Button.border", new BorderUIResource.CompoundBorderUIResource(new DefaultPlasticXpLookAndFeel.DefaultLorratecXPButtonBorder(), new BasicBorders.MarginBorder()));
    UIManager.put("Button.background", new ColorUIResource(borderColor));
    UIManager.put("ComboBox.background", new ColorUIResource(borderColor));
    UIManager.put("CheckBox.foreground", new ColorUIResource(Color.black));
    UIManager.put("RadioButton.foreground", new ColorUIResource(Color.black));
    UIManager.put("Menu.foreground", new ColorUIResource(Color.black));
    UIManager.put("TableHeader.background", new ColorUIResource(0xCAD7DF));
    UIManager.put("TableHeader.foreground", new ColorUIResource(Color.black));
    UIManager.put("TabbedPane.selectHighlight", new ColorUIResource(0xCAD7DF));
    UIManager.put("TabbedPane.darkShadow", new ColorUIResource(0x5C7B92));
    UIManager.put("TabbedPane.foreground", new ColorUIResource(Color.black));
    UIManager.put("TabbedPane.highlight", Color.red);
    UIManager.put("Label.foreground", new ColorUIResource(Color.black));
    UIManager.put("ProgressBar.foreground", new ColorUIResource(0x3B6982));

    UIManager.put("MenuBar.background", new ColorUIResource(0x85A2B3));

    // Selected menu entries draw their text in the light control text colour. The unselected
    // foregrounds set below are black.
    UIManager.put("MenuItem.selectionForeground", controlTextColor);
    UIManager.put("CheckBoxMenuItem.selectionForeground", controlTextColor);
    UIManager.put("RadioButtonMenuItem.selectionForeground", controlTextColor);
    UIManager.put("MenuItem.acceleratorSelectionForeground", controlTextColor);
    UIManager.put("CheckBoxMenuItem.acceleratorSelectionForeground", controlTextColor);
    UIManager.put("RadioButtonMenuItem.acceleratorSelectionForeground", controlTextColor);

    // Each palette getter returns a new ColorUIResource on every call, so each key receives its
    // own instance of the same colour.
    UIManager.put("ComboBox.selectionBackground", getPrimary3());

    UIManager.put("MenuItem.foreground", Color.black);
    UIManager.put("MenuItem.acceleratorForeground", Color.black);
    UIManager.put("CheckBoxMenuItem.foreground", Color.black);
    UIManager.put("CheckBoxMenuItem.acceleratorForeground", Color.black);
    UIManager.put("RadioButtonMenuItem.foreground", Color.black);
    UIManager.put("RadioButtonMenuItem.acceleratorForeground", Color.black);
    UIManager.put("Menu.selectionForeground", controlTextColor);

    UIManager.put("Menu.selectionBackground", new ColorUIResource(0x98B1BE));

    UIManager.put("Lorratec.Toolbar.highlight.backgroundcolor", new ColorUIResource(0xCAD7DF));
    UIManager.put("Lorratec.Toolbar.highlight.foregroundcolor", new ColorUIResource(Color.black));

    UIManager.put("Lorratec.SingleToolbar.buttonWithText.size", new Dimension(66, 66));
    UIManager.put("Lorratec.SingleToolbar.buttonWithoutText.size", new Dimension(50, 50));
    UIManager.put("ToolTip.background", new ColorUIResource(0xFFFFE1));
    UIManager.put("ToolTip.border", BorderUIResource.getBlackLineBorderUIResource());

    // Italic Verdana at the default size, used only for the accelerator text of plain menu items.
    Font font = new Font("Verdana", Font.ITALIC, DefaultFont.getDefaultFontSize());
    UIManager.put("MenuItem.acceleratorFont", font);

    // The font policy is a static setting of PlasticXPLookAndFeel, so plain Verdana at the default
    // size stays in force until another call replaces it.
    PlasticXPLookAndFeel.setFontPolicy(new DefaultPlasticXpLookAndFeel.LorratecPlasticFontPolicy("Verdana", Font.PLAIN, DefaultFont.getDefaultFontSize()));

    UIManager.put("Lorratec.general.foreground", Color.BLACK);
    UIManager.put("Lorratec.general.disabled.foreground", Color.GRAY);

    // The thumb and all its shading keys share one colour, which gives a flat thumb on a primary-2
    // track.
    Color back = getPrimary2();
    Color thumb = getSecondary1();

    // thumb and back are read once from the palette getters, so every scroll bar key below
    // receives the same pair of instances.
    UIManager.put("ScrollBar.darkShadow", thumb);
    UIManager.put("ScrollBar.highlight", thumb);
    UIManager.put("ScrollBar.shadow", thumb);
    UIManager.put("ScrollBar.thumb", thumb);
    UIManager.put("ScrollBar.thumbDarkShadow", thumb);
    UIManager.put("ScrollBar.thumbHighlight", thumb);
    UIManager.put("ScrollBar.thumbShadow", thumb);
    UIManager.put("ScrollBar.background", back);

    // These are the base MPR colours. The high-resolution subclass overwrites some of them after
    // calling this method, for example sagittal becomes cyan.
    UIManager.put("Lorratec.MPR.axialColor", Color.GREEN);
    UIManager.put("Lorratec.MPR.sagittalColor", Color.BLUE);
    UIManager.put("Lorratec.MPR.coronalColor", Color.YELLOW);
    UIManager.put("Lorratec.MPR.nativeColor", Color.GRAY);
    UIManager.put("Lorratec.MPR.reconstructionColor", Color.WHITE);
    UIManager.put("Lorratec.MPR.3D", Color.ORANGE);

    // Messages manager
    UIManager.put("Lorratec.MessagesList.background", getPrimary2());
    // The message list, thread, text and recipient backgrounds all come from palette getters, so
    // they follow any subclass override of those getters.
    UIManager.put("Lorratec.MessagesThread.background", getSecondary3());
    UIManager.put("Lorratec.MessagesThread.border", new BorderUIResource(new MatteBorder(1, 1, 1, 1, new Color(borderColor))));

    UIManager.put("Lorratec.MessageText.background", getPrimary1());
    UIManager.put("Lorratec.MessageText.border", new BorderUIResource(new MatteBorder(1, 1, 1, 1, new Color(borderColor))));

    UIManager.put("Lorratec.AdressRecipient.background", getPrimary1());

    // Installed with false. The high-resolution subclass installs the same factory class with true
    // after this call.
    UIManager.put("Lorratec.Toolbar.EffectsFactory", new RoundedIconEffectsFactoryLight(false));
    // darker() multiplies each RGB component by 0.7 and truncates: 0x76, 0x8C, 0x97 (118, 140,
    // 151) become 82, 98, 105, so the mouse icon colour is 0x526269.
    UIManager.put("Lorratec.mouse.icons.color", (new Color(0x768C97)).darker());

    // The generator receives the primary-2 colour at install time, so a subclass that overrides
    // getPrimary2 changes the colour it gets.
    UIManager.put("Lorratec.Toolbar.MouseIconsGenerator", new MouseIconsGenerator(getPrimary2()));

    UIManager.put("Lorratec.DateChooser.background", new ColorUIResource(Color.WHITE));
    UIManager.put("Lorratec.activity.curve.foreground", Color.BLACK);

    UIManager.put("Lorratec.dialog.title.banner.background", new ColorUIResource(0x85A2B3));
    // Secondary-1 darkened: 0x63879D becomes 0x455E6D (99, 135, 157 times 0.7, truncated). The
    // same darkened colour is reused for label shadows and label category text.
    UIManager.put("Lorratec.dialog.title.banner.foreground", getSecondary1().darker());

    // The notes meta-info text and separator share one darkened shade, but each put builds its own
    // instance.
    UIManager.put("Lorratec.notes.metainfos.foreground", (new ColorUIResource(0x698C9F).darker()));
    UIManager.put("Lorratec.notes.separator.color", (new ColorUIResource(0x698C9F).darker()));
    UIManager.put("Lorratec.notes.highlight.background", new ColorUIResource(0x85A2B3));

    UIManager.put("Lorratec.messages.recipient.background", getSecondary2());
    UIManager.put("Lorratec.messages.recipient.background.selected", new ColorUIResource(0x63879D));
    UIManager.put("Lorratec.messages.recipient.clear.normal.foreground", Color.GRAY);
    UIManager.put("Lorratec.messages.recipient.clear.highlighted.foreground", Color.DARK_GRAY);

    UIManager.put("Lorratec.messages.separator.color", Color.DARK_GRAY);
    UIManager.put("Lorratec.message.background", new ColorUIResource(0x85A2B3));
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

    UIManager.put("Lorratec.previewer.triangle", new ColorUIResource(0x6E8CA1));
    // Stores the static previewer font, so every installation shares that single instance.
    UIManager.put("Lorratec.previewer.font", THEME_FONT_PREVIEWER);
  }

  // ----------------------------------------------------------------------------
  @Override
  public ColorUIResource getControlTextColor() {
    // Returns the same field as getSystemTextColor, so control text and system text always share
    // one colour.
    return controlTextColor;
  }

  // ----------------------------------------------------------------------------
  @Override
  public ColorUIResource getSystemTextColor() {
    return controlTextColor;
  }

  // ----------------------------------------------------------------------------
  @Override
  public ColorUIResource getUserTextColor() {
    // User text stays near-black, while control text uses the light colour.
    return textColor;
  }

  // ----------------------------------------------------------------------------
  protected ColorUIResource getPrimary1() {
    // Primary palette from light to dark: 0xCAD7DF, 0x85A2B3, 0x3B6982. installTheme reads these
    // getters directly, so overriding one retints both the theme and the installed defaults.
    return new ColorUIResource(0xCAD7DF);
  }

  protected ColorUIResource getPrimary2() {
    return new ColorUIResource(0x85A2B3);
  }

  protected ColorUIResource getPrimary3() {
    return new ColorUIResource(0x3B6982);
  }

  /**
   * Secondary palette. Like the primary getters, each call returns a new instance.
   */
  protected ColorUIResource getSecondary1() {
    return new ColorUIResource(0x63879D);
  }

  protected ColorUIResource getSecondary2() {
    return new ColorUIResource(0x5C7B92);
  }

  protected ColorUIResource getSecondary3() {
    return new ColorUIResource(0x98B1BE);
  }

  // ----------------------------------------------------------------------------
  @Override
  public ColorUIResource getWindowBackground() {
    // Near-white background for windows.
    return new ColorUIResource(0xF5F9F9);
  }

  // ----------------------------------------------------------------------------
  @Override
  public ColorUIResource getControlHighlight() {
    return new ColorUIResource(0xAFCACD);
  }

  // ----------------------------------------------------------------------------
  @Override
  public ColorUIResource getControlDarkShadow() {
    return new ColorUIResource(0x6891A7);
  }

  // ----------------------------------------------------------------------------
  @Override
  public FontUIResource getSubTextFont() {
    // Subtext uses a fixed 10-point Tahoma, independent of the size given by DefaultFont.
    return new FontUIResource(new Font("Tahoma", Font.PLAIN, 10));
  }

  // ----------------------------------------------------------------------------
  @Override
  public ColorUIResource getToggleButtonCheckColor() {
    // Toggle button check marks are drawn in black.
    return new ColorUIResource(Color.BLACK);
  }

  // ----------------------------------------------------------------------------
  /**
   * Customiser la barre de menu
   * 
   * @see JMenuBar
   */
  @Override
  public void customizeMenuBar(Frame parent, JMenuBar menu) {
    // Nothing to do
  }

  // ----------------------------------------------------------------------------
  /**
   * Customiser la barre d'outils
   * 
   * @see JToolBar
   */
  @Override
  public void customizeToolBar(Frame parent, JToolBar toolbar) {
    // Nothing to do
  }

  /**
   * Gets the path of the icons of this theme
   * 
   * @param defaultIconsPath
   *          the default icons directory
   * @return the path of the icons
   */
  @Override
  public File getIconsPath(File defaultIconsPath) {
    // Resolves to the plasticxpdark subfolder of the given directory; for example, icons becomes
    // icons/plasticxpdark. The high-resolution subclass does not override this method, so it uses
    // the same folder.
    return new File(defaultIconsPath, "plasticxpdark");
  }

}
