/*
 * Sends a list of series update objects together with a flag saying whether it comes from the
 * creator. The list goes in slot 0 and the flag in slot 1, and security level 4 is set.
 */
package lorratec.service.interfaces;

import java.util.List;

import lorratec.net.Message;
import lorratec.patientModifications.SeriesUpdateObject;

public class SeriesUpdateMessage extends Message
{
	static final long serialVersionUID = 123456L;

	public SeriesUpdateMessage(String ident, List<SeriesUpdateObject> suos, boolean fromCreator)
	{
		super(ident);

		put(suos);
		put(fromCreator);
		this.setSecurityLevel(4);
	}

	@SuppressWarnings("unchecked")
	public List<SeriesUpdateObject> getSeriesUpdateObjects() {return (List<SeriesUpdateObject>)get(0);}
	public boolean getFromCreator() {return (Boolean)get(1);}

} //  SeriesUpdateMessage
