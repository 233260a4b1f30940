/*
 * Message carrying a list of elIds strings at field 0, set by the constructor and read back by
 * getElIds with an unchecked cast.
 */
package lorratec.service.interfaces;

import java.util.List;

import lorratec.net.Message;

/** 
 * 
 * Mammo Fields computation
 * 
 */
public class ComputeMammoFieldsMessage extends Message
{

	private static final long serialVersionUID = 1861259542720082792L;

	public ComputeMammoFieldsMessage(List<String> elIds)
	{
		super();
		put(elIds);
	}


	
	@SuppressWarnings("unchecked" )
	public List<String> getElIds()
	{
		return (List<String>) get(0);
	}
}
