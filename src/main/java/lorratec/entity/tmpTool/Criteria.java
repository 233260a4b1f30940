/*
 * Holds an ordered list of Criterion objects and checks them as a logical AND. verify stops at the
 * first criterion that fails. An empty list verifies true.
 */
package lorratec.entity.tmpTool;

import java.util.Vector;

import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

public class Criteria implements java.io.Serializable
{
	private Vector	criteria	= new Vector();

	public void addCriterion(Criterion criterion)
	{
		criteria.addElement(criterion);
	}

	/**
	 * @return Returns the criteria.
	 */
	public Vector getCriteria()
	{
		return criteria;
	}

	public boolean verify(IProperties object)
			throws PropertiesException
	{
		// The single object is wrapped in a PropertiesObjects under an empty name.
		return verify(new PropertiesObjects("", object));
	}

	public boolean verify(PropertiesObjects objects)
			throws PropertiesException
	{
		for (int i = 0; i < criteria.size(); i++)
		{
			if (!((Criterion) criteria.elementAt(i)).verify(objects)) { return false; }
		}
		return true;
	}
}
