/*
 * Remote service message that carries a list of person identifiers whose patient ids were updated.
 * writeData writes that list as a single object, and readData reads it back into the same field.
 */
package telvetro.entity.tmpTool.webtool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import lorratec.db.TMSerialiser;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.entity.tms.remoteService.userManagement.AbstractRemoteServiceMessage;

public class MultiplePatientIdUpdateMessage extends AbstractRemoteServiceMessage
{
	private static final long serialVersionUID = -8926550715052278240L;
	private List<PersonIdentifier> personIdentifiers;

	public MultiplePatientIdUpdateMessage()
	{
	}

	public MultiplePatientIdUpdateMessage(List<PersonIdentifier> personIdentifiers)
	{
		this.personIdentifiers = personIdentifiers;
	}

	protected void writeData(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(personIdentifiers);
	}

	protected void readData(ObjectInputStream ois, String serialTag) throws Exception
	{
		// Reads back the one object written by writeData, cast to a list of PersonIdentifier.
		personIdentifiers = (List<PersonIdentifier>) TMSerialiser.getNextObject(ois, serialTag);
	}

	public List<PersonIdentifier> getPersonIdentifiers()
	{
		return personIdentifiers;
	}

	public String toString()
	{
		// Shows only the first identifier's value, or "EMPTY" for a null or empty list.
		String identifier = personIdentifiers == null || personIdentifiers.isEmpty() ? "EMPTY" : personIdentifiers.get(0).getValue();
		return "#<" + getClass().getSimpleName() + " - " + identifier + ">";
	}
}
