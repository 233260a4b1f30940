/*
 * Carries an InteractiveUser with two flags, available and fromTmr, and serialises them between
 * start and end TAG objects named after the class. readObject seeks the start tag, reads the user
 * and the two flags in write order through TMSerialiser, then seeks the end tag.
 */
package lorratec.interactivity.message.momo;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

import lorratec.db.TMSerialiser;
import lorratec.interactivity.InteractiveUser;

public class InteractiveSetAvailabilityMessage implements Serializable
{
	static final long serialVersionUID = 230184;
	private static final String serialTagName = "InteractiveSetAvailabilityMessage";
	private	InteractiveUser	user;
	private	boolean			available;
	private	boolean			fromTmr;

	public InteractiveSetAvailabilityMessage()
	{
	}

	public InteractiveSetAvailabilityMessage(InteractiveUser user, boolean available, boolean fromTmr)
	{
		this.user = user;
		this.available = available;
		this.fromTmr = fromTmr;
	}

	public InteractiveUser getUser()
	{
		return user;
	}

	public boolean isAvailable()
	{
		return available;
	}

	public boolean isFromTmr()
	{
		return fromTmr;
	}

	private void writeObject(ObjectOutputStream oos) throws Exception
	{
		oos.writeObject(new TMSerialiser.TAG("s"+serialTagName));
		oos.writeObject(user);
		// The booleans are boxed as Boolean, which readObject casts back and unboxes.
		oos.writeObject(available);
		oos.writeObject(fromTmr);
		oos.writeObject(new TMSerialiser.TAG("e"+serialTagName));
	}

	private void readObject(ObjectInputStream ois) throws Exception
	{
		try
		{
			TMSerialiser.seek(ois, "s"+serialTagName);
			String serialTag = "e"+serialTagName;
			user			= (InteractiveUser)TMSerialiser.getNextObject(ois, serialTag);
			available		= ((Boolean)TMSerialiser.getNextObject(ois, serialTag)).booleanValue();
			fromTmr			= ((Boolean)TMSerialiser.getNextObject(ois, serialTag)).booleanValue();
			// Consumes the end tag; an end tag reached early is caught and ignored, so unread
			// fields keep their defaults.
			TMSerialiser.seek(ois, serialTag);
		}
		catch (EOFException | OptionalDataException eof)
		{
			// A stream that ends, or holds primitive data, before the tag is reported as a missing
			// tag.
			throw new ClassNotFoundException("TAG ["+serialTagName+"] not found in input stream");
		}
		catch (TMSerialiser.EndTAGException et)
		{
		}
	}
}
