package telvetro.awt;

import java.awt.Frame;
import java.io.File;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.jgoodies.looks.plastic.PlasticTheme;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;

import lorratec.awt.DefaultFont;
import lorratec.awt.ILookAndFeel;
import lorratec.util.System_Out_Display;

/**
 * A Plastic XP look and feel dressed with one of the themes of the suite.
 */
public class LorratecPlasticXpLookAndFeel implements ILookAndFeel
{
	private final String id;
	private final String name;
	private final ILorratecPlasticXpTheme theme;

	/**
	 * @param id the identifier saved in the user preferences
	 * @param name the name shown to the user
	 * @param theme the theme
	 */
	public LorratecPlasticXpLookAndFeel(String id, String name, ILorratecPlasticXpTheme theme)
	{
		this.id = id;
		this.name = name;
		this.theme = theme;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Installs the theme (font policy and the keys of the suite), then the Plastic XP look with
	 * the palette of the theme.
	 */
	@Override
	public void setLookAndFeel(int defaultFontSize)
	{
		try
		{
			// The theme is installed and set as the Plastic theme before the look is installed,
			// because Plastic reads its palette from the theme when it is installed.
			theme.installTheme();
			if (theme instanceof PlasticTheme)
			{
				PlasticLookAndFeel.setPlasticTheme((PlasticTheme) theme);
			}
			UIManager.setLookAndFeel(new PlasticXPLookAndFeel());
			// The font size is applied after the look is installed; otherwise the look's own
			// defaults would replace it.
			DefaultFont.setSwingDefautFontSize();
		}
		catch (Exception e)
		{
			// Failures are recorded, not thrown, so the caller is not told that the look was not
			// changed.
			System_Out_Display.addSaveError(e);
		}
	}

	@Override
	public File getIconsPath(File localIconsPath)
	{
		return theme.getIconsPath(localIconsPath);
	}

	@Override
	public void customizeMenuBar(Frame owner, JMenuBar menuBar)
	{
		theme.customizeMenuBar(owner, menuBar);
	}

	@Override
	public void customizeToolBar(Frame owner, JToolBar toolBar)
	{
		theme.customizeToolBar(owner, toolBar);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
