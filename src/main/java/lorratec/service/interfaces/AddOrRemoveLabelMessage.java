package lorratec.service.interfaces;

import java.util.List;
import java.util.Vector;

import lorratec.net.Message;
import lorratec.om.label.Label;
import lorratec.om.label.LabelUser;

/**
 * This class design the messages of type AddLabel exchanged between the TM and
 * the client application to transfer studies tat must get label
 * 
 * 
 */
public class AddOrRemoveLabelMessage extends Message
{

	static final long serialVersionUID = 123456L;

	@SuppressWarnings("rawtypes" )
	public AddOrRemoveLabelMessage(String ident, List labelsToAdd, List labelsToRemove,
		DmIdentificationList docIds,
		boolean fromTmr)
	{
		super(ident);
		// Both lists are copied into new Vectors, so a null list throws NullPointerException here.
		put(new Vector(labelsToAdd)); // Contains a List<Label> labels to mark the documents
		put(new Vector(labelsToRemove)); // Contains a List<Label> labels to unmark the documents
		put(docIds); // Contains the ID's of the studies to work on
		put(fromTmr); // tells if the operation is generated from TMR or TM
		// createFromSession is called twice; the second call supplies the value, so both calls
		// must see the same session.
		put(LabelUser.createFromSession() != null ? LabelUser.createFromSession().get(0) : null);
		setSecurityLevel(4);
	} // end of AddOrRemoveLabelMessage

	public List<Label> getLabelsToAdd()
	{
		return (List<Label>) get(0);
	} // end of getLabelsToAdd

	public List<Label> getLabelsToRemove()
	{
		return (List<Label>) get(1);
	}

	public DmIdentificationList getDocumentIds()
	{
		return (DmIdentificationList) get(2);
	}

	/**
	 * Unboxing the stored Boolean; a message built by this constructor always has it.
	 */
	public boolean isFromTmr()
	{
		return (Boolean) get(3);
	}

	public LabelUser getUser()
	{
		return (LabelUser) get(4);
	}

} // end of class AddOrRemoveLabelMessage
