package lorratec.net;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import lorratec.generic.thisLorratecApplication;
import lorratec.net.interfaces.IFileTransferService;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.couple;

public class FileTransferUserSession
{
	/** For binding the remote file transfer service */
	IFileTransferService server;

	/** The size of packets to transfer at a time */
	int packetSize = 1000000;

	/**
	 * Constructor for client interface to file transfer services
	 * given a remote server interface.
	 */
	public FileTransferUserSession(IFileTransferService server)
	{
		this.server = server;
	}

	/**
	 * Transfer an individual file.
	 * @return true if the entire transfer was successful.
	 */
	public boolean transferFile(final File file, final String remotePath)
		throws IOException
	{
		// Create a unique identifier for each
		// session transferring a file of any kind.
		final String id = "FileTransfer" + thisLorratecApplication.getUniqueNumber();

		// Only used as a null placeholder in this method; the transfer state lives on the server
		// side, keyed by id.
		final couple<File, String> transferFile = new couple<File, String>(null, null);

		// When the ByteFileLoader returns a packet
		// of bytes, send to the server.
		FileUtilities.IByteFileLoaderListener listener = new FileUtilities.IByteFileLoaderListener()
		{
			public boolean bytesLoaded(byte[] b, int packetNumber, int of)
			{
				try
				{
					// Returning false from the listener stops loadBytesInPackets, so a refusal or
					// a remote failure ends the whole transfer early.
					if(!server.transferPacket(id, remotePath, b, packetNumber, of))
					{
						System_Out_Display.addSaveMsg(FileTransferUserSession.class.getName() + ": Transfer canceled by server for " + file);
						return false;
					}
				} 
				catch (RemoteException e)
				{
					System_Out_Display.addSaveError(e);
					return false;
				}
					
				return true;
			}
		};
		
		// The server-side transfer is always aborted/released once loading is over.
		try
		{
			// The finally block calls abort even after a successful load, so the server must treat
			// abort as releasing the session id.
			if (FileUtilities.loadBytesInPackets(file, packetSize, listener))
				return true;
			else
			{
				System_Out_Display.addSaveMsg(FileTransferUserSession.class.getName() + ": Transfer failed for " + file);
				return false;
			}
		} 
		finally
		{
			server.abort(id);
		}
	}

	/**
	 * Set the size of the packet to transfer.
	 * Default size: 1000000 bytes.
	 * @param iSize to transfer a time.
	 */
	public void setPacketSize(int iSize)
	{
		// No check is made; a zero or negative size is passed unchanged to loadBytesInPackets.
		packetSize = iSize;
	}

}
