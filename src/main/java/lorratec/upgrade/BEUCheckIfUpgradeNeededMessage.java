/*
 * Carries a client's identity and running-jar details to the upgrade server as a positional list.
 * The entity type, jar name, version, build number, name and IP sit at indexes 0 to 5. Each getter
 * returns null, or -1 for the build number, when the list is too short to hold that slot.
 */
package lorratec.upgrade;

public class BEUCheckIfUpgradeNeededMessage
   extends BEUMessage
{
	private static final long serialVersionUID = -1506570237777912126L;
	
	public BEUCheckIfUpgradeNeededMessage(String entityType, String jarName, String entityVersion, int buildNumber, String entityName, String ip)
	{
		addElement(entityType);     // 0
		addElement(jarName);        // 1
		addElement(entityVersion);  // 2
		// The int is autoboxed to an Integer, which getBuildNumber casts back and unboxes.
		addElement(buildNumber);    // 3
		addElement(entityName);     // 4
		addElement(ip);             // 5
	}

	public String getEntityType()
	{
		if (size() >= 1)
			return (((String) firstElement()));
		else
			return (null);
	}

	public String getJarName()
	{
		if (size() >= 2)
			return ((String) get(1));
		else
			return (null);
	}

	public String getEntityVersion()
	{
		if (size() >= 3)
			return ((String) get(2));
		else
			return (null);
	}

	public int getBuildNumber()
	{
		if (size() >= 4)
			return ((Integer) get(3));
		else
			return (-1);
	}

	public String getEntityName()
	{
		if (size() >= 5)
			return ((String) get(4));
		else
			return (null);
	}

	public String getIp()
	{
		if (size() >= 6)
			return ((String) get(5));
		else
			return (null);
	}
}
