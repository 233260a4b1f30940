package lorratec.entity.tma;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import javax.swing.ProgressMonitor;

import lorratec.entity.tmas.FileDB;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.FolderManager;
import lorratec.entity.tmas.LocalDBServer;
import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.StructureManager;
import lorratec.entity.tmas.tmas;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.memo;

/**
 * This class is used the first time we run the Lorratec Server :
 * It analyses the compressed image already in the dicom Folder but not already handled
 * (for instance, during a PC shutdow, some files can stay on the disk after Lorratec
 * removal from memory
 * 
 * This class can also be used to restart from BEGINING without modifying the disk organisation.
 * Consequence of this use :
 * <ul><li> more images are on disk (more studies, more series, more images per series)</li>
 *     <li> in the GlobalDBToSend, data on each study are partially lost
 *          (for instance if we receive first a study, recompute everything and receive later a second
 *			study about the same patient but with and additional series
 * 			in both cases (full restart and new series to a study already analysed) data
 *			about that additional series will be lost</li>
 * </ul>
 * 
 * Solution : partial implementation in FolderManager.
 */
public class ManualDataReader
{
	/**
	 * Failures of the latest handleNewArrived call in updateDB; firstTime uses a local variable of
	 * the same name instead.
	 */
	Vector notCorrectThisTime = null;
	/**
	 * Files that failed so far; updateDB appends them to the next batch and empties this list, so
	 * each failure is retried once per call.
	 */
	Vector notCorrectlyHandled = null;
	FileDB fdb = null;
	// check the coherence of the DB everyday
	Date lastCoherenceCheck;
	LocalDBServer localDBServer = null;
	String currentDirectory = null;
	Vector listen = new Vector();

	/**
	 * Builds the FileDB on the "fileDBPath" property and loads extensions; the LocalDBServer is
	 * only created later by firstTime or recomputeTheDB.
	 */
	public ManualDataReader()
	{
		currentDirectory = thisLorratecApplication.getProperties("fileDBPath");
		fdb = new FileDB(currentDirectory);
		lastCoherenceCheck = new Date();
		ExtensionManager.loadExtensionsFromConfigFile();
	}

	/**
	 * Must run before updateDB: it creates the LocalDBServer and the notCorrectlyHandled list that
	 * updateDB reads and appends to.
	 */
	public void firstTime(ProgressMonitor monitor)
	{
		localDBServer = new LocalDBServer();
		tmas.setLocalDBServer(localDBServer);
		// look for files at first level
		Vector firstTimeNew = fdb.getNews();
		notCorrectlyHandled = new Vector();
		// The saved DB must be loaded before analyseAlreadyArrivedFile, which prunes its folders
		// against the files found on disk.
		getLocalDBServer().loadFromDisk(
			thisLorratecApplication.getProperties("localSysInfoPath")
				+ File.separator
				+ "LocalDBServer.db");
		// analyseAlreadyArrivedFile removes every matched name from firstTimeNew, so only files
		// unknown to the saved DB reach handleNewArrived.
		analyseAlreadyArrivedFile(firstTimeNew, monitor);
		Vector notCorrectThisTime = handleNewArrived(firstTimeNew, monitor);
		if (notCorrectThisTime != null && !notCorrectThisTime.isEmpty())
		{
			for (int i = 0; i < notCorrectThisTime.size(); i++)
				notCorrectlyHandled.addElement(notCorrectThisTime.elementAt(i));
		}
		FolderManager.getInstance().setInitialisationCorrectlyFinished();
	}

