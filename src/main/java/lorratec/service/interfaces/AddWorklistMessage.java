/*
 * Message carrying a list of WorklistData, which the constructor adds and getData reads back from
 * index 0 with an unchecked cast.
 */
package lorratec.service.interfaces;

import java.util.List;

import lorratec.net.WorklistDbMessage;
import lorratec.worklist.WorklistData;

public class AddWorklistMessage extends WorklistDbMessage 
{

	private static final long serialVersionUID = -1506570237777912126L;

	public AddWorklistMessage(List<WorklistData> data)
	{
		super();
		add(data);
	} // end of public AddWorklistMessage

	@SuppressWarnings("unchecked" )
	public List<WorklistData> getData()
	{
		return (List<WorklistData>) get(0);
	}
} // end of class AddWorklistMessage
