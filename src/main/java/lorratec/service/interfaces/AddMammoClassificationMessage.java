package lorratec.service.interfaces;

import lorratec.net.Message;

public class AddMammoClassificationMessage extends Message
{
	
	private static final long serialVersionUID = -8755757989221387111L;
	/**
	 * Field layout is positional: 0 holds the mammo classification and 1 the document identifier;
	 * the getters depend on this order.
	 */
	public AddMammoClassificationMessage(String newMammoClassification, String elId)
	{
		super(); 
		put(newMammoClassification);     // In the field with index zero I put the value of the newMammoClassification to be added
		put(elId);             // In the field with index one I put the value of the Document Identifier
	} // end of public AddMammoClassificationMessage
	



	/**
	 * Field with index zero, the classification to add.
	 */
	public String getNewMammoClassification()
	{
		return (String)get(0);
	} // end of public String getNewMammoClassification
	
	// Field with index one from AddMammoClassificationMessage data structure contains the value with the Document Identifier
	//     1   elId    String   Document Identifier
	public String getElId()
	{
		return (String)get(1);
	}




} // end of public class AddMammoClassificationMessage
