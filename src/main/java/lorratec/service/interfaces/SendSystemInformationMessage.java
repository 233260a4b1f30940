/*
 * Packs a system information file into a message with a comment and an email address. The
 * constructor reads the whole file into memory at build time, so an unreadable file fails there
 * with IOException. Slots hold comment, email, file name and bytes, in that order.
 */
package lorratec.service.interfaces;

import java.io.File;
import java.io.IOException;

import lorratec.net.Message;
import lorratec.util.FileUtilities;

public class SendSystemInformationMessage extends Message
{
	static final long serialVersionUID = 123456L;

	public SendSystemInformationMessage(File systemInformationFile, String comment, String email) throws IOException
	{
		put(comment);
		put(email);
		put(systemInformationFile.getName());
		put(FileUtilities.getBytes(systemInformationFile));
	}

	public String	getComment	() {return (String)get(0);}

	public String	getEmail	() {return (String)get(1);}
	
	public String	getZipFileName	() {return (String)get(2);}

	public byte[]	getZipData		() {return (byte[])get(3);}

} //  SendSystemInformationMessage
