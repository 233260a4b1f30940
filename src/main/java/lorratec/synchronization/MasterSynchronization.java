/*
 * Pushes local folders, whole files and "sync"-annotated configuration parameters to one remote
 * slave over RMI, then zips each synchronized root folder into a dated backup when its content
 * changed since the last backup. The constructor resolves the slave profile and splits three
 * ';'-separated path lists, and run repeats synchronize every hour until it returns true. Each
 * pass calls connect first, which sets the remoteService field that every later send goes through.
 * It then sends folders (a DELETE_FOLDER message followed by one FILE message per file), complete
 * files (FILE or DELETE_FILE), and finally PARTIAL messages for annotated properties. Folder
 * failures deep in the recursion reach synchronize through the folderSyncFailed field.
 */
package lorratec.synchronization;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lorratec.entity.tms.remoteService.RemoteServiceServer;
import lorratec.entity.tms.remoteService.UnknownRemoteServiceMessage;
import lorratec.generic.ConfigurationFile;
import lorratec.profile.entityProfile;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileUtilities;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.System_Out_Display;

/**
 * This class represent the data entity for one synchronization
 */
public class MasterSynchronization extends Thread {
	/**
	 * Profile of the slave entity used for the synchronization
	 */
	private entityProfile server;
	/**
	 * List of folders to synchronize
	 */
	
	private Vector<String> listOfFolder = new Vector<String>();
	/**
	 * List of absolute path to complete file to synchronize
	 */
	private Vector<String> listOfCompleteFile = new Vector<String>();
	/**
	 * List of absolute path to partial file to synchronize
	 */
	private Vector<String> listOfPartialFile = new Vector<String>();
	

	/**
	 * Stub set by connect and null before it, so synchronize must call connect before any execute
	 * call.
	 */
	private RemoteServiceServer			remoteService;
	
	/**
	 * Annotation a property must carry to be sent as a PARTIAL message; other properties are
	 * skipped.
	 */
	private static final String			SYNC_ANNOTATION = "sync";
	
	/**
	 * Suffix of backup archives: files ending with it are not sent, not zipped and not compared
	 * for changes, and getLastBackup finds earlier backups by it.
	 */
	private static final String 		END_BACKUP_ZIP = "SyncBackup.zip";
	
	/**
	 * Index into listOfPartialFile, kept as a field so the anonymous listener in synchronize can
	 * read the path of the file being loaded.
	 */
	private int i;
	
	/**
	 * Reset at the start of each pass, set by synchronizeFolders on a remote failure at any depth,
	 * and checked after each root folder.
	 */
	private boolean folderSyncFailed;

	/**
	 * Constructor
     * @param slave Slave entity name
	 * @param lFolder List of all folders to synchronize (paths separated by ';')
	 * @param lCompleteFile List of all complete file to synchronize (paths separated by ';')
	 * @param lPartialFile List of all configuration file containing parameters to synchronize (paths separated by ';')
	 */
	public MasterSynchronization (	String slave,
									String lFolder,
									String lCompleteFile,
									String lPartialFile)
	{
		try
		{
			// A null profile makes isCorrect return false, so the caller does not start this
			// thread.
			this.server = entityProfile.findProfile (slave);
		
			// Blank entries are dropped and the rest trimmed, so "a; ;b;" gives [a, b]; the two
			// loops below filter the same way.
			String [] l = lFolder.split (";");
			for (String s : l)
			{
				if (s.trim ().compareTo ("") != 0)
					this.listOfFolder.add (s.trim ());
			}
			
			l = lCompleteFile.split (";");
			for (String s : l)
			{
				if (s.trim ().compareTo ("") != 0)
					this.listOfCompleteFile.add (s.trim ());
			}
			
			l = lPartialFile.split (";");
			for (String s : l)
			{
				if (s.trim ().compareTo ("") != 0)
					this.listOfPartialFile.add (s.trim ());
			}
			
		}
		catch (NumberFormatException nbe )
		{ 
			// When this is raised, server may still be null and lists not yet parsed stay empty.
			System_Out_Display.addSaveError ("Port used for master entity synchronization are not well defined (see 'SynchroSlaveEntity = hostname:portNumber')");
		}
	}
	
	/**
	 * Return true if the parameters define are correct
	 * @return correct
	 */
	public boolean isCorrect () 
	{
		return this.server != null;
	}
	
