/*
 * Request naming an element id and a server. The constructor puts them in that order, so the
 * getters read slots 0 and 1.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;

public class RetrieveEmMessage extends Message
{
	static final long serialVersionUID = 123456L;

	public RetrieveEmMessage(String ident, String elId, String server)
	{
		super(ident);

		put(elId);
		put(server);
	} //  RetrieveEmMessage(String,String,String)

	public String	getElId	() {return (String)get(0);}

	public String	getServer	() {return (String)get(1);}
} //  RetrieveEmMessage
