/*
 * Identifies a document by its docId and server, built either directly or from a DocMM's id and
 * container. Java serialisation is customised: writeObject frames the two strings between start
 * and end TMSerialiser tags, and readObject looks for those tags to read the same layout back.
 * equals and hashCode both use the pair, so instances can serve as map keys. saveToDisk and
 * readFromFile keep a line-based text form with server before docId.
 */
package lorratec.service.interfaces;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

import lorratec.db.DocMM;
import lorratec.db.TMSerialiser;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;

public class DmIdentification  implements Serializable
{
	static final long serialVersionUID = 6666666L;
	/**
	 * Prefixed with s or e to form the tags that mark the start and end of this object's section
	 * in the stream.
	 */
	static final String serialTagName=DmIdentification.class.getName();  // For the section
	
	String docId;
	
	String server;

	public DmIdentification(DocMM docMM)
	{
		this(docMM.getId(),docMM.getContainerTms());
	}
	
	public  DmIdentification(String docId,String server)
	{
		this.docId = docId;
		this.server = server;
	}

	public String getDocId()
	{
		return docId;
	}

	public String getServer()
	{
		return server;
	}

	/**
	 * Writes this object to a stream.
	 * @param oos ObjectOutputStream to write to
	 */
	private void writeObject(ObjectOutputStream oos) throws
			IOException, ClassNotFoundException
	{
		// The write order must match readObject: start tag, docId, server, end tag.
		oos.writeObject(new TMSerialiser.TAG("s" + serialTagName));
		oos.writeObject(docId);
		oos.writeObject(server);
		oos.writeObject(new TMSerialiser.TAG("e" + serialTagName));
	}

	/**
	 * Reads this object from the stream in the same data structure.
	 * @param ois ObjectInputStream to read from
	 */
	private void readObject(ObjectInputStream ois) throws
			IOException, ClassNotFoundException
	{
		try 
		{
			TMSerialiser.seek(ois, "s" + serialTagName);
			// Fields are read in the order writeObject wrote them; swapping these two assignments
			// would swap docId and server.
			docId = (String) TMSerialiser.getNextObject(ois,
					"e" + serialTagName);
			server = (String) TMSerialiser.getNextObject(ois,
					"e" + serialTagName);
			TMSerialiser.seek(ois, "e" + serialTagName);
		}
		catch (EOFException eof) {
			// Running out of stream, or meeting primitive data where the tag was expected, is
			// reported as ClassNotFoundException.
			throw new ClassNotFoundException("TAG [" + serialTagName +
				"] not found in input stream");
		}
		catch (OptionalDataException eof) {
			throw new ClassNotFoundException("TAG [" + serialTagName +
				"] not found in input stream");
		}
		catch (TMSerialiser.EndTAGException eof2) {

			// that's ok, this means that TAG was reached without finding it
		}
		catch (java.lang.Throwable e)
		{
			// Any other failure is recorded and swallowed, so the fields keep whatever was read
			// before it.
			System_Out_Display.addSaveError(e, "In " + serialTagName);
		}
	}
	
	
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses a 31-multiplier scheme over both fields with null counted as 0, so pairs that are
		// equal under equals hash alike.
		result = prime * result + ((docId == null) ? 0 : docId.hashCode());
		result = prime * result + ((server == null) ? 0 : server.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a plain
		// DmIdentification.
		if (getClass() != obj.getClass())
			return false;
		DmIdentification other = (DmIdentification) obj;
		if (docId == null)
		{
			if (other.docId != null)
				return false;
		}
		else if (!docId.equals(other.docId))
			return false;
		if (server == null)
		{
			if (other.server != null)
				return false;
		}
		else if (!server.equals(other.server))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		// For example, docId A1 on server S prints as A1(S).
		return docId + "(" + server + ")";
	}
	
	public void saveToDisk(DataOutputStream refFile)throws IOException
	{
		// The server is written first, and readFromFile reads the lines in that same order.
		refFile.writeBytes(getServer()+FileUtilities.lineSeparator);
		refFile.writeBytes(getDocId()+FileUtilities.lineSeparator);
	}
	
	public static DmIdentification readFromFile(BufferedReader refFile,int fileVersion)throws IOException
	{
		String server=refFile.readLine();
		String id=refFile.readLine();
		// The constructor takes id first, so the read order is swapped back here. At end of file
		// readLine returns null, so either field can end up null.
		return new DmIdentification(id, server);
	}
}
