/*
 * Tracks folders of files waiting to be sent in four status lists, and records or removes their
 * rough-info files once a folder is sent. The single instance from getInstance holds folderList
 * (pending, name-sorted when filled through addFolder), folderReady, folderSent and folderError.
 * Each setTo...Status call removes a folder from the other lists and appends it to one. A sender
 * reads the head of folderReady from nextFolderToGo and passes documents to sendTheDocument, then
 * marks the folder sent. Marking it sent either appends its rough-info names to the RiSent.db log
 * or archives and deletes their files. That log is read into memory lazily by
 * isAlreadySentByPreviousFilters.
 */
package lorratec.entity.tmas;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.db.util_2;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.util.AppendFile;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

public class FolderManager {
	private static FolderManager instance = null;
	/** List of folders to be treated by this manager */
	private Vector /* of Folder */ folderList = null;
	/** List of folders ready to go */
	private Vector /* of Folder */ folderReady = null;
	/** List of folders sent - not persistent in memory */
	private Vector /* of Folder */ folderSent = null;
	/** List of folders which couldn't be deleted or sent */
	private Vector /* of Folder */ folderError= null;

	/**
	 * The constructor also assigns the static folderSorter, so that comparator stays null until
	 * this method first builds the instance.
	 */
	public static FolderManager getInstance() {
		if(instance==null)
			instance = new FolderManager();
		return instance;
	}

	private Thread me = null;

	/**
	 * Vector of String, all sent names
	 */
	private Vector alreadySent = null;
	/**
	 * Maps each recorded real name to the date text stored with it. Like alreadySent it stays null
	 * until loadAlreadySentList runs, and addToAlreadySentList checks that null to decide whether
	 * to update memory.
	 */
	private Hashtable alreadySentHash = null; // key = string (path+filename) ; value = string = datetime
	int counterError =0;

	private boolean correctlyInitialised = false;

	public static FolderSorter folderSorter = null;

	/**
	 * Orders folders case-insensitively by their folder-info name. For example "beta" against
	 * "Alpha" compares "beta" with "alpha" and gives a positive result, so Alpha comes first.
	 */
	public static class FolderSorter implements Comparator {
		public int compare(Object object1, Object object2) {
			Folder f1 = (Folder) object1;
			Folder f2 = (Folder) object2;

			String name1 = null;
			String name2 = null;

			if (f1.getFolderInfo() != null) name1 = f1.getFolderInfo().getName();
			if (f2.getFolderInfo() != null) name2 = f2.getFolderInfo().getName();

			// A folder without info or name sorts after every named folder, and two unnamed
			// folders compare equal.
			if (name1 == null) {
				if (name2 == null) return 0;
				return 1;
			}
			if (name2 == null) return -1;
			return name1.toLowerCase().compareTo(name2.toLowerCase());
		}
	}

	private FolderManager(){
		folderSorter = new FolderSorter();

		folderList = new Vector();
		folderReady = new Vector();
		folderSent = new Vector();
		folderError= new Vector();
	}

	/**
	 * Does nothing.
	 */
	public void checkMemory() {
	}

	/**
	 * Resumes the sender thread.
	 * @return false if the thread could not be resumed
	 */
	public synchronized boolean wakeMeUp(){
		try {
			// Any exception from resume, including a NullPointerException while me is null,
			// becomes a false return instead of propagating.
			me.resume();
			return true;
		} catch (Exception e){
			return false;
		}
	}
	/**
	 *  Add a folder to the list of folders which should be sent
	 * @param f folder added
	 */
	public void addFolder(Folder f){
		// Inserting through folderSorter keeps folderList in name order. The status setters below
		// append with addElement and do not keep that order.
		VectorUtilities.addInSortedVector(folderList, f, folderSorter);
	}
	public Vector getFolderList() {
		return folderList;
	}
	/** Does nothing. */
	public void updateCounter() {
	}

	/**
	 * None of the setters checks which list held f. removeElement on a list without it does
	 * nothing, and every setter returns true.
	 */
	public boolean setToReadyStatus(Folder f) {
		folderList.removeElement(f);
		folderSent.removeElement(f);
		folderReady.addElement(f);
		folderError.removeElement(f);
		return true;
	}

	public boolean setToErrorStatus(Folder f) {
		folderList.removeElement(f);
		folderSent.removeElement(f);
		folderReady.removeElement(f);
		folderError.addElement(f);
		return true;
	}

	public boolean setToNotReadyStatus(Folder f) {
		folderSent.removeElement(f);
		folderReady.removeElement(f);
		// A folder moved back to pending is appended at the end rather than inserted in name
		// order.
		folderList.addElement(f);
		folderError.removeElement(f);
		return true;
	}

