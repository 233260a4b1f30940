/*
 * Holds one interactive-session participant: name, phone, IP, port, a remote server reference and
 * an image send rate. It serialises these fields in its own tagged format. writeObject writes the
 * fields between a start TAG and an end TAG built from the class name. readObject seeks the start
 * tag, reads the fields back in the same order through TMSerialiser, then seeks the end tag.
 * equals and hashCode both use only name and IP.
 */
package lorratec.interactivity;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.rmi.Remote;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

public class InteractiveUser implements Serializable
{
	static final long serialVersionUID = 23011984;
	static final String serialTagName = InteractiveUser.class.getName();
	private	String	name;
	private	String	phone;
	private	Remote	remoteServer;
	private	String	ip;
	private	int		port;
	private	long	sendImageRate = 1000;

	public InteractiveUser()
	{
		// name starts as "Unknow" and phone as empty, while ip, port and remoteServer keep their
		// field defaults (null, 0, null).
		this.name = "Unknow";
		this.phone = "";
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getPhone()
	{
		return this.phone;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public String getIp()
	{
		return this.ip;
	}

	public boolean equals(Object o)
	{
		if ( !(o instanceof InteractiveUser)) return false;

		InteractiveUser u = (InteractiveUser)o;

		// Two users match when name and IP match; phone, port, rate and server are ignored, in
		// line with hashCode.
		return this.name.equals(u.getName()) && this.ip.equals(u.getIp());
	}

	public int hashCode()
	{
		return (this.name+"////"+this.getIp()).hashCode();
	}

	public void setSendImageRate(long sendRate)
	{
		this.sendImageRate = sendRate;
	}

	public long getSendImageRate()
	{
		return this.sendImageRate;
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		try
		{
			// Skips forward to this class's start tag before any field is read.
			TMSerialiser.seek(ois, "s"+serialTagName);

			// The end tag name is passed to every read, and the EndTAGException handler below
			// deals with reaching that tag before all fields are read.
			String	serialTag = "e"+serialTagName;
			this.name		= (String)TMSerialiser.getNextObject(ois, serialTag);
			this.phone		= (String)TMSerialiser.getNextObject(ois, serialTag);
			// port and sendImageRate were written as boxed Integer and Long by writeObject, so
			// they are cast and unboxed here in the same position.
			this.port		= ((Integer)TMSerialiser.getNextObject(ois, serialTag)).intValue();
			this.sendImageRate = ((Long)TMSerialiser.getNextObject(ois, serialTag)).longValue();
			this.ip			= (String)TMSerialiser.getNextObject(ois, serialTag);
			this.remoteServer = (Remote)TMSerialiser.getNextObject(ois, serialTag);
			// Consumes the end tag so the stream is left just after this object.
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
			// An end tag met while remoteServer is still null is logged and thrown as a version
			// mismatch; otherwise it is ignored and the fields already read stand.
			if (this.remoteServer == null)
			{
				System_Out_Display.addSaveError("Interactivity: TMS and TMP do not have the same version number. Upgrade the remote partner before using interactivity.");
				throw new IllegalStateException("Interactivity: TMS and TMP do not have the same version number. Upgrade the remote partner before using interactivity.");
			}
		}
		catch (Throwable t)
		{
			// Any other failure is only logged, so deserialisation returns with whatever fields
			// were read.
			System_Out_Display.addSaveError(t, "In "+serialTagName);
		}
	}

	private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException
	{
		// The write order here must match the read order in readObject; a new field has to be
		// added at the same position in both methods, between the tags.
		oos.writeObject(new TMSerialiser.TAG("s"+serialTagName));
		oos.writeObject(this.name);
		oos.writeObject(this.phone);
		oos.writeObject(this.port);
		oos.writeObject(this.sendImageRate);
		oos.writeObject(this.ip);
		oos.writeObject(this.remoteServer);
		oos.writeObject(new TMSerialiser.TAG("e"+serialTagName));
	}

	public void setRemoteServer(Remote remoteServer)
	{
		this.remoteServer = remoteServer;
	}

	public Remote getRemoteServer()
	{
		return this.remoteServer;
	}

	public int getPort()
	{
		return this.port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}
}