	/**
	 * looks for newly arrived files and tries to handle them, together with
	 * the files that could not be handled before.
	 */
	public void updateDB(ProgressMonitor monitor)
	{
		Vector newFile = null;
		try
		{
			if (monitor != null)
			{
				monitor.setNote("Find files");
				monitor.setProgress(5);
			}
			// getNews is assumed to return a non-null Vector here, since failed files are appended
			// to it without a null check.
			newFile = getNewArrival();
			if (monitor != null)
				monitor.setProgress(10);
			// if some files were not correctly handled, try to handle them again
			if (notCorrectlyHandled != null && !notCorrectlyHandled.isEmpty())
			{
				for (int i = 0; i < notCorrectlyHandled.size(); i++)
					newFile.addElement(notCorrectlyHandled.elementAt(i));
				notCorrectlyHandled.removeAllElements();
			}
			if (newFile != null && !newFile.isEmpty())
			{
				// The returned list replaces the field each time; its content is copied into
				// notCorrectlyHandled for the next call.
				notCorrectThisTime = handleNewArrived(newFile, monitor);
				if (notCorrectThisTime != null && !notCorrectThisTime.isEmpty())
				{
					for (int i = 0; i < notCorrectThisTime.size(); i++)
						notCorrectlyHandled.addElement(notCorrectThisTime.elementAt(i));
				}
			}
			// check the coherence of the DB once a day
			checkDBCoherence();
		}
		catch (Exception exception)
		{
			// Any exception aborts this pass; files already taken from notCorrectlyHandled are not
			// put back.
			System_Out_Display.addSaveError(
				exception,
				"DR.run : exception " + exception.toString());
		}
	}

	public Vector getNewArrival()
	{
		return fdb.getNews();
	}

	/**
	 * Progress runs from 10 to 90: with 4 files, file 1 gives 1*80/4+10 = 30 and file 4 gives 90.
	 */
	public Vector handleNewArrived(Vector filename, ProgressMonitor monitor)
	{
		memo m = null;
		// A memo window is shown only in graphical mode when no monitor is given, so the two never
		// display together.
		if (thisLorratecApplication.isGraphical() && monitor == null)
		{
			m =
				new memo(
					Language.translate("Reading DICOM images") + "...",
					Language.translate("Analysing"),
					Language.translate("Initialisation"));
			m.setVisible(true);
		}
		if (monitor != null)
		{
			monitor.setNote("Analysing");
		}
		Vector cannotBeHandled = new Vector();
		for (int i = 0; i < filename.size(); i++)
		{
			if (m != null)
				m.setSecondPart(i + 1 + " / " + filename.size());
			if (monitor != null)
			{
				// Cancelling stops the loop; the remaining files are neither handled nor recorded.
				if (monitor.isCanceled())
					break;
				monitor.setProgress((i + 1) * 80 / filename.size() + 10);
			}
			// if there was a problem, keep the file-name
			if (StructureManager
				.getInstance()
				.findHierarchy(
					localDBServer,
				(String) filename.elementAt(i))
				== null)
				cannotBeHandled.addElement(filename.elementAt(i));
		}
		if (m != null)
		{
			m.setVisible(false);
			m = null;
		}
		// The result holds the collected cannotBeHandled entries so callers can retry them.
		return cannotBeHandled;
	}

	/**
	 * Date.getDay is the day of the week, so the check runs when the weekday changes between two
	 * calls; a gap of exactly seven days is not detected.
	 */
	public void checkDBCoherence()
	{
		Date thisDate = new Date();
		if (lastCoherenceCheck.getDay() != thisDate.getDay())
		{
			FolderManager.getInstance().checkAlreadySentDB();
		}
		lastCoherenceCheck = thisDate;
	}

	/**
	 * Starts over from an empty LocalDBServer without loading the saved one; the return value of
	 * handleNewArrived is dropped.
	 */
	public void recomputeTheDB(ProgressMonitor monitor)
	{
		fdb = new FileDB(currentDirectory);
		lastCoherenceCheck = new Date();
		localDBServer = new LocalDBServer();
		tmas.setLocalDBServer(localDBServer);
		Vector firstTimeNew = fdb.getNews();
		notCorrectlyHandled = new Vector();
		handleNewArrived(firstTimeNew, monitor);
	}

