package lorratec.synchronization;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lorratec.entity.tms.remoteService.RemoteServiceHandler;
import lorratec.entity.tms.remoteService.RemoteServiceMessage;
import lorratec.entity.tms.remoteService.RemoteServiceServer;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.entity.tms.remoteService.UnknownRemoteServiceMessage;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.entityProfile;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;

/**
 * Object that represent the server entity for file synchronization
 */
public class SlaveSynchronization extends Thread implements RemoteServiceServer {

	/**
	 * Constructor
	 */
	public SlaveSynchronization ()
	{
		try {
			// The profile is only checked and logged here; nothing is kept. Whether the slave runs
			// depends on isCorrect.
			entityProfile profile = (entityProfile)thisLorratecApplication.getProfile (false);
			if (profile == null)
				System_Out_Display.addSaveMsg ("No profile defined : No synchronization server started");
		} catch (NumberFormatException nbe) {
			System_Out_Display.addSaveError ("Port used for slave entity synchronization are not well defined (see 'SynchroSlaveEntity = portNumber')");
		}
		catch (NullPointerException e) {
			System_Out_Display.addSaveError ("Impossible to find entity profile -> No synchronization will be possible");
		}
	}
	
	/**
	 * Return true if the parameters define are correct
	 * @return correct
	 */
	public boolean isCorrect () 
	{
		// True only when the shared remote service manager has its server running. Otherwise
		// Synchronization never starts this thread.
		return RemoteServiceServerManager.getInstance().isRemoteServiceStarted ();
	}
	
	/**
	 * Running
	 */
	public void run () 
	{
		RemoteServiceServerManager manager = RemoteServiceServerManager.getInstance ();
		// run only registers this handler and then ends. Every later SynchronizationMessage handed
		// to the handler goes through process.
		manager.registerRemoteServiceHandler (SynchronizationMessage.class, new RemoteServiceHandler() {
			public Object handleMessage (RemoteServiceMessage message) throws Exception {
				process ( (SynchronizationMessage) message);
				// The received message itself is returned as the result.
				return message;
			}
		});
	}

	
	/**
	 * Process the receive synchronization object, depending of his type
	 * @param so
	 */
	private void process (SynchronizationMessage so)
	{
		// A message of any other type is ignored without error.
		if ( so.getType() == SynchronizationMessage.SynchroType.DELETE_FOLDER )
			this.synchronizeDeleteFolderContent (so);
		else if ( so.getType() == SynchronizationMessage.SynchroType.FILE )
			this.synchronizeCompleteFile (so);
		else if  ( so.getType() == SynchronizationMessage.SynchroType.DELETE_FILE )
			this.synchronizeDeleteCompleteFile (so);
		else if  ( so.getType() == SynchronizationMessage.SynchroType.PARTIAL )
			this.synchronizePartialFile (so);
	}
	
	/**
	 * Delete the content of a folder
	 * @param so Object which transport instruction sor synchronization
	 */
	private void synchronizeDeleteFolderContent (SynchronizationMessage so) {
		try {
			String basePath = thisLorratecApplication.getProperties ("localBasePath");
			File file = new File (basePath, so.getRelativePath ());	
			// Checked before deleting, so a relative path that climbs out with ".." or through a
			// link cannot remove anything outside localBasePath.
			if (!isInsideFolder (basePath, file)) {
				System_Out_Display.addSaveError ("Folder " + so.getRelativePath () + " is outside of the local base path");
				return;
			}
			if (file.isDirectory()) {
				FileUtilities.deleteDir (file.getPath (), true, true);
			}
		} catch (FileUtilities.DeleteDirException e) {
			System_Out_Display.addSaveMsg ("Error during deleting " + so.getRelativePath ());
			e.printStackTrace();
		}
	}

