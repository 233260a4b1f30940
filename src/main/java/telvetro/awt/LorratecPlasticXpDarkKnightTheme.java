/*
 * Supplies a dark grey color scheme for the JGoodies Plastic XP look and feel. The class extends
 * the library's InvertedColorTheme, so Plastic renderers read its colors and fonts through the
 * overridden getters, while installTheme writes the same palette into the UIManager defaults under
 * standard Swing keys and under custom application keys that other components look up by name. All
 * grey and highlight values come from a few public constants, which the getters, the UIManager
 * entries, the two icon classes and the menu bar and tool bar customizers share. installTheme also
 * swaps whole UI delegates by class name and sets a global Plastic font policy, so its values
 * reach only components whose UI is created or updated after it runs.
 */
package telvetro.awt;

import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import com.jgoodies.looks.plastic.theme.InvertedColorTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JMenuBar;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.plaf.metal.MetalMenuBarUI;

import lorratec.awt.DefaultFont;
import lorratec.awt.icon.MouseIconsGenerator;
import lorratec.awt.icon.RoundedIconEffectsFactoryDark;

/**
 * Theme object that answers color and font queries from the look and feel and, through
 * installTheme, fills the UIManager defaults; most getters return one of the shared constants
 * rather than computing a color.
 */
public class LorratecPlasticXpDarkKnightTheme extends InvertedColorTheme implements ILorratecPlasticXpTheme {

  /**
   * Base greys, ordered from dark to light: dark 24, normal 34, light 54, input 94, each with
   * equal red, green and blue, so every derived surface stays neutral grey.
   */
  public static final ColorUIResource THEME_GENERAL_NORMAL         = new ColorUIResource( 34, 34, 34 ); // #222222
  public static final ColorUIResource THEME_GENERAL_LIGHT          = new ColorUIResource( 54, 54, 54 ); // #363636 = general normal + 20
  public static final ColorUIResource THEME_GENERAL_DARK           = new ColorUIResource( 24, 24, 24 ); // #181818 = general normal - 10
  public static final ColorUIResource THEME_GENERAL_INPUT          = new ColorUIResource( 94, 94, 94 ); // #5E5E5E = general normal + 60
  /**
   * The only non-grey base color; it is reused for selections, progress bars, toggle buttons and
   * focused table cells, so changing it recolors all of them together.
   */
  public static final ColorUIResource THEME_GENERAL_HIGHLIGHT      = new ColorUIResource( 69, 109, 140 );// #456D8C

  /**
   * Text greys run from disabled 80 through normal 180 to highlighted 230, so disabled text at 80
   * sits only slightly above the light background at 54.
   */
  public static final ColorUIResource THEME_TEXT_COLOR_DISABLED    = new ColorUIResource( 80, 80, 80 );
  public static final ColorUIResource THEME_TEXT_COLOR_NORMAL      = new ColorUIResource( 180, 180, 180 );
  public static final ColorUIResource THEME_TEXT_COLOR_HIGHLIGHTED = new ColorUIResource( 230, 230, 230 );
  public static final ColorUIResource THEME_TEXT_COLOR_WARNING     = new ColorUIResource( Color.RED );
  public static final ColorUIResource THEME_TEXT_COLOR_DARK        = new ColorUIResource( 20, 20, 20 );

  /**
   * Selection colors are aliases, not copies: the selection foreground is the same object as the
   * highlighted text color and the selection background the same object as the general highlight.
   */
  public static final ColorUIResource THEME_TEXT_COLOR_SELECTION_FG = LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_HIGHLIGHTED;
  public static final ColorUIResource THEME_TEXT_COLOR_SELECTION_BG = LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_HIGHLIGHT;

  /**
   * Alpha 0 makes anything painted with this color invisible; it is used to hide focus rectangles
   * and to give zero-width matte borders a color.
   */
  public static final ColorUIResource TRANSPARENT = new ColorUIResource( new Color( 0, 0, 0, 0 ) );

  /**
   * Font size comes from DefaultFont at class load time, so a size change made later through
   * DefaultFont does not reach this constant.
   */
  public static final FontUIResource THEME_FONT_GENERAL = new FontUIResource( "Arial", Font.PLAIN, DefaultFont.getDefaultFontSize( 1 ) );
  /**
   * Two points smaller than the general font, computed from the same default size.
   */
  public static final FontUIResource THEME_FONT_PREVIEWER = new FontUIResource( "Comic Sans MS", Font.PLAIN,
                                                                                DefaultFont.getDefaultFontSize( 1 ) - 2 );

