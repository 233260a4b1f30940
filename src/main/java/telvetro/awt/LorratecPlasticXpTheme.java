/*
 * Supplies a SkyBlue-based Plastic XP theme that also fills the global Swing UIManager table with
 * colors, borders, fonts and helper objects under "Lorratec." keys. The constants declared first
 * form a shared palette. installTheme copies some of them, along with fixed literals and colors
 * from the inherited SkyBlue palette, into that table, and calling it again overwrites the same
 * keys. The other methods report the control text color, leave menu and tool bars untouched and
 * point icon lookup at a theme subfolder.
 */
package telvetro.awt;

import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import com.jgoodies.looks.plastic.theme.SkyBlue;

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
import javax.swing.plaf.basic.BasicBorders;

import lorratec.awt.DefaultFont;
import lorratec.awt.icon.MouseIconsGenerator;
import lorratec.awt.icon.RoundedIconEffectsFactoryClouds;

public class LorratecPlasticXpTheme extends SkyBlue implements ILorratecPlasticXpTheme {
	
	//GRAY COLORS
	public static final ColorUIResource GRAY_DARKEST = new ColorUIResource(64, 64, 64);
	/**
	 * Each gray has equal channels and the shades run from darkest to lightest as the value rises,
	 * from 64 up to 240.
	 */
	public static final ColorUIResource GRAY_DARKER = new ColorUIResource(82, 82, 82);
	public static final ColorUIResource GRAY_DARK = new ColorUIResource(90, 90, 90);	
	public static final ColorUIResource GRAY_MEDIUMDARK = new ColorUIResource(110, 110, 110);
	public static final ColorUIResource GRAY_MEDIUM = new ColorUIResource(128, 128, 128);
	public static final ColorUIResource GRAY_MEDIUMLIGHT = new ColorUIResource(150, 150, 150);
	public static final ColorUIResource GRAY_LIGHT = new ColorUIResource(170, 170, 170);
	public static final ColorUIResource GRAY_LIGHTER = new ColorUIResource(220, 220, 220);
	public static final ColorUIResource GRAY_LIGHTER2 = new ColorUIResource(230, 230, 230);
	public static final ColorUIResource GRAY_LIGHTEST = new ColorUIResource(240, 240, 240);
	public static final ColorUIResource BROWN_LIGHTEST = new ColorUIResource(242, 241, 238);
	
	//BLUE COLORS
	public static final ColorUIResource BLUE_LOW_MEDIUM = new ColorUIResource(166, 202, 240);
	public static final ColorUIResource BLUE_LOW_LIGHTEST = new ColorUIResource(195, 212, 232);
	
	public static final ColorUIResource BLUE_MEDIUM_DARKEST = new ColorUIResource(44, 73, 135);
	public static final ColorUIResource BLUE_MEDIUM_DARK = new ColorUIResource(49, 106, 196);
	public static final ColorUIResource BLUE_MEDIUM_MEDIUM = new ColorUIResource(85, 115, 170);
	public static final ColorUIResource BLUE_MEDIUM_LIGHTEST = new ColorUIResource(172, 210, 248);
	public static final ColorUIResource BLUE_MEDIUM_INBETWEEN = new ColorUIResource(164, 204, 247);
	public static final ColorUIResource BLUE_MEDIUM_SUPER_LIGHTEST = new ColorUIResource(234, 242, 255);
	//GREEN COLORS
	public static final ColorUIResource GREEN_LOW_DARK = new ColorUIResource(75, 148, 75);
	public static final ColorUIResource GREEN_LOW_MEDIUM = new ColorUIResource(112, 190, 112);
	public static final ColorUIResource GREEN_LOW_LIGHTEST = new ColorUIResource(200, 222, 200);
	public static final ColorUIResource GREEN_CHECK = new ColorUIResource(33, 161, 33);
	//PINK COLORS
	public static final ColorUIResource PINK_HIGH_DARK = new ColorUIResource(128, 0, 128);
	public static final ColorUIResource PINK_LOW_DARK = new ColorUIResource(128, 70, 128);	
	public static final ColorUIResource PINK_LOW_MEDIUM = new ColorUIResource(190, 150, 190);
	public static final ColorUIResource PINK_LOW_LIGHTER = new ColorUIResource(233, 207, 233);
	//RED COLORS
	public static final ColorUIResource RED_LOW_DARK = new ColorUIResource(128, 70, 70);	
	public static final ColorUIResource RED_LOW_MEDIUM = new ColorUIResource(190, 112, 112);
	public static final ColorUIResource RED_LOW_LIGHTER = new ColorUIResource(222, 200, 200);
	
