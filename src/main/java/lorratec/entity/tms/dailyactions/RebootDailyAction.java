/*
 * Restarts the TMS when scheduled by starting a RebootThread and then sleeping for a minute. With
 * repetition 5, the first execution on an instance does nothing; the nbExecutions counter kept in
 * the instance tracks this. If anything in perform throws, the process is terminated through
 * ExitDoor with the dedicated reboot error exit code.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Calendar;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.generic.RebootThread;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.XmlUtilities;

public class RebootDailyAction extends DailyAction
{
	private static final Logger REBOOT_LOGGER =
			LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REBOOT);
	private static final Logger LOGGER =
			LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Number of perform calls on this instance; it starts at zero and is used only for the
	 * repetition-5 skip.
	 */
	private int nbExecutions;
	
	public RebootDailyAction(int inputDay,int inputHour,int inputMinutes,int inputRepetition)
	{
		super("dailyReboot","Reboots the TMS","reboot",inputDay,inputHour,inputMinutes,inputRepetition);
	}
	
	public RebootDailyAction(String inputName,String inputDescription,int inputDay,int inputHour,
	                         int inputMinutes,int inputRepetition)
	{
		super(inputName,inputDescription,"reboot",inputDay,inputHour,inputMinutes,inputRepetition);
	}

	RebootDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException
	{
		super(xml); 
	}

	protected boolean perform() throws Exception
	{
		try
		{ 
			nbExecutions++;
			// Example with repetition 5: the first call brings nbExecutions to 1 and is skipped;
			// the second call brings it to 2 and reboots. With any other repetition, every call
			// reboots.
			if (!(getRepetition()==5 && nbExecutions<=1)) // avec la répétition 5, la première exécution est ignorée
			{
				REBOOT_LOGGER.warn(util_2.getStringFromCalendar(Calendar.getInstance(),1)+": REBOOT - TMS");
				new RebootThread(true).start();
				// perform blocks for 60 seconds after starting the reboot thread, so it returns
				// true only after that delay.
				Thread.sleep(60000);
			}
			return true;
		}
		catch (Exception e)
		{
			// Any exception here, including an interrupted sleep, ends the process instead of
			// returning.
			LOGGER.error("error in stopping entity ==> suicide "+e.toString());
			ExitDoor.exit(ExitCode.REBOOT_DAILY_ACTION_ERROR_IN_STOPPING_ENTITY.getExitCode(),RebootDailyAction.class.getName(),null,"Error in stopping entity");
			return false;
		}
	}

}
