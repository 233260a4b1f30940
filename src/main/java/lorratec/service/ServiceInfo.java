/*
 * Serializable holder for a service's identifier, implementing class name, and short and long
 * descriptions. All four are set once in the constructor and read through getters, and toString
 * prints each one in brackets.
 */
package lorratec.service;

/**
*
* ServiceInfo is a simple object describing a service
*
*/


public class ServiceInfo implements java.io.Serializable
{
	/**
	 * A fixed value keeps serialized instances readable across builds of this class.
	 */
	static final long serialVersionUID = -9127050489629017302L;
	private String id;
	private String impl;
	private String shortDescr;
	private String longDescr;


	public ServiceInfo(String servId,String servImpl,String servShortDescr,String servLongDescr)
	{
		id=servId;
		impl=servImpl;
		shortDescr=servShortDescr;
		longDescr=servLongDescr;
	}

	public String getIdentifier()
	{
		return id;
	}

	public String getImplementingClass()
	{
		return impl;
	}

	public String getShortDescription()
	{
		return shortDescr;
	}

	public String getLongDescription()
	{
		return longDescr;
	}


	public String toString()
	{
		return "ServiceInfo(id=["+id+"],impl=["+impl+"],shortDescr=["+shortDescr +"], longDescr=["+longDescr+"])";
	}
}
