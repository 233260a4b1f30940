package lorratec.net;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

import lorratec.generic.thisLorratecApplication;
import lorratec.net.interfaces.IFileTransferService;
import lorratec.util.FileUtilities;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.System_Out_Display;

/**
 * Receives files over RMI in numbered packets and places them under baseDirectory. Packet 0 opens
 * a session keyed by the caller's id and creates a temp file under tempDirectory. Packets must
 * then arrive in order, with the same total, and each one is appended to the temp file. The last
 * packet moves the file to its destination and ends the session. Any failure calls abort, which
 * deletes the temp file and drops the session.
 */
public class FileTransferServer extends UnicastRemoteObject implements IFileTransferService {

	
	/**
	 * State of one transfer: transferedPacketsCount is the number of the next packet expected.
	 */
	private static class FileTransferSession{		
		
		String id;		
		String remotePath;
		int totalPacketsCount;
		int transferedPacketsCount;
		File transferedFile;
		File tempFile;
		
		protected FileTransferSession(String id, String remotePath, int totalPacketsCount) {
			super();
			this.id = id;			
			this.remotePath = remotePath;
			this.totalPacketsCount = totalPacketsCount;
			this.transferedPacketsCount=0;
		}
		
		
	}
		
	private File baseDirectory;
	private File tempDirectory;
		
	
	public FileTransferServer() throws RemoteException{
		this(new File(""));
	}
	
	/**
	 * Deletes and recreates the temp directory, so partial transfers from an earlier run are
	 * discarded.
	 */
	public FileTransferServer(File baseDirectory) throws RemoteException{
		super();
		this.baseDirectory=baseDirectory;
		this.tempDirectory=new File(thisLorratecApplication.getProperties("localTempPath"),"fileTransfer");
		
		try {
			FileUtilities.deleteDir(tempDirectory.getAbsolutePath(),true,true);
		} catch (Exception e) {
			System_Out_Display.addSaveError(e);
		}
		
		this.tempDirectory.mkdirs();
	
	}


	/**
	 * Maps a transfer id to its FileTransferSession.
	 */
	private Hashtable sessions=new Hashtable();

	public boolean transferPacket(String id, String remotePath,            
			byte[] data, int packetNumber, 
			int totalNumberOfPackets) throws RemoteException {

		// A packet other than 0 with an unknown id leaves session null, and the dereference below
		// then fails into the catch, returning false.
		FileTransferSession session=(FileTransferSession) sessions.get(id);
		boolean success=false;
		try {
			// A repeated packet 0 only logs an error and then replaces the existing session with a
			// new one.
			if(packetNumber == 0){
				
				if(session!=null) System_Out_Display.addSaveError(this.getClass().getName()+": Session already created!"+remotePath);

				// Rejects paths that, once made canonical, leave either directory, for example
				// through "..".
				if(!isInside(tempDirectory,new File(tempDirectory+File.separator+remotePath)) || !isInside(baseDirectory,new File(baseDirectory,remotePath))){
					System_Out_Display.addSaveError(this.getClass().getName()+": Invalid destination path "+remotePath);
					return false;
				}

				session=new FileTransferSession(id,remotePath,totalNumberOfPackets);					
				sessions.put(id,session);					
				
				session.tempFile=new File(tempDirectory+File.separator+remotePath);

				// Deletes any leftover temp file first, because later packets are appended to its
				// current end.
				if(session.tempFile.exists()) 
					session.tempFile.delete();

				new File(session.tempFile.getParent()).mkdirs();

			}

			// Example: after packets 0 and 1 the count is 2, so any packet number other than 2
			// fails the transfer.
			if(packetNumber!=session.transferedPacketsCount){
				System_Out_Display.addSaveError(this.getClass().getName()+": Packet missing for file "+remotePath+"(+"+session.transferedPacketsCount+"!="+packetNumber+"). aborting transfer.");
				return false;
			}

			if(totalNumberOfPackets!=session.totalPacketsCount){
				System_Out_Display.addSaveError(this.getClass().getName()+": Total number of packets changed :"+totalNumberOfPackets+"!="+session.totalPacketsCount);				
				return false;
			}

			RandomAccessFile raf=null;
			try{
				raf=new SentinelRandomAccessFile(session.tempFile,"rw");
				// Seeks to the end so each packet is appended after the previous ones.
				raf.seek(raf.length());

				raf.write(data);
			}finally{
				try{if(raf!=null) raf.close();}catch(Throwable t){}
			}



			// last packet: move the file to its destination
			if(packetNumber == totalNumberOfPackets-1){

				File dest=new File(baseDirectory,remotePath);
				if(!isInside(baseDirectory,dest)){
					System_Out_Display.addSaveError(this.getClass().getName()+": Invalid destination path "+remotePath);
					return false;
				}
				new File(dest.getParent()).mkdirs();
				
				boolean ok=FileUtilities.moveFile(session.tempFile,dest);
				if(!ok) return false;
				
				// The session is dropped before the count is increased, so the increase only
				// touches the detached object.
				sessions.remove(session.id);
			}

			session.transferedPacketsCount++;
			
			success=true;
		}catch(Exception e){
			System_Out_Display.addSaveError(e,this.getClass().getName()+": cannot open file [ "+(session!=null ? session.tempFile : remotePath)+"]: "+e.toString());			
			return false;
		}finally{
			// Also runs on the early return false paths after a session exists, such as an
			// out-of-order packet or a failed move, so their temp file is deleted.
			if(!success && session!=null)
				abort(session.id);
		}
		return true;
	}

	public String getRemoteBasePath() {
		return baseDirectory.getPath();
	}

	/**
	 * Compares canonical paths with a trailing separator added to the base, so "/data/base2" is
	 * not inside "/data/base", and the base directory itself is not inside either.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath=base.getCanonicalPath();
		if(!basePath.endsWith(File.separator)) basePath=basePath+File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * An unknown id does nothing.
	 */
	public void abort(String id) {
		FileTransferSession session=(FileTransferSession) sessions.get(id);		
		if(session!=null){
			if(session.tempFile!=null)
				session.tempFile.delete();
			sessions.remove(session.id);
		}
	}

	
	
}
