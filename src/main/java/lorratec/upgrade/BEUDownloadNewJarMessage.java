/*
 * Asks the upgrade server for a jar by file name, also sending the requester's name. Each getter
 * returns null when its slot is absent.
 */
package lorratec.upgrade;

public class BEUDownloadNewJarMessage
   extends BEUMessage
{
	private static final long serialVersionUID = -1506570237777912126L;
	
	public BEUDownloadNewJarMessage(String jarName, String entityName)
	{
		addElement(jarName);    // 0
		addElement(entityName); // 1
	}
	
	public String getJarName()
	{
		if (size() >= 1)
			return ((String) get(0));
		else
			return (null);
	}

	public String getEntityName()
	{
		if (size() >= 2)
			return ((String) get(1));
		else
			return (null);
	}
}
