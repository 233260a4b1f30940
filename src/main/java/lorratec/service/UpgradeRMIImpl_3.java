/*
 * Serves upgrade files to a client in chunks over RMI. initialize keeps the part of the client
 * version before the first dot as the entity used to expand paths. getFile resolves a file under
 * the upgrade files folder from three items of the client's message, opens it and returns its
 * size. Repeated getNextPacket calls then return consecutive chunks until that size is reached,
 * and the file is closed at that point. Only one open stream and one pair of byte counters are
 * kept per instance, so getFile must come before getNextPacket.
 */
package lorratec.service;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.net.Message;
import lorratec.service.interfaces.UpgradeRMI_3;
import lorratec.upgrade.PerformUpgrade;
import lorratec.upgrade.UpgradeRMIException;
import lorratec.util.SentinelFileInputStream;

public class UpgradeRMIImpl_3 extends ServiceImpl	implements UpgradeRMI_3
{
	private static final Logger UPGRADE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_UPGRADE);
	/**
	 * Maximum bytes per chunk. For example, a 120000-byte file is sent as 50000, 50000 and 20000.
	 */
	private static int packet_size=50000;
	private java.io.FileInputStream finput			= null;
	/**
	 * The size recorded at open and the count of bytes sent so far; their difference sets the next
	 * chunk length.
	 */
	private int current_file_size					= 0;
	private int temp_send_size						= 0;
	private String clientEntity						= null;
	private String current_filePathName;

	public UpgradeRMIImpl_3() throws java.rmi.RemoteException {
		super();
	}

	/**
	 * For "3.2.1" the entity is "3". A version without a dot makes indexOf return -1, and
	 * substring then throws StringIndexOutOfBoundsException.
	 */
	public void initialize(String clientVersion)
	{
		int i = clientVersion.indexOf(".");
		this.clientEntity = clientVersion.substring(0,i);
	}

	public Message getFile(Message msg) throws java.rmi.RemoteException,UpgradeRMIException
	{
		try
		{
			Message send=new Message(sessionIdentifier);
			java.util.Iterator<?> it=msg.getImmutableIterator();
			String expanded_filePathName = null;
			// An empty localUpgradePath falls back to the program path plus an upgrade folder.
			current_filePathName = thisLorratecApplication.getProperties("localUpgradePath");
			if(current_filePathName.compareTo("")==0)
			{
				current_filePathName=thisLorratecApplication.getProperties("prgPath") +
                                     java.io.File.separator +
                                     "upgrade";
			}
			String base_filePathName = current_filePathName +
                                    java.io.File.separator +
                                   "files";
			String expanded_basePathName = null;
			// The first three message items become three nested path parts under the files folder.
			// A message with fewer items makes the iterator throw.
			current_filePathName = base_filePathName +
                                    java.io.File.separator +
									it.next() +
	                                java.io.File.separator +
									it.next() +
	                                java.io.File.separator +
									it.next(); 
			
			try {
				expanded_filePathName = PerformUpgrade.expandPathInternal(current_filePathName, this.clientEntity, false);
				expanded_basePathName = PerformUpgrade.expandPathInternal(base_filePathName, this.clientEntity, false);
			} catch (Exception e) {
				throw new UpgradeRMIException("UpgradeRMIImpl_3.getFile: "+e.toString());
			}
			// Both paths are expanded the same way before the comparison. A name whose .. segments
			// lead outside the files folder is refused, and so is a name that resolves to the
			// folder itself.
			if(!isInsideFolder(expanded_basePathName, expanded_filePathName))
			{
				throw new UpgradeRMIException("UpgradeRMIImpl_3.getFile: invalid file ("+current_filePathName+")");
			}
			try
			{
				finput=new SentinelFileInputStream(expanded_filePathName);
				// The byte count from available() is stored as the file size that the packet loop
				// counts down.
				current_file_size=finput.available();
			}
			catch(java.io.FileNotFoundException fnfe)
			{
				throw new UpgradeRMIException("UpgradeRMImpl.getFile: can't find ("+current_filePathName+") on server");
			}
			catch (java.io.IOException ioe)
			{
				throw new UpgradeRMIException("UpgradeRMImpl.getFile: server file access error ("+current_filePathName+")");
			}
			catch (java.lang.ArrayIndexOutOfBoundsException ae)
			{
				throw new UpgradeRMIException("UpgradeRMIImpl.getFile: error in Message sent by client");
			}
			// Resetting the sent counter starts a new transfer. The reply carries only the size,
			// and the client fetches the bytes with getNextPacket.
			temp_send_size=0;
			send.put(current_file_size);
			send.setSecurityLevel(4);
			return send;
		}
		catch(java.lang.Exception e)
		{
			UPGRADE_LOGGER.error("Problem while getting file", e);
			// Every failure is logged and rethrown unchanged. Precise rethrow lets the method
			// still declare only its two checked exceptions.
			throw e;
		}
	}

	public Message getNextPacket() throws java.rmi.RemoteException,UpgradeRMIException
	{
		try
		{
			Message send=new Message(sessionIdentifier);
			// Example: with 120000 bytes and 100000 sent, the remainder is 20000, so a 20000-byte
			// array is read. Once the remainder reaches zero, any further call throws.
			int remainder=current_file_size-temp_send_size;
			byte[] send_array;
			if(remainder>packet_size)
			{
				send_array=new byte[packet_size];
			}
			else if(remainder>0)
			{
				send_array=new byte[remainder];
			}
			else
			{
				throw new UpgradeRMIException("UpgradeRMIImpl_3.getNextPacket: file is already at the end on server"); // shouldn't occur
			}
			finput.read(send_array);
	
			temp_send_size+=send_array.length;
	
			// Closing as soon as the last chunk is counted frees the stream without waiting for
			// close().
			if(temp_send_size>=current_file_size)
			{
				closeCurrentFile();
			}
			send.put(send_array);
			send.setSecurityLevel(4);
			return send;
		}
		catch (java.io.IOException e)
		{
			// I/O errors are converted here without being logged, because the later generic catch
			// does not see exceptions thrown from this block.
			throw new UpgradeRMIException("UpgradeRMImpl.getFile: server file access error ("+current_filePathName+")");
		}
		catch(java.lang.Exception e)
		{
			UPGRADE_LOGGER.error("Proble while getting next packet", e);
			throw e;
		}
	}

	public int getStatus() throws java.rmi.RemoteException
	{
		return servState;
	}


	public void open() throws java.rmi.RemoteException,SecurityException
	{
		servState=OPENED;
	}

	public void close() throws java.rmi.RemoteException
	{
		servState=CLOSED;
		closeCurrentFile();
	}

	@Override
	protected void finalize() throws Throwable {
		closeCurrentFile();
		super.finalize();
	}

	/**
	 * Normalizing resolves . and .. segments. For example, folder /u/files and file
	 * /u/files/a/../../x give /u/x, which does not start with the base and is rejected.
	 */
	private static boolean isInsideFolder(String folder, String file)
	{
		java.nio.file.Path base = java.nio.file.Paths.get(folder).toAbsolutePath().normalize();
		java.nio.file.Path target = java.nio.file.Paths.get(file).toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * The stream is set to null after closing, so later calls from close, finalize or the last
	 * packet do nothing. If close throws, the reference stays set.
	 */
	private void closeCurrentFile()
	{
		if(finput!=null)
		{
			try{
	            finput.close();
	            finput = null;
			}
			catch(java.lang.Exception ee)
			{
				UPGRADE_LOGGER.error("Problem while closing file", ee);
			}
		}
	}
}