	//OTHER COLORS
	public static final ColorUIResource YELLOW_LOW_MEDIUMDARK = new ColorUIResource(182, 149, 18);
	public static final ColorUIResource YELLOW_LOW_MEDIUM = new ColorUIResource(244, 214, 96);
	public static final ColorUIResource YELLOW_LOW_LIGHTEST = new ColorUIResource(249, 225, 131);
	//STATE COLORS
	public static final ColorUIResource BLUE_FOCUS = LorratecPlasticXpTheme.BLUE_MEDIUM_LIGHTEST;	
	public static final ColorUIResource ORANGE_FOCUS = new ColorUIResource(245, 165, 16);
	public static final ColorUIResource YELLOW_FOCUS = new ColorUIResource(255, 223, 63);
	public static final ColorUIResource GRAY_FOCUS = new ColorUIResource(Color.LIGHT_GRAY);
	//OTHER
	public static final FontUIResource THEME_FONT_PREVIEWER = new FontUIResource("Comic Sans MS", Font.PLAIN, DefaultFont.getDefaultFontSize(Font.BOLD)-2);
			
	/**
	 * Set in the constructor to the same instance as textColor and returned by
	 * getControlTextColor, replacing the control text color SkyBlue would otherwise report.
	 */
	private ColorUIResource controlTextColor;
	private ColorUIResource textColor = new ColorUIResource(new Color(40,40,30));
	
	
    public LorratecPlasticXpTheme() {
    	// Field initializers run before this body, so textColor is already built when it is shared
    	// here, and both fields then hold one object.
    	controlTextColor = textColor;
    }
    