	/**
	 * Running
	 */
	public void run () 
	{
		// A false result repeats the whole pass from the start, including the DELETE_FOLDER
		// messages.
		while (!this.synchronize ())
		{
			try 
			{
				System_Out_Display.addSaveError ("Impossible to connect for synchronization. Next try in 1 hours");
				// 60000 ms * 60 = 3,600,000 ms, one hour; an interrupt is only logged and the loop
				// tries again at once.
				Thread.sleep (60000*60);
			} catch (InterruptedException e) { System_Out_Display.addSaveError ("Interrupted exception when trying connect to server synchronization entity"); }
		}

		System_Out_Display.addSaveMsg ("Synchronization done with " + this.server.getName () + " (" + this.server.getAddress () + ")");
	}

	/**
	 * Starting locally the synchronization 
	 * @return True if the synchro was successfully done
	 */
	public boolean synchronize ()
	{
		try 
		{
			// A failed lookup throws to the outer catch, so the pass returns false.
			this.connect ();
			this.folderSyncFailed = false;

			for (String i : this.listOfFolder)
			{
				File f = new File (i);
				if (f.isDirectory ())
				{
					// The slave empties this folder before the files arrive, so files removed
					// locally are also gone on the slave afterwards.
					SynchronizationMessage sm = new SynchronizationMessage (SynchronizationMessage.SynchroType.DELETE_FOLDER, f.getPath ());
					remoteService.execute (sm);
					this.synchronizeFolders (f, true);
					// The pass stops at the first root folder with a remote failure, so later
					// folders, files and parameters are not sent.
					if (this.folderSyncFailed)
						return false;
				}
				else
				{
					// A missing folder is logged but does not make the pass fail.
					System_Out_Display.addSaveError ("Folder " + i + " impossible to synchronize because not found");
				}
			}
			
			for (String i : this.listOfCompleteFile)
			{
				try 
				{
					File f = new File (i);
					if (f.exists()) {
						// The whole content is read and sent with the path as given in the
						// configuration.
						SynchronizationMessage sm = new SynchronizationMessage (SynchronizationMessage.SynchroType.FILE, f, i, FileUtilities.getBytes (f));
						remoteService.execute (sm);
						System_Out_Display.addSaveMsg ("Synchronization File " + i + " send");
					} else {
						// A file absent locally produces a delete message that carries no bytes.
						SynchronizationMessage sm = new SynchronizationMessage (SynchronizationMessage.SynchroType.DELETE_FILE, f, i, null);
						remoteService.execute (sm);
						System_Out_Display.addSaveMsg ("Synchronization File - Suppress " + i + " send");
					}
				}
				catch (RemoteException e)
				{
					// Rethrown so the outer catch ends the pass with false, while a read error
					// (IOException) only logs and moves on to the next file.
					throw e;
				}
				catch (IOException e)
				{
					System_Out_Display.addSaveError	("File " + i + " impossible to synchronize because not found");
				}
			}
			
			// One-element array because the anonymous listener can only capture effectively final
			// locals, yet must report a failure back to this method.
			final boolean[] partialFailed = { false };
			for ( i=0; i < this.listOfPartialFile.size (); i++) {
				ConfigurationFile fileListener = new ConfigurationFile (new File (this.listOfPartialFile.get (i)));
				fileListener.load (new ConfigurationFileCommon.IConfigurationFileListener() {
					@Override
					public boolean onPropertyDefinition (ConfigurationFileCommon.IConfigurationFileListener.Property property)
							throws ConfigurationFileCommon.ParsingException 
					{
						//see if there is the annotation
						if (property.getAnnotations ().contains (SYNC_ANNOTATION))
						{
							// Carries the property name, value, comment and annotations together
							// with the configuration file path taken through the field i.
							final SynchronizationMessage sm = new SynchronizationMessage (SynchronizationMessage.SynchroType.PARTIAL, property.getName (), property.getValue (), property.getComment (), property.getAnnotations (), listOfPartialFile.get (i));
							
							// Any failure sets partialFailed and makes the callback return false;
							// the loop still goes on to the remaining files.
							try {
								remoteService.execute (sm);
								System_Out_Display.addSaveMsg ("Synchronization Parameter " + property.getName () + " in file " + listOfPartialFile.get (i) + " send");
							} catch (RemoteException e) { System_Out_Display.addSaveError ("Remote exception when trying connect to server synchronization entity"); partialFailed[0] = true; return false; }
							catch (UnknownRemoteServiceMessage e) { System_Out_Display.addSaveError ("Unknown Remote Service Message exception when trying connect to server synchronization entity"); partialFailed[0] = true; return false; }
							catch (Exception e) { System_Out_Display.addSaveError (e, "Exception when trying to invocate server method trough RMI"); partialFailed[0] = true; return false; }

						}
						// Unannotated properties and properties sent without error both return
						// true.
						return true;
					}
				});
			}
			// A single failed parameter send makes the pass fail and run retry later.
			return !partialFailed[0];
		} catch (Exception e) { System_Out_Display.addSaveError(e, "Exception when trying to invocate server method trough RMI"); return false; }
	}
	