	public boolean setToSentStatus(Folder f) {
		folderSent.addElement(f);
		folderReady.removeElement(f);
		folderList.removeElement(f);
		// Any roughDBOn value other than exactly "no" records the rough-info names in RiSent.db.
		// With "no", deleteAllRoughInfo moves or deletes the files instead.
		if(thisLorratecApplication.getProperties("roughDBOn").compareTo("no")!=0)
		{
			addToAlreadySentList(f);
		}
		else
		{
			deleteAllRoughInfo(f);
		}
		folderError.removeElement(f);
		// The status is set only after the rough-info bookkeeping, and f must have folder info or
		// this line throws.
		f.getFolderInfo().setStatus(4);
		return true;
	}


	/** Get the next folder ready to be sent */
	public Folder nextFolderToGo() {
		// Returns the head without removing it. The folder stays in folderReady until a status
		// setter moves it, so repeated calls return the same folder.
		System_Out_Display.addSaveMsg("FolderManager : Number of folder to be sent " + folderReady.size());
		if (folderReady.isEmpty())
			return null;
		return (Folder) folderReady.elementAt(0);
	}


	public boolean sendTheDocument(DMManager dmm, dm d){
		// With sendTheDocument set to "no", the method reports success without sending or deleting
		// anything. On every other path the document is deleted and its children killed, so the
		// result only says whether send succeeded.
		if (thisLorratecApplication.getProperties("sendTheDocument").compareTo("no") == 0){
			return true;
		}
		// With no manager it waits 30 seconds and tries one reconnect. The new manager exists only
		// inside this call, and the caller's reference stays null.
		if(dmm == null) {
			try {
				System_Out_Display.addMsg("FM.sendTheDoc : connection problem... waiting 30 sec ");
				Thread.sleep(30 *1000);
			} catch(Exception e) {
			}
			dmm = restartConnection(dmm);
			if(dmm == null){
				d.deleteDocument();
				d.killChildren();
				return false;
			}
		}
		d.setState(1);
		// Now we need to send the document
		boolean sent = false;
		try{
			sent = dmm.send(d);
		} catch(Throwable t){
			sent = false;
		}
		if (sent){
			d.deleteDocument();
			d.killChildren();
			return true;
		} else {
			d.deleteDocument();
			d.killChildren();
			return false;
		}
	}


	/**
	 * An existing manager only has its momo link restarted and is returned, or null if that fails.
	 * With no manager, a new ClientSession is opened to the profile named by the defaultServer
	 * property and wrapped in a new momo and DMManager. Any failure on this path returns null.
	 */
	public DMManager restartConnection(DMManager dmm) {
		ClientSession thisSession = null;
		if(dmm != null){
			if(!dmm.restartMomo()) {
				dmm = null;
				return dmm;
			} else
				return dmm;
		} else {
			try {
				entityProfile serv = entityProfile.findProfile(thisLorratecApplication.getProperties("defaultServer"));
				thisSession =  ClientSessionManager.createAConnection(null,null,serv.getIp(),serv.getPort(), serv.getLogin());
			}
			catch (Exception e){
				System_Out_Display.addSaveError("FilterManager.finishDocument: error in connection " + e);
				return null;
			}
			try {
				dmm = new DMManager(new momo(thisSession));
			} catch (Exception e) {
				dmm = null;
			}
			return dmm;
		}
	}

	public boolean isAlreadySentByPreviousFilters(String realname) {
		// The log is read only while alreadySent is null. Later entries stay visible because
		// addToAlreadySentList updates the hash as well as the file.
		if (alreadySent == null) {
			// Load pseudo-database
			loadAlreadySentList();
		}
		if(alreadySentHash.containsKey(realname.trim()))
			return true;
		else
			return false;
	}