    /**
     * Only writes UIManager entries and the static Plastic font policy. Nothing is read back here,
     * so the results appear only in components that look these keys up after the call.
     */
    public void installTheme() { 
      //Toolbar
        UIManager.put("Lorratec.Toolbar.size",  new Dimension(66, 72) );    	
        
        UIManager.put("Lorratec.SearchField.border", new BorderUIResource(BorderFactory.createLineBorder(Color.lightGray,1)));
        // Pairs the button border built with true with a MarginBorder, which pads by each button's
        // own margin, so the content keeps its inset inside the outer border.
        UIManager.put("Lorratec.SearchDefaultButton.Border", new BorderUIResource.CompoundBorderUIResource(new DefaultPlasticXpLookAndFeel.DefaultLorratecXPButtonBorder(true), new BasicBorders.MarginBorder()));
        UIManager.put("Lorratec.Browser.LabelList.Border", new BorderUIResource(BorderFactory.createLineBorder(Color.lightGray,1)));
        UIManager.put("Lorratec.Browser.Label.Border", new BorderUIResource(BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        // The report category border below repeats this hex value as a separate plain Color, so
        // changing one leaves the other as it is.
        UIManager.put("Lorratec.Border.higlightColor", new ColorUIResource(0xffaa15));
        UIManager.put("Lorratec.SearchField.background", GRAY_LIGHTER);
        UIManager.put("Lorratec.Report.LabelCategory.border", new BorderUIResource(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xffaa15))));
        UIManager.put("Lorratec.Browser.LabelList.background", GRAY_LIGHTER);
        
        UIManager.put("Lorratec.table.alternate.color", GRAY_LIGHTEST);
        //Toolbar highlight colors
        UIManager.put("Lorratec.Toolbar.highlight.backgroundcolor", new ColorUIResource(GRAY_MEDIUMDARK));
        UIManager.put("Lorratec.Toolbar.highlight.foregroundcolor", new ColorUIResource(Color.white));       
        //Buttons ->hide the real button border hence 2 borders in one is used
        UIManager.put("Button.border", new BorderUIResource.CompoundBorderUIResource(new DefaultPlasticXpLookAndFeel.DefaultLorratecXPButtonBorder(), new BasicBorders.MarginBorder()));
        //Default font                           
        PlasticXPLookAndFeel.setFontPolicy(new DefaultPlasticXpLookAndFeel.LorratecPlasticFontPolicy("Verdana", Font.PLAIN, DefaultFont.getDefaultFontSize()));
        //MPR: sets the displays lines colors
        UIManager.put("Lorratec.MPR.axialColor", Color.GREEN);
        // Unlike the ColorUIResource entries, these MPR colors are plain Color objects. A
        // component that copies one into a property keeps it when the look and feel changes.
        UIManager.put("Lorratec.MPR.sagittalColor", Color.BLUE);
        UIManager.put("Lorratec.MPR.coronalColor", Color.YELLOW);
        UIManager.put("Lorratec.MPR.nativeColor", Color.GRAY);
        UIManager.put("Lorratec.MPR.reconstructionColor", Color.WHITE);    
        UIManager.put("Lorratec.MPR.3D", Color.ORANGE);
        //Toolbar
        UIManager.put("Lorratec.Toolbar.EffectsFactory", new RoundedIconEffectsFactoryClouds(false));
        // darker scales each channel by 0.7 and truncates, so 118,140,151 becomes 82,98,105, and
        // the result is a plain Color.
        UIManager.put("Lorratec.mouse.icons.color", (new Color(118, 140, 151)).darker());
        // getPrimary2 is evaluated once here, so the generator keeps that color even if the
        // palette changes later.
        UIManager.put("Lorratec.Toolbar.MouseIconsGenerator", new MouseIconsGenerator(getPrimary2()));
        //Dialog title banner
        UIManager.put("Lorratec.dialog.title.banner.background", Color.LIGHT_GRAY);
        UIManager.put("Lorratec.dialog.title.banner.foreground",  Color.DARK_GRAY);
        //Note
        UIManager.put("Lorratec.notes.metainfos.foreground", (new ColorUIResource(0x698c9f)).darker());
        UIManager.put("Lorratec.notes.separator.color", Color.GRAY);
        UIManager.put("Lorratec.notes.highlight.background",Color.LIGHT_GRAY);	 
        //Messages
        //Recipient
        UIManager.put("Lorratec.messages.recipient.background", getSecondary2());
        // The same hex color recurs for unread messages, message borders, label backgrounds and
        // the previewer triangle, and each entry gets its own instance.
        UIManager.put("Lorratec.messages.recipient.background.selected", new ColorUIResource(0x63879d));
        UIManager.put("Lorratec.messages.recipient.clear.normal.foreground",Color.GRAY);
        UIManager.put("Lorratec.messages.recipient.clear.highlighted.foreground", Color.DARK_GRAY);
        UIManager.put("Lorratec.messages.separator.color",  Color.DARK_GRAY);
        //Message
        UIManager.put("Lorratec.message.background",  Color.LIGHT_GRAY);
        // Secondary colors are taken from the inherited SkyBlue palette at call time, as with
        // getSecondary2 above and getSecondary1 below.
        UIManager.put("Lorratec.message.highlight.background",  getSecondary3());
        UIManager.put("Lorratec.message.unread.background",  new ColorUIResource(0x63879d));
        UIManager.put("Lorratec.message.border.color", new ColorUIResource(0x63879d));
        UIManager.put("Lorratec.message.border.unread.color",  Color.WHITE);
        UIManager.put("Lorratec.message.metainfos.foreground",   Color.DARK_GRAY);
        //Labels
        UIManager.put("Lorratec.labels.border.color", Color.DARK_GRAY);
        // darker on a ColorUIResource returns a plain Color, so these shadow entries are not
        // UIResources. The same holds for the notes metainfo color above.
        UIManager.put("Lorratec.labels.shadow.border.color", getSecondary1().darker());
        UIManager.put("Lorratec.labels.background", new ColorUIResource(0x63879d));
        UIManager.put("Lorratec.labels.shadow.background",new ColorUIResource(0x85a2b3));
        UIManager.put("Lorratec.labels.foreground", Color.DARK_GRAY);     
        UIManager.put("Lorratec.labels.shadow.foreground", getSecondary1().darker());
        //Labels printing
        UIManager.put("Lorratec.labels.category.background.color", Color.GRAY);
        UIManager.put("Lorratec.labels.category.foreground.color", Color.WHITE);   
        //Preview Report
        UIManager.put("Lorratec.previewer.triangle", new ColorUIResource(0x63879d));
        // The previewer font size is the default bold size minus 2, fixed when the class is first
        // loaded, so a bold default of 12 gives a 10-point plain font.
        UIManager.put("Lorratec.previewer.font", LorratecPlasticXpTheme.THEME_FONT_PREVIEWER);
        
            
    }

	/**
	 * Returns the shared instance itself, so callers receive the same object as textColor.
	 */
	public ColorUIResource getControlTextColor() {
		return controlTextColor;
	}

	/**
	 * Makes no changes: the menu bar and its parent frame are left as given.
	 */
	public void customizeMenuBar(Frame parent, JMenuBar menuBar) {
		
	}
	
	public void customizeToolBar(Frame parent, JToolBar toolBar) {
		
	}

	/**
	 * Points icon lookup at a "plasticxp" child of the given folder, so icons becomes
	 * icons/plasticxp. The folder is not checked for existence, and a null parent yields the
	 * relative path plasticxp.
	 */
	public File getIconsPath(File defaultIconsPath) {
		return new File(defaultIconsPath, "plasticxp");
	}



}