	/**
	 * Synchronize all file contains in a folder
	 * @param f File or folder
	 * @param isRootFolder indicate that is the root folder to synchronize or one child
	 */
	private void synchronizeFolders(File f, boolean isRootFolder)
	{
		// Exceptions other than remote ones are logged by the last catch without setting
		// folderSyncFailed, so they do not fail the pass.
		try 
		{
			File[] files = f.listFiles ();
			
			for ( File fContent : files) 
			{
				try 
				{
					// Backup archives are skipped so earlier backups are never uploaded.
					if (fContent.isFile() && !fContent.getName().endsWith(END_BACKUP_ZIP))
					{
						// The message carries the file's own path, not a path relative to the root
						// folder.
						SynchronizationMessage sm = new SynchronizationMessage (SynchronizationMessage.SynchroType.FILE, fContent, fContent.getPath(), FileUtilities.getBytes (fContent));
						remoteService.execute (sm);
						System_Out_Display.addSaveMsg ("Synchronization File " + fContent + " in Folder " + f.getName() + " send");
					}
					else if (fContent.isDirectory())
						this.synchronizeFolders(fContent, false);
					
				} catch (RemoteException e)
				{
					// Rethrown to the outer catch, which stops this folder and sets
					// folderSyncFailed.
					throw e;
				} catch (IOException e) 
				{
					System_Out_Display.addSaveError ("File " + fContent + " in Folder " + f.getName() + " impossible to synchronize because not found");
				}
			}
			
			//make backup
			if(isRootFolder)
			{
				//make backup
				boolean doBackup = true;
				// Backups are only looked for and made at the root folder, never inside
				// subfolders.
				File lastBackupFile = this.getLastBackup(f.getPath(), f);
				// With no earlier backup a backup is always made; otherwise only when some file is
				// newer than it.
				if (lastBackupFile != null)
					doBackup = this.isChangeWithPreviousBackup(f.getPath(), f, lastBackupFile);
				
				if (doBackup)
				{
					Date date = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd(HH'h'mm)");
					
					// Name is the folder name, an underscore, the date as year-month-day(hour 'h'
					// minute), then END_BACKUP_ZIP, stored inside the folder itself.
					String zipName = f.getAbsolutePath () + File.separator + f.getName () + "_" + sdf.format(date) + END_BACKUP_ZIP;
					
					this.zipFolder(f.getAbsolutePath (), zipName);
					System_Out_Display.addSaveMsg("Zip backup done on foler " + f.getPath());
				}
				else
					System_Out_Display.addSaveMsg("No Zip backup done on folder " + f.getPath() + " because no change with previous backup");
				
			}
		
		} catch (RemoteException | UnknownRemoteServiceMessage e) {
			// Only remote failures mark the pass as failed.
			this.folderSyncFailed = true;
			e.printStackTrace();
		}catch (Exception e)	{ 
			e.printStackTrace();
			System_Out_Display.addSaveError("Folder " + f.getPath() + " impossible to synchronize because not found " + e.getMessage()); 
		}
	}
	
	
	/**
	 * Just compare file of a folder, with the last backup
	 * @param folderURL : path to the folder analyse
	 * @param folder : the folder to analyse
	 * @param lastBackupFile : the last backup file
	 * @return boolean
	 */
	private boolean isChangeWithPreviousBackup(String folderURL, File folder, File lastBackupFile)
	{
		// Walks the folder recursively, comparing each non-backup file's modification time with
		// the one latest backup.
		File[] filenames = folder.listFiles();   
		
		for (File filename : filenames) 
			if (!filename.getName().endsWith(END_BACKUP_ZIP))
			{
				if (filename.isDirectory())
				{
					if (isChangeWithPreviousBackup(filename.getAbsolutePath(), filename, lastBackupFile))
						return true;
				}
				else if (lastBackupFile.lastModified() < new File(FileUtilities.convertPathToFileSeparator(folderURL + File.separator + filename.getName())).lastModified ())
					return true;
			}
		// Reached only when no file in the tree is newer than the backup.
		return false;
	}
	
