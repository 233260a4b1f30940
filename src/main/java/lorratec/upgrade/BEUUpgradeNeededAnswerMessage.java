/*
 * Tells the client whether a newer jar exists. An empty list means no upgrade. A filled one gives
 * the jar name and the start and end strings of the window in which the reboot may be scheduled.
 */
package lorratec.upgrade;

public class BEUUpgradeNeededAnswerMessage
   extends BEUMessage
{
	private static final long serialVersionUID = -1506570237777912126L;
	
	public BEUUpgradeNeededAnswerMessage()
	{
		// Create an empty message if no update is needed
	}

	public BEUUpgradeNeededAnswerMessage(String jarName, String startTime, String endTime)
	{
		addElement(jarName);   // 0
		addElement(startTime); // 1
		addElement(endTime);   // 2
	}

	public boolean isUpgradeNeeded()
	{
		// Only the element count is tested, so any filled answer, even one with null elements,
		// counts as an upgrade.
		return (size() > 0);
	}
	
	public String getJarName()
	{
		if (size() >= 1)
			return ((String) get(0));
		else
			return (null);
	}
	
	public String getStartTime()
	{
		if (size() >= 2)
			return ((String) get(1));
		else
			return (null);
	}

	public String getEndTime()
	{
		if (size() >= 3)
			return ((String) get(2));
		else
			return (null);
	}
}
