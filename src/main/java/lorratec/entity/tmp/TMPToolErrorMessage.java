/*
 * Serializable error record naming the tool and its message, with an optional queue that is set
 * separately.
 */
package lorratec.entity.tmp;

import java.io.Serializable;

public class TMPToolErrorMessage implements Serializable
{
	private String TMPToolLorratecName = null;
	private String message = null;
	/**
	 * Stays null unless setQueue is called, in which case toString prints null for it.
	 */
	private String queue = null;
	
	public TMPToolErrorMessage(String theTMPToolLorratecName, String theMessage)
	{
		TMPToolLorratecName = theTMPToolLorratecName;
		message = theMessage;
	}
	
	public void setQueue(String theQueue)
	{
		queue = theQueue;	
	}
	
	public String getQueue()
	{
		return queue;
	}
	
	public String getTMPToolLorratecName()
	{
		return TMPToolLorratecName;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public String toString()
	{
		return "TMPToolErrorMessage for tool [" + TMPToolLorratecName + "] of queue [" + queue + "] : message = [" + message + "]";
	}

}