	/**
	 * Synchronize a complete file (not just parameters, but the entire file)
	 * @param so Object which transport instruction to synchronize complete file
	 */
	private void synchronizeCompleteFile (SynchronizationMessage so)
	{
		String basePath = thisLorratecApplication.getProperties ("localBasePath");
		String tempPath = basePath + File.separator + "temp";
		// The data is written first to temp under its bare file name, then copied to its target.
		// Both locations are checked before anything is created.
		File input = new File (tempPath, so.getFile ().getName() );
		File outFile = new File (basePath, so.getRelativePath () + File.separator + so.getFile().getName ());
		if (!isInsideFolder (tempPath, input) || !isInsideFolder (basePath, outFile)) {
			System_Out_Display.addSaveError ("File " + so.getRelativePath () + " is outside of the local base path");
			return;
		}
		FileUtilities.createEmptyFile (input);
		if (input != null)	{
			try 
			{	

				//Save the received file in one temp file
				FileUtilities.saveBytes (so.getBytes(), input);
				//Copy it to original localisation
				FileUtilities.copyFile (input.getAbsolutePath(), outFile.getPath (), true);
				//Delete the temp file
				FileUtilities.deleteFileAndRetry (input, 1000, 5);
				
				System_Out_Display.addSaveMsg ("File " + input.getName () + " synchronized to " + so.getRelativePath ());
				
			} catch (Exception e) {System_Out_Display.addSaveError ("Error when synchronize " + input.getName() ); }

		}
	}
	
	/**
	 * Delete a file
	 * @param so object which transport instruction to delete complete file
	 */
	private void synchronizeDeleteCompleteFile (SynchronizationMessage so)
	{
		//Delete the received file
		String tempPath = thisLorratecApplication.getProperties ("localTempPath");
		// Only the file of that name under localTempPath is looked at, and it is removed only if
		// it is a regular file.
		File f = new File (tempPath, so.getFile ().getName () );
		if (!isInsideFolder (tempPath, f)) {
			System_Out_Display.addSaveError ("File " + so.getFile ().getName () + " is outside of the local temp path");
			return;
		}
		if (f.isFile()) {
			System_Out_Display.addSaveMsg ("File " + f.getName () + " deleted");
			FileUtilities.deleteFileAndRetry (f, 1000, 5);
		}
	}

	
	/**
	 * Synchronize a partial file (just some parameters, not the entire file)
	 * @param so object which transport instruction to update parameters on one file
	 */
	private void synchronizePartialFile (SynchronizationMessage so)
	{
		String basePath = thisLorratecApplication.getProperties ("localBasePath");
		File file = new File (basePath, so.getRelativePath() );
		// Same bound as the other handlers: the target must resolve inside localBasePath.
		if (!isInsideFolder (basePath, file)) {
			System_Out_Display.addSaveError ("File " + so.getRelativePath () + " is outside of the local base path");
			return;
		}
		
		if (file != null)	{
			try 
			{	
				Date date = new Date ();
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
				// On every update, the stored comment gets " - Last synchro : " and the local time
				// appended.
				thisLorratecApplication.saveThisParameter(so.getRelativePath (), so.getName (), so.getValue (), so.getComment () + " - Last synchro : " + formatter.format(date), so.getAnnotations ());
				System_Out_Display.addSaveMsg ("Parameter " + so.getName () + " synchronized in file " + so.getRelativePath ());
				
			} catch (Exception e) {System_Out_Display.addSaveError ("Error when synchronize " + file.getName() ); }
		}
	}
	
	/**
	 * Perform an operation with the given remote service
	 * @return the result of this remote service
	 * @param msg the remote service message to execute
	 * @throws RemoteException Remote service exception
	 * @throws UnknownRemoteServiceMessage UnknownRemoteServiceMessage exception
	 * @throws Exception Generic exception
	 */
	public Object execute (RemoteServiceMessage msg) throws RemoteException, UnknownRemoteServiceMessage, Exception  {

		return null;
	}
	
	/**
	 * Check that a file resolved against a folder stays inside this folder
	 * @param base folder path the file was resolved against
	 * @param target resolved file
	 * @return true if the file is the folder or lies beneath it
	 */
	private static boolean isInsideFolder (String base, File target)
	{
		try {
			// Canonical paths resolve ".." and links before comparing. The trailing separator
			// makes base /srv/app reject /srv/app2/x, which shares the same leading text.
			String basePath = new File (base, "").getCanonicalPath ();
			String targetPath = target.getCanonicalPath ();
			String prefix = basePath.endsWith (File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals (basePath) || targetPath.startsWith (prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString ()
	{
		return "Slave Synchronization entity";
	}
}
