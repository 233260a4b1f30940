package telvetro.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.FontUIResource;

import com.jgoodies.looks.FontPolicy;
import com.jgoodies.looks.FontSet;
import com.jgoodies.looks.FontSets;
import com.jgoodies.looks.plastic.theme.SkyBlue;

import lorratec.awt.DefaultFont;

/**
 * The base of the Plastic XP looks of the suite: the SkyBlue palette, the extension hooks that a
 * look and feel factory must answer, the button border and the font policy shared by the themes.
 */
public class DefaultPlasticXpLookAndFeel extends SkyBlue
{
	/** Font of the texts of the previewer icons, two points smaller than the default font. */
	public static final FontUIResource THEME_FONT_PREVIEWER = new FontUIResource("Comic Sans MS", Font.PLAIN, DefaultFont.getDefaultFontSize(1) - 2);

	/** The look and feels offered by a factory, built on first request. */
	protected Vector lookAndFeels = null;

	/** The index given by the extension manager. */
	private String extensionIndex = "";

	/**
	 * The extension needs no arguments.
	 */
	public boolean loadExtension(Map<String, String> args)
	{
		return true;
	}

	public boolean setIndex(String index)
	{
		// The index is stored as given, null included, and getIndex returns it unchanged.
		extensionIndex = index;
		return true;
	}

	public String getIndex()
	{
		return extensionIndex;
	}

	/**
	 * The extension needs no start-up work.
	 */
	public boolean init(String[] args)
	{
		return true;
	}

	/**
	 * A look and feel extension takes no commands.
	 *
	 * @return null, the answer of extensions to commands they do not know
	 */
	public Object execute(Object command)
	{
		return null;
	}

	/**
	 * Forgets the look and feels built, so that they are built again on next request.
	 */
	public boolean finish()
	{
		// Clearing the list makes the factory build its look and feels again on the next request.
		lookAndFeels = null;
		return true;
	}

	/**
	 * Fonts of the Plastic looks: one family, style and size for controls, menus and titles,
	 * smaller for small texts.
	 */
	public static class LorratecPlasticFontPolicy implements FontPolicy
	{
		private final String family;
		private final int style;
		private final int size;

		public LorratecPlasticFontPolicy(String family, int style, int size)
		{
			this.family = family;
			this.style = style;
			this.size = size;
		}

		@Override
		public FontSet getFontSet(String lafName, UIDefaults table)
		{
			Font font = new Font(family, style, size);
			Font bold = font.deriveFont(Font.BOLD);
			// The small font is two points below the base size but never under 8: size 12 gives
			// 10, and size 9 gives 8.
			Font small = font.deriveFont((float) Math.max(8, size - 2));
			// The FontSets order is control, menu, title, message, small and window title, so only
			// the title and message fonts are bold.
			return FontSets.createDefaultFontSet(font, font, bold, bold, small, font);
		}
	}

	/**
	 * A rounded button border in the colours of the look; with highlight, an outer stroke in
	 * "Lorratec.Border.higlightColor" surrounds it.
	 */
	public static class DefaultLorratecXPButtonBorder extends AbstractBorder
	{
		/** The room between the border and the content. */
		protected Insets INSETS = new Insets(2, 3, 2, 3);
		/** Whether the outer highlight stroke is painted. */
		protected boolean highlight = false;

		public DefaultLorratecXPButtonBorder()
		{
		}

		/**
		 * @param highlight whether the outer highlight stroke is painted
		 */
		public DefaultLorratecXPButtonBorder(boolean highlight)
		{
			this.highlight = highlight;
			// The insets grow by the stroke width on every side so the content clears the extra
			// outer stroke: 2,3,2,3 becomes 3,4,3,4.
			INSETS = new Insets(INSETS.top + getBorderWidth(), INSETS.left + getBorderWidth(),
					INSETS.bottom + getBorderWidth(), INSETS.right + getBorderWidth());
		}

		/**
		 * @return the width of the highlight stroke
		 */
		public int getBorderWidth()
		{
			return 1;
		}

		@Override
		public Insets getBorderInsets(Component c)
		{
			// A copy is returned so callers cannot change INSETS.
			return new Insets(INSETS.top, INSETS.left, INSETS.bottom, INSETS.right);
		}

		@Override
		public Insets getBorderInsets(Component c, Insets insets)
		{
			insets.set(INSETS.top, INSETS.left, INSETS.bottom, INSETS.right);
			return insets;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			// Painting on a copy keeps the antialiasing hint and colours away from the caller's
			// Graphics, and the finally block always disposes of it.
			Graphics2D g2 = (Graphics2D) g.create();
			try
			{
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int inset = 0;
				if (highlight)
				{
					Color highlightColor = UIManager.getColor("Lorratec.Border.higlightColor");
					g2.setColor(highlightColor != null ? highlightColor : Color.ORANGE);
					// Using width - 1 and height - 1 keeps the stroke inside the component bounds.
					g2.drawRoundRect(x, y, width - 1, height - 1, 6, 6);
					inset = getBorderWidth();
				}
				boolean pressed = false;
				boolean rollover = false;
				if (c instanceof AbstractButton)
				{
					ButtonModel model = ((AbstractButton) c).getModel();
					// A button counts as pressed only while it is also armed, so dragging off a
					// held button paints it unpressed.
					pressed = model.isArmed() && model.isPressed();
					rollover = model.isRollover();
				}
				Color border = UIManager.getColor("Button.darkShadow");
				if (border == null)
				{
					border = Color.GRAY;
				}
				if (!c.isEnabled())
				{
					// A disabled button gets a lighter border and no rollover line.
					border = border.brighter();
				}
				g2.setColor(pressed ? border.darker() : border);
				// The main border sits inside the highlight stroke, shrunk by its width on each
				// side.
				g2.drawRoundRect(x + inset, y + inset, width - 1 - 2 * inset, height - 1 - 2 * inset, 5, 5);
				if (rollover && c.isEnabled())
				{
					Color light = UIManager.getColor("Button.focus");
					g2.setColor(light != null ? light : border.brighter());
					// The rollover line lies one pixel inside the main border, so it is two pixels
					// smaller in each dimension.
					g2.drawRoundRect(x + inset + 1, y + inset + 1, width - 3 - 2 * inset, height - 3 - 2 * inset, 4, 4);
				}
			}
			finally
			{
				g2.dispose();
			}
		}
	}
}