	/**
	 * Reads the .bak file before the main file. Hashtable.put keeps the main file's date for a
	 * name found in both, while alreadySent receives that name twice. A missing file is logged and
	 * skipped.
	 */
	private void loadAlreadySentList() {
		alreadySent = new Vector();
		alreadySentHash = new Hashtable();
		String file = thisLorratecApplication.getProperties("localSysInfoPath") + File.separator + "RiSent.db";
		loadLogFile(file + ".bak");
		loadLogFile(file);
	}
	private void loadLogFile(String absolutePath) {
		BufferedReader sentFilterFileBufferedReader = null;
		try {
			sentFilterFileBufferedReader = new BufferedReader(new FileReader(absolutePath));
			String newLine = null;
			Vector newItem = null;
			// Reading ends when ready() returns false rather than when readLine returns null.
			while (sentFilterFileBufferedReader.ready()) {
				newLine = sentFilterFileBufferedReader.readLine();
				// The blank check runs before trimming. A whitespace-only line therefore reaches
				// parseLogLine, fails there and is skipped, and a line with leading spaces before
				// "#" is parsed rather than skipped.
				if (("".equals(newLine)) || (newLine.startsWith("#"))) {
					// Blank line or comment => no problem
				} else {
					newLine = prepareLineForParsing(newLine);
					newItem = parseLogLine(newLine);
					if (newItem != null) {
						alreadySent.addElement(newItem.elementAt(0));
						alreadySentHash.put(newItem.elementAt(0), newItem.elementAt(1));
					}
				}
			}
		} catch (FileNotFoundException exception){
			System_Out_Display.addSaveMsg("FolderManager.loadLogFile: file not found [" + absolutePath + "]");
		} catch (IOException exception){
			System_Out_Display.addSaveError(exception," reading [" + absolutePath + "]");
		} finally {
			if (sentFilterFileBufferedReader != null) {
				try {
					sentFilterFileBufferedReader.close();
				} catch (IOException exception) {
					// If we can't close it; so be it
				}
			}
		}
	}
	private String prepareLineForParsing(String newLine) {
		// remove end & beginning white character
		String result = newLine;
		if ((newLine != null) && (!"".equals(newLine))) {
			result = newLine.trim();
		}
		return result;
	}
	/**
	 * Splits on semicolons and trims both fields, so " /in/x.img ; 123 " gives ["/in/x.img",
	 * "123"]. Text after a second semicolon is ignored. Without a semicolon the second nextToken
	 * throws, which is logged and returns null so the caller skips the line.
	 */
	private Vector parseLogLine(String logLineToParse) {
		try {
			// Line format: path;datetime
			StringTokenizer fieldTokenizer = new StringTokenizer(logLineToParse, ";", false);
			String filepathName = fieldTokenizer.nextToken().trim();
			String datetime = fieldTokenizer.nextToken().trim();

			Vector result = new Vector();
			result.addElement(filepathName);
			result.addElement(datetime);

			return result;
		} catch (Throwable t) {
			System_Out_Display.addSaveError("FolderManager.parseLogLine [" + logLineToParse + "]");
			return null;
		}
	}
	/**
	 * Gathers the rough infos of f and all its nested folders, then appends them. An empty tree
	 * counts as success and the log is never opened.
	 */
	public boolean addToAlreadySentList(Folder f) {
		// Add roughinfo of folder f
		Vector roughVect = new Vector();
		if(!getRoughInfoInThisFolder(f,roughVect)){
			return false;
		}
		if(roughVect.isEmpty())
			return true;
		else
			return addToAlreadySentList(roughVect);
	}
	public boolean addToAlreadySentList(Vector roughVect) {
		// Add all roughinfos of the vector to AlreadySent pseudo-database
		if(roughVect == null){
			System_Out_Display.addSaveError("FolderManager.addToAlreadySentList: roughVect shouln't be null");
			return true;
		}
		try {
			// Opens RiSent.db in append mode and writes one "realname;date" record per new name.
			// The file is closed only if no exception occurs first.
			AppendFile logfileToEdit = new AppendFile(thisLorratecApplication.getProperties("localSysInfoPath") + File.separator + "RiSent.db",true);
			for(int i =0; i<roughVect.size(); i++){
				String st = ((RoughInfo)roughVect.elementAt(i)).getRealName();
				System_Out_Display.addSaveMsg("FolderManager.addToAlreadySentList:" + roughVect.elementAt(i));
				// A name already in the hash is neither written nor added again. When the hash is
				// not loaded yet, the name is still written to the file but memory is left alone,
				// so it appears after the lazy load.
				if ((alreadySentHash != null) && (!alreadySentHash.containsKey(st))) {
					alreadySent.addElement(st);
					String date = util_2.getStringFromCalendar(Calendar.getInstance(),0);
					alreadySentHash.put(st,date);
					logfileToEdit.write(st + ";" + date);
				} else if (alreadySentHash==null) {
					String date = util_2.getStringFromCalendar(Calendar.getInstance(),0);
					logfileToEdit.write(st + ";" + date);
				}
			}
			logfileToEdit.close();
			return true;
		} catch (Throwable t) {
			System_Out_Display.addSaveError(t,"Impossible to append to logfile roughInfos " + roughVect);
			return false;
		}
	}
	/**
	 * Depth-first gather: f's own rough infos first, then each referenced folder in order. A
	 * folder A holding r1 with sub-folder B holding r2 fills v with [r1, r2]. Only a null v gives
	 * false, and the results of the recursive calls are not checked.
	 */
	boolean getRoughInfoInThisFolder(Folder f, Vector v) {
		if(v == null)
			return false;
		for (int i=0; i<f.getRoughInfoVector().size();i++){
			v.addElement(f.getRoughInfoVector().elementAt(i));
		}
		for (int i=0; i<f.getRefFolder().size();i++){
			getRoughInfoInThisFolder(f.getRefFolder().elementAt(i),v);
		}
		return true;
	}
	/** Not implemented; always returns true. */
	public boolean checkAlreadySentDB(){
		return true;
	}
	public boolean saveTheCurrentAlreadySentDB(){
		return true;
	}

