package lorratec.generic;

import java.io.File;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JToolTip;

import lorratec.awt.JMultiLineToolTip;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;

/** Service class for help message texts retrieval. <br>
 * The current implementation reads the help messages from the HelpTexts_&lt;language&gt;.help file<br>
 * in the data directory under the localBasePath property, falling back to the english file*/
public class HelpTexts implements ConfigurationFileCommon.IConfigurationFileListener{
	
	/**
	 * Static and shared by all instances; entries loaded later with the same name replace earlier
	 * ones.
	 */
	private static Hashtable content = new Hashtable();
	
	private static final int	STATUS_NOT_INITIALISED = 0;
	private static final int	STATUS_INITIALISED = 1;
	private static final int	STATUS_ERROR_ON_INITIALISATION = 2;
	private static int status = STATUS_NOT_INITIALISED;
	
	private static HelpTexts instance = null;

	/** Button whose tooltip is a multi-line tooltip */
	public static class JMultipleLineToolTipButton extends JButton {
		public JMultipleLineToolTipButton(String text) {
			super(text);
		}
		@Override
	    public JToolTip createToolTip() {
	        return new JMultiLineToolTip();
	    }
	}
	
	/** Singleton
	 * @return instance of this class */
	public static HelpTexts getInstance() {
		// Lazy creation is not synchronised.
		if (instance != null) {return instance;}
		instance = new HelpTexts();
		instance.initTables();
		return instance;
	}
	
	private void initTables() {
		File f = null;
		try {
			// The language file is chosen by translating "ENG" into the current language code.
			f = new File( thisLorratecApplication.getProperties("localBasePath") + File.separator + "data" + File.separator + "HelpTexts_" + Language.translate("ENG") + ".help");
			ConfigurationFile config = new ConfigurationFile(f);
			config.setTrailingCommentsAllowed(false);
			config.load(this);
			status = STATUS_INITIALISED;
		} catch (Throwable t) {
			System_Out_Display.addSaveMsg(t,"HelpText.initTable: impossible to load [" + f + "]. Trying english texts instead");
			try {
				f = new File( thisLorratecApplication.getProperties("localBasePath") + File.separator + "data" + File.separator + "HelpTexts_ENG.help");
				ConfigurationFile config = new ConfigurationFile(f);
				config.setTrailingCommentsAllowed(false);
				config.load(this);
				status = STATUS_INITIALISED;
			} catch (Throwable tt) {
				System_Out_Display.addSaveError(tt,"HelpText.initTable: impossible to load [" + f + "].");
				// In the error state getHelpText returns null for every code, and loading is not
				// retried.
				status = STATUS_ERROR_ON_INITIALISATION;
			}
		}
	}
	
	/** Get the help message associated with the specified code
	 * @param code the code for the message
	 * @return  the help message */
	public String getHelpText(String code) {
		// Loads again only when no load has been attempted.
		if (status == STATUS_NOT_INITIALISED) {initTables();}
		if (status == STATUS_ERROR_ON_INITIALISATION) {return null;}
		// Returns null for an unknown code.
		return (String)content.get(code);
	}

	public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property property) throws ConfigurationFileCommon.ParsingException {
		try {
			// Entries without a name are skipped but still accepted.
			if (property.getName() != null) {
				content.put(property.getName(), StringUtilities.transformToEscapedChars(property.getValue()));
			}
			return true;
		} catch (Throwable t) {
			// Any failure while storing the text is reported as a parsing error naming the line.
			throw new ConfigurationFileCommon.ParsingException("Bad help definition line [" + property.getLine() + "]");
		}
	}
}