	/**
	 * Return the last backup file in the folder
	 * @param folderURL : path to the folder analyse
	 * @param folder
	 * @return File
	 */
	private File getLastBackup(String folderURL, File folder)
	{
		try {
			// Keeps the backup with the greatest modification time; on a tie the first one listed
			// stays.
			String[] filenames = folder.list();
			File lastBackupFile = null;
			for (String filename : filenames)
				if(filename.endsWith(END_BACKUP_ZIP ))
				{
					if(lastBackupFile == null)
						lastBackupFile = new File(FileUtilities.convertPathToFileSeparator(folderURL + File.separator + filename));
					else if(lastBackupFile.lastModified() < new File(FileUtilities.convertPathToFileSeparator(folderURL + "/" + filename)).lastModified ())
						lastBackupFile = new File(FileUtilities.convertPathToFileSeparator(folderURL + File.separator + filename));
				}
			return lastBackupFile;
		} catch (Exception e) { System_Out_Display.addSaveError(e, "Exception when trying to invocate server method trough RMI"); }
		// Reached only after an exception, which callers treat as no earlier backup.
		return null;
	}
	
	/**
	 * Entry paths start with the source folder name: zipping /x/conf holding sub/a.txt calls
	 * addFolderToZip("", "/x/conf"), then addFileToZip("conf", "/x/conf/sub"), then
	 * addFileToZip("conf" + separator + "sub", ".../a.txt"), giving the entry "conf" + separator +
	 * "sub" + separator + "a.txt".
	 */
	public static void zipFolder(String srcFolder, String destZipFile) throws Exception {
        ZipOutputStream	zip = null;
        FileOutputStream fileWriter = null;

        try {
        	fileWriter = new FileOutputStream(destZipFile);
        	zip = new ZipOutputStream(fileWriter);

            addFolderToZip("", srcFolder, zip);
        } catch (Exception e) {
            throw e;
        } finally {
            // Closing writes the archive's central directory; without it the zip cannot be read.
            zip.flush();
            zip.close();
            fileWriter.close();
        }
    }

    private static void addFileToZip(String path, String srcFile, ZipOutputStream zip) throws Exception {
    	
    	// Also skips the archive being written, since it lies inside the source folder.
    	if(!srcFile.endsWith(END_BACKUP_ZIP))
    	{
    		System.out.println("Zip : " + srcFile);
    		File folder = new File(srcFile);
	        if (folder.isDirectory()) {
	            addFolderToZip(path, srcFile, zip);
	        } else {
	        	
	            byte[] buf = new byte[1024];
	            int len;
	            // The copy loop ends when read returns -1 at end of file.
	            FileInputStream in = new SentinelFileInputStream(srcFile);
	            String zipPath = path + File.separator + folder.getName();
	            System.out.println("See path -> " + zipPath);
	            ZipEntry zipEntry = new ZipEntry(zipPath);
	            
	            // No explicit closeEntry is needed, since putNextEntry and close finish the
	            // previous entry.
	            zip.putNextEntry(zipEntry);
	            while ((len = in.read(buf)) > 0) {
	                zip.write(buf, 0, len);
	            }
	            in.close();
	        }
    	}
    }

    private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip) throws Exception {
    	File folder = new File(srcFolder);
    	
        for (String fileName : folder.list()) {
            // The top-level call prefixes entries with the folder name alone, deeper calls with
            // the path so far.
            if ("".equals(path)) {
                addFileToZip(folder.getName(), srcFolder + File.separator + fileName, zip);
            } else {
                addFileToZip(path + File.separator + folder.getName(), srcFolder + File.separator + fileName, zip);
            }
        }
    }
	
	/**
	 * Connect to the remote service (throw exception)
	 * @throws MalformedURLException Malformed URL exception
	 * @throws RemoteException Remote service exception
	 * @throws NotBoundException Remote object not bound
	 */
	private void connect () 
			throws MalformedURLException, RemoteException, NotBoundException
	{
		// Builds an RMI URL of the form //ip:port/RemoteService from the slave profile.
		String url = "//" + this.server.getIp() + ":" + this.server.getPort() + "/RemoteService";
		System_Out_Display.addSaveMsg ("Linking with " + url);
		
	    // Replaces the stub on each pass, so a retry uses a fresh lookup.
	    this.remoteService = (RemoteServiceServer) Naming.lookup (url);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString ()
	{
		// Reads the profile, so it needs a non-null server.
		return "Master Synchronization entity / slave IP : " + this.server.getIp() + " / slave Port : " + this.server.getPort() + " / list of folders to synchronize : " + this.listOfFolder.toString() + " / list of complete files to synchronize : " + this.listOfCompleteFile.toString() + " / list of partial files to synchronize : " + this.listOfPartialFile.toString();
	}
}
