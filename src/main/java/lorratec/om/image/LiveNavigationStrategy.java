/*
 * Decides whether live navigation is on, caching the answer until an application properties event
 * clears it. The answer is true when the mpr.liveNavigation property is set. Failing that, it is
 * true when the environment reports more than one processor, an x86 processor level above 1, or
 * macOS on x86_64, checked in that order, and each positive check logs its reason.
 */
package lorratec.om.image;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class LiveNavigationStrategy implements IEventListener
{
	/**
	 * Null means not yet computed; eventReceived resets it so the next query recomputes.
	 */
	private Boolean isLiveNavigaton = null;

	public LiveNavigationStrategy(ImageSliceViewer imageSliceViewer)
	{
		thisLorratecApplication.getProperties().addEventListener(new WeakEventListener(this));
	}

	@Override
	public void eventReceived(Event event)
	{
		if ((event instanceof LorratecProperties.LorratecPropertiesEvent))
		{
			isLiveNavigaton = null;
		}
	}

	public boolean isLiveNavigationComparison()
	{
		if (isLiveNavigaton == null)
		{
			isLiveNavigaton = computeLiveNavigation();
		}
		return isLiveNavigaton.booleanValue();
	}

	private static Boolean computeLiveNavigation()
	{
		if (thisLorratecApplication.getBooleanProperty("mpr.liveNavigation", false))
		{
			return Boolean.valueOf(true);
		}

		// An unset or empty variable skips this test, and a value that does not parse is logged
		// before the next test runs; e.g. "4" returns true and "1" falls through.
		String processorsEnv = System.getenv("NUMBER_OF_PROCESSORS");
		try
		{
			if ((processorsEnv != null) && (!processorsEnv.isEmpty()))
			{
				int processors = Integer.parseInt(processorsEnv);
				if (processors > 1)
				{
					System_Out_Display.addSaveMsg("MprLiveNavigation: activate because " + processors + " processors");
					return Boolean.valueOf(true);
				}
			}
		}
		catch (NumberFormatException e)
		{
			System_Out_Display.addSaveError("Error parsing the number of processors: " + processorsEnv);
		}
		String processorArchitectureEnv = System.getenv("PROCESSOR_ARCHITECTURE");
		String processorLevelEnv = System.getenv("PROCESSOR_LEVEL");
		try
		{
			// Applies only when the architecture variable is exactly "x86".
			if (("x86".equals(processorArchitectureEnv)) && (processorLevelEnv != null) && (!processorLevelEnv.isEmpty()))
			{
				int processorsLevel = Integer.parseInt(processorLevelEnv);
				if (processorsLevel > 1)
				{
					System_Out_Display.addSaveMsg("MprLiveNavigation: activate because x86 and " + processorsLevel + " processor level");
					return Boolean.valueOf(true);
				}
			}
		}
		catch (NumberFormatException e)
		{
			System_Out_Display.addSaveError("Error parsing the processor level: " + processorLevelEnv);
		}
		if ((thisLorratecApplication.isMacOsX()) && ("x86_64".equals(System.getProperty("os.arch"))))
		{
			System_Out_Display.addSaveMsg("MprLiveNavigation: activate because Mac Os X and x86_64");
			return Boolean.valueOf(true);
		}
		return Boolean.valueOf(false);
	}
}