	/**
	 * Sends each rough-info file under f and its nested folders through deleteAFile, which moves
	 * or deletes it and removes emptied directories. A failure on one file does not change the
	 * true result.
	 */
	public boolean deleteAllRoughInfo(Folder f){
		System_Out_Display.addSaveMsg("FolderManager.deleteAllRoughInfo("+f+")");
		Vector roughVect = new Vector();
		if(!getRoughInfoInThisFolder(f,roughVect)){
			return false;
		}
		if(roughVect.isEmpty())
			return true;
		String st=null;
		for(int i=0;i<roughVect.size();i++){
			st = ((RoughInfo)roughVect.elementAt(i)).getRealName();
			deleteAFile(st,true);
		}
		return true;
	}

	/**
	 * Delete from the local disk the RoughInfo
	 * @param ri
	 * @return
	 */
	public boolean deleteARoughInfoAndEventuallyFolder(RoughInfo ri) {
		// getFolderOfRoughInfo returns the innermost folder holding ri, which may be a sub-folder
		// of a top-level entry.
		Folder f = getFolderOfRoughInfo(ri);
		if(f != null){
			f.removeRoughInfo(ri);
			// An emptied folder is taken out of this manager's tree and out of the local database,
			// keeping the two in step. The file is deleted even when the folder remains.
			if (f.isEmpty()){
				removeFolder(f);
				tmas.getLocalDBServer().removeThisFolder(f);
			}
			deleteAFile(ri.getRealName(),true);
			return true;
		} else
			return false;
	}

	/**
	 * This function should be called only in the case it is successfully
	 * sent or not or to not send again that file.
	 * @param theFile elementAt(0)
	 * @param deleteDirectoryIfEmpty true if the directory is empty, we also delete it.
	 * @return true if the file was moved, deleted or did not exist
	 */
	public boolean deleteAFile(String theFile, boolean deleteDirectoryIfEmpty){
		System_Out_Display.addSaveMsg("FolderManager.deleteAFile(" + theFile + "): delete empty dir = " + deleteDirectoryIfEmpty);
		String storeAfterSend = thisLorratecApplication.getProperties("storeAfterSend");
		String emergencyAfterSend = thisLorratecApplication.getProperties("emergencyAfterSend");
		boolean copyIt = false;
		// Any deleteFilesAfter value other than exactly "yes" moves the file instead of deleting
		// it.
		if(thisLorratecApplication.getProperties("deleteFilesAfter").compareTo("yes") != 0) // keep a copy unless deletion is requested
			copyIt = true;
		boolean succeeded = false;
		File file = new File(theFile);
		// A path that no longer exists counts as done, so repeated calls for the same file return
		// true.
		if(!file.exists())
			return true;
		if (copyIt) {
			// The file keeps its name and moves into storeAfterSend, or into emergencyAfterSend if
			// that fails. Only when both moves fail does the method return false, and the
			// directory check is then skipped.
			succeeded = FileUtilities.moveFile(theFile,storeAfterSend + File.separator + file.getName());
			if (!succeeded) {
				System_Out_Display.addSaveError("FolderManager.deleteADicomFile: problem in move (1)");
				succeeded = FileUtilities.moveFile(theFile,emergencyAfterSend + File.separator + file.getName());
				if (!succeeded) {
					System_Out_Display.addSaveError("FolderManager.deleteADicomFile: problem in move (2)");
					return false;
				}
			}
		} else {
			// Deletion is tried twice before the method gives up and returns false.
			succeeded =  file.delete();
			if (!succeeded) {
				System_Out_Display.addSaveError("FolderManager.deleteADicomFile: problem in del (1)");
				succeeded =  file.delete();
				if (!succeeded) {
					System_Out_Display.addSaveError("FolderManager.deleteADicomFile: problem in del (2)");
					return false;
				}
			}
		}
		if (deleteDirectoryIfEmpty) {
			System_Out_Display.addSaveMsg("FolderManager.deleteAFile: checking directory");
			File directory = null;
			if(file.getParent()!=null)
				directory = new File(file.getParent());
			if (directory != null) {
				String[] list = directory.list();
				// list() returns null when the parent cannot be listed. That case is treated like
				// an empty directory, and the result of the delete attempt is ignored.
				if (list == null || list.length==0){
					directory.delete();
				}
			}
		}
		return true;
	}