  public LorratecPlasticXpDarkKnightTheme() {
    super();
  }

  /**
   * Writes every UIManager entry the theme needs; the constants it uses are ColorUIResource and
   * BorderUIResource instances, so Swing treats them as look-and-feel defaults that a later
   * look-and-feel switch may replace.
   */
  @SuppressWarnings("cast")
  public void installTheme() {
    // Menu, menu item and accelerator keys all map normal text to 180 and selected text to 230,
    // matching getMenuForeground and getMenuSelectedForeground.
    UIManager.put( "menutext", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );

    UIManager.put( "Menu.foreground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    UIManager.put( "Menu.selectionForeground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_HIGHLIGHTED );

    UIManager.put( "MenuItem.foreground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    UIManager.put( "MenuItem.disabledForeground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_DISABLED );
    UIManager.put( "MenuItem.selectionForeground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_HIGHLIGHTED );
    UIManager.put( "MenuItem.acceleratorSelectionForeground", THEME_TEXT_COLOR_HIGHLIGHTED );

    UIManager.put( "CheckBoxMenuItem.selectionForeground", THEME_TEXT_COLOR_HIGHLIGHTED );
    UIManager.put( "RadioButtonMenuItem.selectionForeground", THEME_TEXT_COLOR_HIGHLIGHTED );
    UIManager.put( "CheckBoxMenuItem.acceleratorSelectionForeground", THEME_TEXT_COLOR_HIGHLIGHTED );
    UIManager.put( "RadioButtonMenuItem.acceleratorSelectionForeground", THEME_TEXT_COLOR_HIGHLIGHTED );

    // Text input fields get the input grey 94 as background with normal text 180 on top.
    UIManager.put( "TextField.background", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_INPUT );
    UIManager.put( "PasswordField.background", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_INPUT );
    UIManager.put( "TextField.foreground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    UIManager.put( "PasswordField.foreground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    // Each border key gets its own newly built one-pixel line border in the light grey; the
    // instances are not shared between keys.
    UIManager.put( "TextField.border", new BorderUIResource( BorderFactory.createLineBorder( LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT, 1 ) ) );
    // Inactive text in fields and areas uses the darkest grey, 24, the same value as menu and
    // tooltip backgrounds.
    UIManager.put( "TextField.inactiveForeground", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_DARK );
    UIManager.put( "PasswordField.border", new BorderUIResource( BorderFactory.createLineBorder( LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT, 1 ) ) );

    UIManager.put( "TextArea.background", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_INPUT );
    UIManager.put( "TextArea.foreground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    UIManager.put( "TextArea.inactiveForeground", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_DARK );

    // The editor pane is the only text component given a white background here; its foreground is
    // left to the look and feel.
    UIManager.put( "EditorPane.background", new ColorUIResource( Color.WHITE ) );

    UIManager.put( "TitledBorder.titleColor", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );

    UIManager.put( "List.background", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_INPUT );

    // Replaces the look and feel's check box and radio button icons with the nested classes below,
    // which paint with the theme constants.
    UIManager.put( "CheckBox.icon", new CustomCheckBoxIcon() );
    UIManager.put( "RadioButton.icon", new CustomRadionButtonIcon() );

    UIManager.put( "ProgressBar.border", new BorderUIResource( BorderFactory.createLineBorder( LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT, 1 ) ) );
    UIManager.put( "ProgressBar.foreground", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_HIGHLIGHT );

    UIManager.put( "Tree.background", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_INPUT );
    // A transparent text background lets tree rows show the input-grey tree background through
    // them.
    UIManager.put( "Tree.textBackground", LorratecPlasticXpDarkKnightTheme.TRANSPARENT );

    UIManager.put( "ToolTip.foreground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    UIManager.put( "ToolTip.background", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_DARK );
    UIManager.put( "ToolTip.foregroundInactive", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    UIManager.put( "ToolTip.border", new BorderUIResource( BorderFactory.createLineBorder( LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT, 1 ) ) );

    // UIDefaults.put with a null value removes the key instead of storing null, so lookup of the
    // combo box backgrounds falls through to the look and feel's own values.
    UIManager.put( "ComboBox.background", null );
    UIManager.put( "ComboBox.foreground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    UIManager.put( "ComboBox.selectionBackground", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_HIGHLIGHT );
    UIManager.put( "ComboBox.selectionForeground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_HIGHLIGHTED );
    UIManager.put( "ComboBox.disabledBackground", null );
    UIManager.put( "ComboBox.disabledForeground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_DISABLED );

    // Button and toggle button borders pair a border class from DefaultPlasticXpLookAndFeel with a
    // MarginBorder, so each button's own margin is still added inside the outer border.
    UIManager.put( "Button.background", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_DARK );
    UIManager.put( "Button.border",
                   new BorderUIResource.CompoundBorderUIResource( new DefaultPlasticXpLookAndFeel.DefaultLorratecXPButtonBorder(),
                                                                  new BasicBorders.MarginBorder() ) );
    UIManager.put( "ToggleButton.border",
                   new BorderUIResource.CompoundBorderUIResource( new DefaultPlasticXpLookAndFeel.DefaultLorratecXPButtonBorder(),
                                                                  new BasicBorders.MarginBorder() ) );
    UIManager.put( "ToggleButton.select", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_HIGHLIGHT );

    // Sets a process-wide font policy on PlasticXPLookAndFeel built from the name, style and size
    // of THEME_FONT_GENERAL, keeping Plastic's fonts in line with the font getters below.
    PlasticXPLookAndFeel.setFontPolicy( new DefaultPlasticXpLookAndFeel.LorratecPlasticFontPolicy( LorratecPlasticXpDarkKnightTheme.THEME_FONT_GENERAL.getFontName(),
                                                                                                  LorratecPlasticXpDarkKnightTheme.THEME_FONT_GENERAL.getStyle(),
                                                                                                  LorratecPlasticXpDarkKnightTheme.THEME_FONT_GENERAL.getSize() ) );

    // Tables sit on the light grey 54 with input-grey 94 grid lines, and focused or selected cells
    // switch to the highlight color with text at 230.
    UIManager.put( "TableHeader.background", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_NORMAL );
    UIManager.put( "TableHeader.cellBorder", new BorderUIResource( BorderFactory.createLineBorder( THEME_GENERAL_INPUT ) ) );
    UIManager.put( "Table.focusCellBackground", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_HIGHLIGHT );
    UIManager.put( "Table.focusCellForeground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_HIGHLIGHTED );
    UIManager.put( "Table.highlight", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_HIGHLIGHT );
    UIManager.put( "Table.selectionBackground", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_HIGHLIGHT );
    UIManager.put( "Table.selectionForeground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_HIGHLIGHTED );
    UIManager.put( "Table.background", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT );
    UIManager.put( "Table.gridColor", THEME_GENERAL_INPUT );
    // A matte border with all four insets at 0 takes no space and paints nothing, so scroll panes
    // around tables show no frame.
    UIManager.put( "Table.scrollPaneBorder",
                   new BorderUIResource( BorderFactory.createMatteBorder( 0,
                                                                          0,
                                                                          0,
                                                                          0,
                                                                          LorratecPlasticXpDarkKnightTheme.TRANSPARENT ) ) );

    // Components created after this call use the basic tabbed pane delegate in place of Plastic's,
    // and the TabbedPane keys that follow are set for that delegate.
    UIManager.put( "TabbedPaneUI", BasicTabbedPaneUI.class.getName() );
    // The boolean is autoboxed to Boolean.FALSE when stored.
    UIManager.put( "TabbedPane.tabsOverlapBorder", false );
    UIManager.put( "TabbedPane.selected", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT );
    UIManager.put( "TabbedPane.highlight", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_INPUT );
    UIManager.put( "TabbedPane.background", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_NORMAL );
    // Wraps the input grey in a new ColorUIResource with the same value (94, 94, 94) rather than
    // reusing the constant.
    UIManager.put( "TabbedPane.shadow", new ColorUIResource( THEME_GENERAL_INPUT ) );
    // Tabs get 5 pixels of padding on the left and right and none above or below.
    UIManager.put( "TabbedPane.tabInsets", new InsetsUIResource( 0, 5, 0, 5 ) );

    // The split pane divider gets one-pixel light lines on its left and right edges only, while
    // the split pane itself gets the empty zero-inset border.
    UIManager.put( "SplitPaneDivider.border",
                   new BorderUIResource( BorderFactory.createMatteBorder( 0,
                                                                          1,
                                                                          0,
                                                                          1,
                                                                          LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT ) ) );
    UIManager.put( "SplitPane.border",
                   new BorderUIResource( BorderFactory.createMatteBorder( 0,
                                                                          0,
                                                                          0,
                                                                          0,
                                                                          LorratecPlasticXpDarkKnightTheme.TRANSPARENT ) ) );
    UIManager.put( "ScrollPane.border",
                   new BorderUIResource( BorderFactory.createMatteBorder( 0,
                                                                          0,
                                                                          0,
                                                                          0,
                                                                          LorratecPlasticXpDarkKnightTheme.TRANSPARENT ) ) );

    // Every scroll bar thumb and edge key uses the input grey 94 on a 54 track, so the thumb is
    // drawn as one flat tone.
    UIManager.put( "ScrollBar.darkShadow", THEME_GENERAL_INPUT );
    UIManager.put( "ScrollBar.highlight", THEME_GENERAL_INPUT );
    UIManager.put( "ScrollBar.shadow", THEME_GENERAL_INPUT );
    UIManager.put( "ScrollBar.thumb", THEME_GENERAL_INPUT );
    UIManager.put( "ScrollBar.thumbDarkShadow", THEME_GENERAL_INPUT );
    UIManager.put( "ScrollBar.thumbHighlight", THEME_GENERAL_INPUT );
    UIManager.put( "ScrollBar.thumbShadow", THEME_GENERAL_INPUT );
    UIManager.put( "ScrollBar.background", THEME_GENERAL_LIGHT );

    // Transparent focus colors hide focus rectangles on tabs, check boxes, radio buttons, buttons
    // and sliders while keyboard focus still works.
    UIManager.put( "TabbedPane.focus", TRANSPARENT );
    UIManager.put( "CheckBox.focus", TRANSPARENT );
    UIManager.put( "RadioButton.focus", TRANSPARENT );
    UIManager.put( "Button.focus", TRANSPARENT );
    UIManager.put( "Slider.focus", TRANSPARENT );

    // Sliders switch to the basic delegate, with the highlight, shadow and tick colors set for it.
    UIManager.put( "SliderUI", BasicSliderUI.class.getName() );
    UIManager.put( "Slider.highlight", THEME_GENERAL_INPUT );
    UIManager.put( "Slider.shadow", THEME_GENERAL_INPUT );
    UIManager.put( "Slider.tickColor", THEME_TEXT_COLOR_NORMAL );

    // Menu bars use Metal's delegate, which reads MenuBar.gradient; the list follows Metal's
    // layout of two Float ratios followed by three colors.
    UIManager.put( "MenuBarUI", MetalMenuBarUI.class.getName() );
    // The first gradient color is the normal grey brightened: 34 divided by 0.7 is 48.57,
    // truncated to 48, giving (48, 48, 48), wrapped in ColorUIResource because brighter returns a
    // plain Color.
    UIManager.put( "MenuBar.gradient", Arrays.asList( new Object[] { new Float( 1f ),
                                                                       new Float( 0f ),
                                                                       new ColorUIResource(
                                                                                          LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_NORMAL.brighter() ),
                                                                       LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_DARK,
                                                                       LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_DARK } ) );

    // The remaining keys are custom application keys read elsewhere by name; their values mix
    // ColorUIResource, plain Color, Dimension, String, arrays and factory objects, so each reader
    // must cast to the type stored here.
    UIManager.put( "Lorratec.general.foreground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    UIManager.put( "Lorratec.general.disabled.foreground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_DARK );
    UIManager.put( "Lorratec.SearchField.border",
                   new BorderUIResource( BorderFactory.createLineBorder( LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT,
                                                                         1 ) ) );
    UIManager.put( "Lorratec.SearchField.background", THEME_GENERAL_NORMAL );
    // The invalid-input background is the only warm, non-grey fill in the theme and is paired with
    // the dark text color 20.
    UIManager.put( "Lorratec.SearchField.background.invalid", new ColorUIResource( 179, 132, 34 ) );
    UIManager.put( "Lorratec.SearchField.background.normal", THEME_GENERAL_INPUT );
    UIManager.put( "Lorratec.SearchField.foreground.invalid", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_DARK );
    UIManager.put( "Lorratec.SearchField.foreground.normal", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    UIManager.put( "Lorratec.SearchField.foreground.default", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_DARK );
    UIManager.put( "Lorratec.InfoPanal.foreground.normal", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    UIManager.put( "Lorratec.InfoPanal.foreground.warning", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_WARNING );

    UIManager.put( "Lorratec.BalloonTip.foreground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    UIManager.put( "Lorratec.BalloonTip.background", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_NORMAL );
    UIManager.put( "Lorratec.BalloonTip.bordercolor", LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT );

    // These are plain Color constants, not ColorUIResource, so they are not marked as
    // look-and-feel defaults.
    UIManager.put( "Lorratec.MPR.axialColor", Color.GREEN );
    UIManager.put( "Lorratec.MPR.sagittalColor", Color.BLUE );
    UIManager.put( "Lorratec.MPR.coronalColor", Color.YELLOW );
    UIManager.put( "Lorratec.MPR.nativeColor", Color.GRAY );
    UIManager.put( "Lorratec.MPR.reconstructionColor", Color.WHITE );
    UIManager.put( "Lorratec.MPR.3D", Color.ORANGE );

    UIManager.put( "Lorratec.Toolbar.highlight.backgroundcolor", THEME_GENERAL_LIGHT );
    UIManager.put( "Lorratec.Toolbar.highlight.foregroundcolor", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );

    // Toolbar sizes in pixels: 66 by 66 for buttons with text, 50 by 50 without, and 66 by 72 for
    // the toolbar.
    UIManager.put( "Lorratec.SingleToolbar.buttonWithText.size", new Dimension( 66, 66 ) );
    UIManager.put( "Lorratec.SingleToolbar.buttonWithoutText.size", new Dimension( 50, 50 ) );
    UIManager.put( "Lorratec.Toolbar.size", new Dimension( 66, 72 ) );
    // Stores a single factory instance that every reader of this key shares; the false argument is
    // passed through as is.
    UIManager.put( "Lorratec.Toolbar.EffectsFactory", new RoundedIconEffectsFactoryDark( false ) );

    UIManager.put( "Lorratec.mouse.icons.color", new Color( 200, 200, 200 ) );
    // getPrimary2 returns the normal grey 34, so the generator is built from the same base grey as
    // window backgrounds.
    UIManager.put( "Lorratec.Toolbar.MouseIconsGenerator", new MouseIconsGenerator( getPrimary2() ) );

    // Both arrays hold two entries; fractions 0 and 1 are stored beside two colors running from
    // the brightened grey (48, 48, 48) down to the normal grey 34.
    UIManager.put( "Lorratec.Toolbar.browser.gradient.repartition", new float[] { 0.0f, 1.0f } );
    UIManager.put( "Lorratec.Toolbar.browser.gradient.colors",
                   new Color[] { new ColorUIResource( THEME_GENERAL_NORMAL.brighter() ), THEME_GENERAL_NORMAL } );

    UIManager.put( "Lorratec.OptionsPanel.foreground.normal", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    UIManager.put( "Lorratec.OptionsPanel.foreground.changed", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_WARNING );

    // Stored as strings, not Color objects, so UIManager.get returns a String for these keys;
    // #B4B4B4 is hex for 180, 180, 180, the normal text color.
    UIManager.put( "Lorratec.report.label.name", "#B4B4B4" );
    UIManager.put( "Lorratec.report.label.delete", "#FF0000" );

    UIManager.put( "Lorratec.browser.table.background", THEME_GENERAL_LIGHT );
    // The alternate row grey 70 lies between the table background 54 and the input grey 94.
    UIManager.put( "Lorratec.table.alternate.color", new ColorUIResource( new Color( 70, 70, 70 ) ) );

    UIManager.put( "Lorratec.DateChooser.background", THEME_GENERAL_NORMAL );

    UIManager.put( "Lorratec.activity.curve.foreground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );

    UIManager.put( "Lorratec.dialog.title.banner.background", THEME_GENERAL_LIGHT );
    UIManager.put( "Lorratec.dialog.title.banner.foreground", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );

    UIManager.put( "Lorratec.notes.metainfos.foreground", Color.GRAY );
    UIManager.put( "Lorratec.notes.separator.color", Color.DARK_GRAY );
    UIManager.put( "Lorratec.notes.highlight.background", THEME_GENERAL_DARK );

    UIManager.put( "Lorratec.messages.recipient.background", Color.DARK_GRAY );
    UIManager.put( "Lorratec.messages.recipient.background.selected", THEME_GENERAL_DARK );
    UIManager.put( "Lorratec.messages.recipient.clear.normal.foreground",
                   LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_DISABLED );
    UIManager.put( "Lorratec.messages.recipient.clear.highlighted.foreground",
                   LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    UIManager.put( "Lorratec.messages.separator.color", Color.DARK_GRAY );

    UIManager.put( "Lorratec.message.background", THEME_GENERAL_LIGHT );
    UIManager.put( "Lorratec.message.highlight.background", THEME_GENERAL_DARK );
    UIManager.put( "Lorratec.message.unread.background", THEME_GENERAL_INPUT );
    UIManager.put( "Lorratec.message.border.color", THEME_GENERAL_LIGHT );
    UIManager.put( "Lorratec.message.border.unread.color", LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL );
    UIManager.put( "Lorratec.message.metainfos.foreground", Color.GRAY );

    UIManager.put( "Lorratec.labels.border.color", Color.GRAY );
    UIManager.put( "Lorratec.labels.shadow.border.color", Color.GRAY );
    UIManager.put( "Lorratec.labels.background", THEME_GENERAL_LIGHT );
    UIManager.put( "Lorratec.labels.shadow.background", Color.DARK_GRAY );
    UIManager.put( "Lorratec.labels.foreground", Color.LIGHT_GRAY );
    UIManager.put( "Lorratec.labels.shadow.foreground", Color.GRAY );
    UIManager.put( "Lorratec.labels.category.background.color", Color.DARK_GRAY );
    UIManager.put( "Lorratec.labels.category.foreground.color", Color.LIGHT_GRAY );

    // Built as a new ColorUIResource with the same value as THEME_GENERAL_LIGHT, so it does not
    // follow a change to that constant.
    UIManager.put( "Lorratec.screen.config.background", new ColorUIResource( 54, 54, 54 ) );

    // Same RGB as THEME_TEXT_COLOR_DISABLED but a separate object, so it too must be changed on
    // its own.
    UIManager.put( "Lorratec.previewer.triangle", new ColorUIResource( 80, 80, 80 ) );
    UIManager.put( "Lorratec.previewer.font", THEME_FONT_PREVIEWER );
  }

  /**
   * Every font getter returns the one general font constant, so system, control, menu, user, sub
   * and window title text all share a single face, style and size.
   */
  public FontUIResource getSystemTextFont() {
    return LorratecPlasticXpDarkKnightTheme.THEME_FONT_GENERAL;
  }

  public FontUIResource getControlTextFont() {
    return LorratecPlasticXpDarkKnightTheme.THEME_FONT_GENERAL;
  }

  public FontUIResource getMenuTextFont() {
    return LorratecPlasticXpDarkKnightTheme.THEME_FONT_GENERAL;
  }

  public FontUIResource getUserTextFont() {
    return LorratecPlasticXpDarkKnightTheme.THEME_FONT_GENERAL;
  }

  public FontUIResource getSubTextFont() {
    return LorratecPlasticXpDarkKnightTheme.THEME_FONT_GENERAL;
  }

  public FontUIResource getWindowTitleFont() {
    return LorratecPlasticXpDarkKnightTheme.THEME_FONT_GENERAL;
  }

  /**
   * System, user and control text use normal grey 180; the inactive variants drop to 80.
   */
  public ColorUIResource getSystemTextColor() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL;
  }

  public ColorUIResource getUserTextColor() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL;
  }

  public ColorUIResource getControlTextColor() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL;
  }

  public ColorUIResource getInactiveControlTextColor() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_DISABLED;
  }

  public ColorUIResource getInactiveSystemTextColor() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_DISABLED;
  }

  /**
   * Text selection paints highlighted text at 230 over the blue-grey highlight, the same pair used
   * for tables and combo boxes.
   */
  public ColorUIResource getTextHighlightColor() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_SELECTION_BG;
  }

  public ColorUIResource getHighlightedTextColor() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_SELECTION_FG;
  }

  /**
   * Window, window title and desktop backgrounds share the normal grey 34, and active and inactive
   * titles look the same.
   */
  public ColorUIResource getWindowBackground() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_NORMAL;
  }

  public ColorUIResource getWindowTitleForeground() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL;
  }
  public ColorUIResource getWindowTitleInactiveForeground() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL;
  }
  public ColorUIResource getWindowTitleBackground() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_NORMAL;
  }
  public ColorUIResource getWindowTitleInactiveBackground() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_NORMAL;
  }

  public ColorUIResource getDesktopColor() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_NORMAL;
  }

  /**
   * Menus sit on the darkest grey 24 and turn to the light grey 54 when selected, matching the
   * dark menu bar set in customizeMenuBar.
   */
  public ColorUIResource getMenuBackground() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_DARK;
  }
  public ColorUIResource getMenuForeground() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL;
  }
  public ColorUIResource getMenuSelectedBackground() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT;
  }
  public ColorUIResource getMenuSelectedForeground() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_HIGHLIGHTED;
  }
  public ColorUIResource getMenuDisabledForeground() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_DISABLED;
  }
  public ColorUIResource getAcceleratorForeground() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_NORMAL;
  }
  public ColorUIResource getAcceleratorSelectedForeground() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_HIGHLIGHTED;
  }

  /**
   * Separator background and foreground are the same light grey, so a separator shows as one flat
   * line.
   */
  public ColorUIResource getSeparatorBackground() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT;
  }

  public ColorUIResource getSeparatorForeground() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT;
  }

  /*
   * The following methods are used by the Plastic renderers to determine the
   * color of various UI elements.
   */

  protected ColorUIResource getPrimary1() {
    // The primary and secondary triples return the same three greys in the same order, 1 darkest
    // (24), 2 normal (34), 3 lightest (54), so renderers that pick either family get identical
    // tones.
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_DARK;
  }

  /**
   * Also read by installTheme for the mouse icons generator, so changing this changes that
   * generator's input.
   */
  protected ColorUIResource getPrimary2() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_NORMAL;
  }

  protected ColorUIResource getPrimary3() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT;
  }

  protected ColorUIResource getSecondary1() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_DARK;
  }

  protected ColorUIResource getSecondary2() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_NORMAL;
  }

  protected ColorUIResource getSecondary3() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT;
  }

  /**
   * Control surfaces use the normal grey 34, the same as window backgrounds.
   */
  @Override
  public ColorUIResource getControl() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_NORMAL;
  }

  /**
   * Brightening the light grey gives 54 divided by 0.7, about 77.14, truncated to (77, 77, 77); a
   * fresh ColorUIResource is built on every call.
   */
  @Override
  public ColorUIResource getControlInfo() {
    return new ColorUIResource( LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT.brighter() );
  }

  @Override
  public ColorUIResource getControlDisabled() {
    return LorratecPlasticXpDarkKnightTheme.THEME_TEXT_COLOR_DISABLED;
  }

  /**
   * Highlight, shadow and dark shadow all return the light grey 54, so anything drawn with these
   * three keys shares one tone.
   */
  @Override
  public ColorUIResource getControlHighlight() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT;
  }

  @Override
  public ColorUIResource getControlShadow() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT;
  }

  @Override
  public ColorUIResource getControlDarkShadow() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT;
  }

  @Override
  public ColorUIResource getFocusColor() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT;
  }

  /**
   * Every primary control variant returns the light grey 54 as well.
   */
  @Override
  public ColorUIResource getPrimaryControl() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT;
  }

  @Override
  public ColorUIResource getPrimaryControlShadow() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT;
  }

  @Override
  public ColorUIResource getPrimaryControlDarkShadow() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT;
  }

  @Override
  public ColorUIResource getPrimaryControlInfo() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT;
  }

  @Override
  public ColorUIResource getPrimaryControlHighlight() {
    return LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_LIGHT;
  }

  /**
   * Gives the menu bar the darkest grey and a one-pixel light line along its bottom edge only,
   * matte insets being top, left, bottom, right.
   */
  public void customizeMenuBar(Frame parent, JMenuBar menuBar) {
    menuBar.setBackground(LorratecPlasticXpDarkKnightTheme.THEME_GENERAL_DARK);
    menuBar.setBorder(new BorderUIResource(BorderFactory.createMatteBorder(0, 0, 1, 0, THEME_GENERAL_LIGHT)));
  }

  /**
   * The toolbar gets a fixed grey 45, between the normal 34 and light 54, plus the same one-pixel
   * bottom line as the menu bar.
   */
  public void customizeToolBar(Frame parent, JToolBar toolBar) {
    toolBar.setBackground(new ColorUIResource(new Color(45, 45, 45)));
    toolBar.setBorder(new BorderUIResource(BorderFactory.createMatteBorder(0, 0, 1, 0, THEME_GENERAL_LIGHT)));
  }
  
  /**
   * Returns the Dark subfolder of the given folder without checking that it exists; it is built
   * from the argument, so a null argument resolves against the current directory.
   */
  public File getIconsPath( final File defaultIconsPath ) {
    return new File( defaultIconsPath, "Dark" );
  }

  /**
   * Check box icon painted from the theme constants; the check mark is drawn only when the
   * component is a JCheckBox and selected, otherwise an empty box is shown.
   */
  public static class CustomCheckBoxIcon implements Icon, UIResource {

    public void paintIcon( final Component c,
                           final Graphics  g,
                           final int       x,
                           final int       y ) {
      // Assumes a Graphics2D, which Swing painting supplies; any other Graphics subclass would
      // throw ClassCastException here.
      Graphics2D g2 = (Graphics2D)g;
      g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      g2.setColor( THEME_GENERAL_LIGHT );
      // Fills a 12 by 12 square starting 2 pixels in from the given origin.
      g2.fillRect( x+2, y+2, 12, 12 );
      g2.setColor( THEME_GENERAL_INPUT );
      // drawRect with size 11 covers 12 pixels, from x+2 to x+13, so the outline lies on the edge
      // of the filled square.
      g2.drawRect( x+2, y+2, 11, 11 );
      if( ( c instanceof JCheckBox ) && ( ((JCheckBox)c).isSelected() ) ) {
        g2.setColor( Color.WHITE );
        g2.setStroke( new BasicStroke( 2f ) );
        // A 2-pixel white stroke runs down from (x+3, y+7) to (x+8, y+11), then up to (x+13, y+2),
        // giving a short left arm and a long right arm that ends at the box's top right.
        g2.drawLine( x+3, y+7, x+8, y+11 );
        g2.drawLine( x+8, y+11, x+13, y+2 );
      }
    }

    /**
     * Reported size in pixels, used by Swing to lay out the label next to the icon.
     */
    public int getIconWidth() {
      return 13;
    }

    public int getIconHeight() {
      return 13;
    }
    
  }

  /**
   * Radio button icon: a light grey disc with an input-grey ring, plus a white dot when the
   * component is a selected JRadioButton.
   */
  public static class CustomRadionButtonIcon implements Icon, UIResource {

    public void paintIcon( final Component c,
                           final Graphics  g,
                           final int       x,
                           final int       y ) {
      Graphics2D g2 = (Graphics2D)g;
      g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      g2.setColor( THEME_GENERAL_LIGHT );
      // fillOval and drawOval use the same 12 by 12 bounds at the origin, so the ring outlines the
      // disc.
      g2.fillOval( x, y, 12, 12 );
      g2.setColor( THEME_GENERAL_INPUT );
      g2.drawOval( x, y, 12, 12 );
      // The 7-pixel dot is inset 3 pixels from the top left corner, placing it near the disc's
      // center.
      if( ( c instanceof JRadioButton ) && ( ((JRadioButton)c).isSelected() ) ) {
        g2.setColor( Color.WHITE );
        g2.fillOval( x+3, y+3, 7, 7 );
      }
    }

    /**
     * Reported as 12 by 12 pixels, one pixel smaller in each direction than the check box icon.
     */
    public int getIconWidth() {
      return 12;
    }

    public int getIconHeight() {
      return 12;
    }
    
  }

}
