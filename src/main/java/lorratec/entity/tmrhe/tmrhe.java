package lorratec.entity.tmrhe;

import java.io.IOException;

import lorratec.awt.ScreenUtilities;
import lorratec.entity.tmr.ReportDoctorList;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.HtmlUtilitiesConfigFileManager;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

public class tmrhe extends tmr
{
	public tmrhe()
	{
		super(TYPE_TMRHE, "TM-ReceptionHE", Language.translate("TM-Reception - High End"));
		loadConfiguration();
	}

	private void loadConfiguration()
	{
		try
		{
			// A missing screen configuration is recorded as an error but does not stop
			// construction.
			thisLorratecApplication.includeThisEntityFile("screen.lorratec.cfg", 
						thisLorratecApplication.getProperties("localCfgPath"));
		}
		catch (IOException ioe)
		{
			System_Out_Display.addSaveError("tmrhe.loadConfiguration: \"screen.lorratec.cfg\" config file not found.");
		}

		// Force the static loading of the ScreenUtilities
		new ScreenUtilities();
		
		// Force the initialisation of the report doctor list
		ReportDoctorList.getInstance();
		
		// Ensure the instance of the cfg file manager is created
		HtmlUtilitiesConfigFileManager.getInstance();
	}
}