	public long computeTotalFileLength(){
		long total = 0;
		// Sums only folders still pending in folderList. Ready, sent and error folders are not
		// counted, here or in computeTotalNumberOfFiles.
		for(int i=0;i<folderList.size();i++){
			total+=((Folder)folderList.elementAt(i)).getTotalFileLength();
		}
		return total;
	}

	public int computeTotalNumberOfFiles(){
		int total = 0;
		for(int i=0;i<folderList.size();i++){
			total+=((Folder)folderList.elementAt(i)).getTotalNumberOfFiles();
		}
		return total;
	}

	public Vector getRoughInfosByFileDate() {
		// fill in a vector containing all the rough infos
		Vector listOfFiles = new Vector();
		// Every pending folder appends its own rough infos into the one shared vector, in
		// folderList order.
		for(int i=0;i<folderList.size();i++){
			((Folder)folderList.elementAt(i)).fillWithListOfRoughInfos(listOfFiles);
		}
		return listOfFiles;
	}

	private Folder getFolderOfRoughInfo(RoughInfo ri) {
		for(int i = 0; i < folderList.size(); i++) {
			Folder f = (Folder)folderList.elementAt(i);

			Folder f2 = f.getFolderContainingRoughInfo(ri);
			if (f2 != null) return f2;
		}
		return null;
	}

	/**
	 * Find the root folder which contains the roughInfo
	 * @param ri
	 * @return
	 */
	public Folder getFatherFolderOfRoughInfo(RoughInfo ri) {
		// Unlike getFolderOfRoughInfo, this returns the top-level entry of folderList whose tree
		// contains ri.
		for(int i = 0; i < folderList.size(); i++) {
			Folder f = (Folder)folderList.elementAt(i);
			if (f.getFolderContainingRoughInfo(ri) != null)
				return f;
		}
		return null;
	}


	private void removeFolder(Folder toDelete) {
		// Each top-level folder is compared by equals first, then asked to remove toDelete from
		// its own tree. The search stops at the first success and does nothing when no folder
		// matches.
		for (int i=0; i<folderList.size(); i++){
			Folder f = (Folder)folderList.elementAt(i);
			if(f.equals(toDelete)){
				folderList.removeElementAt(i);
				return;
			}
			else if(f.removeSubFolder(toDelete))
				return;
		}
	}

	/**
	 * This removes completely the folder and the sub folders AND also the rough infos
	 * @param toDelete
	 */
	public void removeFolderContentCompletely(Folder toDelete) {
		System_Out_Display.addSaveMsg("FolderManager.removeFolderContentCompletely(" + toDelete + ")");
		for (int i=0; i<folderList.size(); i++){
			Folder f = (Folder)folderList.elementAt(i);
			if(f.equals(toDelete)){
				// Only a top-level match has its rough-info files deleted and its sub-folder list
				// cleared. A nested match is only detached through removeSubFolder, and its files
				// stay on disk.
				deleteAllRoughInfo(f);
				if (f.getRefFolder() != null) {
					for (int j = 0; j < f.getRefFolder().size(); j++) {
						f.removeFolderContentCompletely();
					}
					f.getRefFolder().removeAllElements();
				}

				folderList.removeElementAt(i);
				return;
			} else if(f.removeSubFolder(toDelete))
				return;
		}
	}

	public void setInitialisationCorrectlyFinished() {
		// Nothing in this class reads this flag itself; callers query it through
		// isCorrectlyInitialised.
		correctlyInitialised = true;
	}
	public boolean isCorrectlyInitialised() {
		return correctlyInitialised;
	}

	public Folder findFolder(String name){
		// The search is depth-first in folderList order. A matching top-level folder wins,
		// otherwise its sub-folders are searched before the next top-level folder.
		for (int i=0; i<folderList.size(); i++){
			Folder f = (Folder)folderList.elementAt(i);
			if((f!=null)&&(f.folderNameCorrespondsTo(name)))
				return f;
			else {
				Folder f2 = f.findSubFolder(name);
				if (f2 != null)
					return f2;
			}
		}
		return null;
	}

} /// end of class