	public String getCurrentDirectory()
	{
		return currentDirectory;
	}

	public void setCurrentDirectory(String current)
	{
		currentDirectory = current;
	}

	public LocalDBServer getLocalDBServer()
	{
		return localDBServer;
	}

	/**
	 * allows to reset the tree. The following cases will provoque reset :
	 * - no more reference to the folder
	 * - the images were all erased (and the DB not syncronised) : still refer to these images
	 * 
	 * the algorithm is order of complexity is NxN
	 * N = all recorded images + images in folder
	 */

	public void analyseAlreadyArrivedFile(Vector files, ProgressMonitor monitor)
	{
		// Folders are walked from last to first so removeElementAt(i) does not shift the ones not
		// yet visited.
		Vector allFolders = localDBServer.getRootFolders();
		memo m = null;
		if (thisLorratecApplication.isGraphical() && monitor == null)
		{
			m =
				new memo(
					Language.translate("Validating the database") + " ...",
					Language.translate("Remaining"),
					Language.translate("Initialisation"));
			m.setVisible(true);
		}
		if (monitor != null)
		{
			monitor.setNote(Language.translate("Validating the database"));
		}
		for (int i = allFolders.size() - 1; i >= 0; i--)
		{
			analyseAlreadyArrivedFileInFolder((Folder) allFolders.elementAt(i), files);
			if (m != null)
				m.setSecondPart(i + 1 + " / " + allFolders.size());
			if (monitor != null)
			{
				if (monitor.isCanceled())
					break;
				// Progress here counts down because the index decreases: with 4 folders it starts
				// at 90 and ends at 30.
				monitor.setProgress((i + 1) * 80 / allFolders.size() + 10);
			}

			// A root folder left with no sub-folders is dropped, even if it still holds rough
			// infos of its own.
			if (((Folder) allFolders.elementAt(i)).getRefFolder().isEmpty())
				allFolders.removeElementAt(i);
		}
		if (m != null)
		{
			m.setVisible(false);
			m = null;
		}
	}

	/**
	 * given on folder, and a list of file-name (corresponding to files already exisiting
	 * in the disk-directory, analyse them to
	 * <ul>
	 * <li>if a rough-info.real-name is not on the disk
	 * <li>if the folder has rough-info do NOT ahve corresponding names in the disk
	 * </ul>
	 * Algorithm coplexity is N2
	 */

	public void analyseAlreadyArrivedFileInFolder(Folder fold, Vector files)
	{
		// Sub-folders are handled first, depth first, so a child's rough infos are pruned before
		// deciding whether the child is kept.
		int i = 0;
		for (i = fold.getRefFolder().size() - 1; i >= 0; i--)
		{
			analyseAlreadyArrivedFileInFolder(fold.getRefFolder().elementAt(i), files);
			// A sub-folder is removed when it has neither rough info nor sub-folders left.
			if (fold.getRefFolder().elementAt(i).getRoughInfoVector().isEmpty()
				&& fold.getRefFolder().elementAt(i).getRefFolder().isEmpty())
				fold.getRefFolder().removeElementAt(i);
		}
		boolean isIn = false;
		Vector roughV = fold.getRoughInfoVector();
		for (i = roughV.size() - 1; i >= 0; i--)
		{
			isIn = isInTheFolder(((RoughInfo) roughV.elementAt(i)).getRealName(), files);
			if (!isIn)
				roughV.removeElementAt(i);
		}
	}

	/**
	 * Consumes the match: the first equal name is removed from files, so each disk file can vouch
	 * for one rough info only and the leftover list holds the files not yet known.
	 */
	public boolean isInTheFolder(String ref, Vector files)
	{
		if (ref == null)
			return false;
		for (int i = 0; i < files.size(); i++)
		{
			// Only ref is trimmed; the names in files are compared as they are, with exact case.
			if (ref.trim().compareTo((String) files.elementAt(i)) == 0)
			{
				files.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

}
