package lorratec.service.interfaces;

import lorratec.net.Message;

/**
 * 
 * This class design the messages of type AddIndexName exchanged between the TM server and the client to send information
 * about the user selected index names and the id of the Document
 *
 */

public class AddIndexNameMessage extends Message  
{
	
	private static final long serialVersionUID = -931545559673133329L;
	/**
	 * Field layout is positional: 0 holds the selected index name and 1 the document identifier;
	 * the getters depend on this order.
	 */
	public AddIndexNameMessage(String newIndexname, String elId)
	{
		super(); 
		put(newIndexname);     // In the field with index zero I put the value of the selected index name
		put(elId);             // In the field with index one I put the value of the Document Identifier
	} // end of public AddIndexNameMessage
	

	
	// Field with index zero from AddIndexNameMessage data structure contains the value with the selected index name
	//     0   newIndexname  String
	public String getNewIndexName()
	{
		return (String)get(0);
	} // end of public String getNewIndexName
	
	// Field with index one from AddIndexNameMessage data structure contains the value with the Document Identifier
	//     1   elId    String   Document Identifier
	public String getElId()
	{
		return (String)get(1);
	}




} // end of public class AddIndexNameMessage
