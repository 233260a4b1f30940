/*
 * Stores files on a rolling pair of media directories, a previous one and a current one, counts
 * the bytes used on each, and closes media off on a daily schedule. Callers send commands to
 * execute as a couple: the second element is a String[] whose first entry names the command, and
 * the first element carries the parameters. STORE_CONTENT leads to storeContentIntoLibrary,
 * STORE_HEADER to storeHeaderIntoLibrary, and CHECK_MEDIA_FINALISATION to checkLibraryMediaBurned.
 * Settings arrive through onPropertyDefinition and are then checked by checkVariables, which
 * requires the schedule and size thresholds those paths depend on. The state they share is
 * previousMediaOccupation, the inherited currentMediaIndex and current counter, and
 * nextMediaBurnSchedule; the methods that change them are synchronized on the instance.
 */
package telvetro.db;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.StorageLibrary;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileRO;
import lorratec.util.FileUtilities;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.couple;

public class StorageLibraryAuto extends StorageLibrary
{
	/**
	 * Errors are sent here only when the watchdog is enabled, with System_Out_Display.addEmergency
	 * used otherwise; its debug level also controls the header trace message.
	 */
	private final static Logger 	LOGGER =  LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * previousMediaOccupation is -2 until it is configured (checkVariables then throws), -1 when
	 * no previous medium is open, and otherwise the bytes used on the medium at currentMediaIndex
	 * - mediumIndexStep; a mediaBurnThreshold of -1 means not configured.
	 */
	protected long		previousMediaOccupation = -2, mediaBurnThreshold = -1; 
	/**
	 * When writeCacheDirectory is non-null, files are physically written under it while the
	 * returned URLs still point under libraryRootPath; a null finalisationOrder selects the
	 * padding mode, otherwise it holds the whole "FILE:<name>" value.
	 */
	protected String	mediaBurnSchedule = null, writeCacheDirectory = null, finalisationOrder = null;
	/**
	 * The next moment at which checkLibraryMediaBurned acts; it moves forward one day each time it
	 * is passed.
	 */
	protected Calendar nextMediaBurnSchedule = null;
	/**
	 * When true, each index n.0 maps to directory side ".A" and n.5 to side ".B", because
	 * onPropertyDefinition sets mediumIndexStep to 0.5.
	 */
	protected boolean	doubleSided = false;

	/**
	 * Chooses the command by an exact, case-sensitive match on argument[0]. Every format problem
	 * is logged and returns null, so callers cannot tell a failure from a command that returns
	 * null by design.
	 */
	public Object execute(Object command) 
	{
		if (!(command instanceof couple))
		{
			System_Out_Display.addSaveError("StorageLibraryAuto.execute: bad command format: class = " + command.getClass());
			return null;
		}
		//-----------------
		// Base set of commands
		//-----------------
		if (!(((couple)command).getSecond() instanceof String[]))
		{
			Object second = ((couple)command).getSecond();
			System_Out_Display.addSaveError("StorageLibraryAuto.execute: bad command format: second argument should be String[] type and is = " + (second == null ? null : second.getClass()));
			return null;
		}
		// Only the first entry of the array is read; any further entries are ignored.
		String []	argument = (String [])((couple)command).getSecond();
		if (argument [0] == null)
		{
			System_Out_Display.addSaveError("StorageLibraryAuto.execute: bad command format: second argument contains a null command");
			return null;
		}
		System_Out_Display.addSaveMsg("StorageLibraryAuto.execute("+argument [0]+")");
		
		if (argument [0].compareTo("CHECK_MEDIA_FINALISATION")==0)
		{
			// The scheduled check runs synchronously, and this command always returns null
			// whatever it did.
			checkLibraryMediaBurned();
			return null;
		}
		if (argument [0].compareTo("STORE_CONTENT")==0)
		{
			if (!(((couple)command).getFirst() instanceof Vector))
			{
				System_Out_Display.addSaveError("StorageLibraryAuto.execute: 'STORE_CONTENT': bad command format: first argument should be 'Vector' type and is = " + ((couple)command).getFirst().getClass());
				return null;
			}
			try
			{
				// The Vector must hold [0] the source URL, [1] the size as Long and [2] the move
				// flag as Boolean; a wrong element type is caught as ClassCastException, and on
				// success the library URL is returned with forward slashes.
				Vector		v = (Vector)((couple)command).getFirst();
				String 		origUrl = (String)v.elementAt(0);
				long		blobSize = (Long)v.elementAt(1);
				boolean		move = (Boolean)v.elementAt(2);
				String		newUrl = storeContentIntoLibrary(origUrl,blobSize,move);
				return newUrl;
			}
			catch (ClassCastException cce)
			{
				System_Out_Display.addSaveError("StorageLibraryAuto.execute: 'STORE_CONTENT': bad command format: parameter Vector must contain String, Long, Boolean");
				return null;
			}
			catch (Throwable t)
			{
				System_Out_Display.addSaveError(t,"");
				return null;
			}
		}
		if (argument [0].compareTo("CLEAN")==0)
		{
			// nothing to do
			return Integer.valueOf(0);
		}
		// Returns the medium directory name that getMediaName finds inside the given URL, or null
		// if the URL is not under this library.
		if (argument [0].compareTo("GET_MEDIUM_NAME")==0)
		{
			if (!(((couple)command).getFirst() instanceof String))
			{
				System_Out_Display.addSaveError("StorageLibraryAuto.execute: 'GET_MEDIUM_NAME': bad command format: first argument should be 'String' type and is = " + ((couple)command).getFirst().getClass());
				return null;
			}
			try
			{
				String		url = (String)((couple)command).getFirst();
				return getMediaName(url);
			}
			catch (ClassCastException cce)
			{
				System_Out_Display.addSaveError("StorageLibraryAuto.execute: 'GET_MEDIUM_NAME': bad command format: parameter Vector must contain String, Long, Boolean");
				return null;
			}
			catch (Throwable t)
			{
				System_Out_Display.addSaveError(t, "");
				return null;
			}
		}
		if (argument [0].compareTo("STORE_HEADER")==0)
		{
			if (!(((couple)command).getFirst() instanceof Vector))
			{
				System_Out_Display.addSaveError("storageLibraryAuto.execute: 'STORE_HEADER': bad command format: first argument should be 'Vector' type and is = " + ((couple)command).getFirst().getClass());
				return null;
			}
			try
			{
				// The Vector must hold [0] the DocMM and [1] the element's backup URL, which
				// decides both the header's directory and the medium it is counted against.
				Vector		v = (Vector)((couple)command).getFirst();
				DocMM 			doc = (DocMM)v.elementAt(0);
				String 		elementBackupUrl = (String)v.elementAt(1);
				String		newUrl = storeHeaderIntoLibrary(doc,elementBackupUrl);
				return newUrl;
			}
			catch (ClassCastException cce)
			{
				System_Out_Display.addSaveError("storageLibraryAuto.execute: 'STORE_HEADER': bad command format: parameter Vector must contain String, Long, Boolean");
				return null;
			}
			catch (Throwable t)
			{
				System_Out_Display.addSaveError(t, "");
				return null;
			}
		}
		if (argument [0].compareTo("CHECK_WHAT_TO_BACKUP")==0)
		{
			if (!(((couple)command).getFirst() instanceof Vector))
			{
				System_Out_Display.addSaveError("storageLibraryAuto.execute: 'CHECK_WHAT_TO_BACKUP': bad command format: first argument should be 'Vector' type and is = " + ((couple)command).getFirst().getClass());
				return null;
			}
			try
			{
				// The Vector must hold [0] the document id, [1] the element id and [2] the size as
				// Long, and the result of checkWhatToBackup is returned unchanged.
				Vector		v = (Vector)((couple)command).getFirst();
				String 		docId = (String)v.elementAt(0);
				String		elId = (String)v.elementAt(1);
				long		blobSize = (Long)v.elementAt(2);
				return checkWhatToBackup(docId,elId,blobSize);
			}
			catch (ClassCastException cce)
			{
				System_Out_Display.addSaveError("storageLibraryAuto.execute: 'CHECK_WHAT_TO_BACKUP': bad command format: parameter Vector must contain String, String, Long");
				return null;
			}
			catch (Throwable t)
			{
				System_Out_Display.addSaveError(t, "");
				return null;
			}
		}
		// This command is recognised and returns null only so that it does not reach the
		// unknown-command error below.
		if (argument [0].compareTo("DAILY_ACTIONS_LOADED")==0)
		{
			// No action here, but avoid the error message displayed for an unknown command.
			return null;
		}
		
		System_Out_Display.addSaveError("StorageLibraryAuto.execute: bad command format: second argument contains unknown command [" + argument [0] + "]");
		return null;
	}
	
	public StorageLibraryAuto()
	{
		super();
	}
	
	/**
	 * Returns false when a property is rejected and true otherwise. Unknown names and invalid
	 * finalisationorder or doublesided values are only logged and still return true.
	 */
	public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property prop) throws ConfigurationFileCommon.ParsingException
	{
		try
		{
			String	basicVariableName = prop.getName().toLowerCase();
			String 	basicVariableValue = prop.getValue();
			
			// First: let the basic loader handle the variable.
			
			int		basicLoaderResult = onPropertyDefinition(basicVariableName,basicVariableValue);
			
			if (basicLoaderResult == 3) return false;	// variable was loaded and had a problem
			if (basicLoaderResult == 0) return true;			// variable was loaded successfully by onPropertyDefinition
			
			//-----------------
			// Variables for the Library library root filesystem
			//-----------------
			
			if (basicVariableName.equals("previousmediaoccupation"))
			{
				try
				{
					// The value is parsed as a decimal long, and a value that does not parse
					// rejects the property.
					previousMediaOccupation = new Long(basicVariableValue).longValue();
					return true;
				}
				catch (NumberFormatException nfe)
				{
					System_Out_Display.addSaveError("StorageLibrary("+libraryName+"): number format exception for variable [" + basicVariableName + "] with value [" + basicVariableValue + "]");
					return false;
				}
			}
			//-----------------
			// Variables for Medium changement and burning schedule
			//-----------------
			if (basicVariableName.equals("nbmediasinlibraries"))
			{
				try
				{
					nbMediasInLibraries = Integer.valueOf(basicVariableValue).intValue();
					return true;
				}
				catch (NumberFormatException nfe)
				{
					System_Out_Display.addSaveError("StorageLibrary("+libraryName+"): number format exception for variable [" + basicVariableName + "] with value [" + basicVariableValue + "]");
					return false;
				}
			}
			if (basicVariableName.equals("nbmediasinlibrariesthreshold"))
			{
				try
				{
					nbMediasInLibrariesThreshold = Integer.valueOf(basicVariableValue).intValue();
					return true;
				}
				catch (NumberFormatException nfe)
				{
					System_Out_Display.addSaveError("StorageLibrary("+libraryName+"): number format exception for variable [" + basicVariableName + "] with value [" + basicVariableValue + "]");
					return false;
				}
			}
			if (basicVariableName.equals("mediaburnschedule"))
			{
				mediaBurnSchedule = basicVariableValue;
				// A null parse result rejects the property. If the resulting moment has already
				// passed, it is moved one day ahead so the first check does not fire at load time;
				// for example, a schedule for 02:00 loaded at 14:00 would first fire the next day
				// at 02:00, since Calendar's leniency carries day-of-year overflow into the next
				// year.
				nextMediaBurnSchedule = util_2.getCalendarFromTimeString(mediaBurnSchedule,0);
				if (nextMediaBurnSchedule == null) return false;
				if (Calendar.getInstance().after(nextMediaBurnSchedule)) {
					// in the past, use next day !
					nextMediaBurnSchedule.set(Calendar.DAY_OF_YEAR,nextMediaBurnSchedule.get(Calendar.DAY_OF_YEAR)+1);
				}
				return true;
			}
			if (basicVariableName.equals("mediaburnthreshold"))
			{
				try
				{
					mediaBurnThreshold = new Long(basicVariableValue).longValue();
					return true;
				}
				catch (NumberFormatException nfe)
				{
					System_Out_Display.addSaveError(nfe,"StorageLibrary("+libraryName+"): number format exception for variable [" + basicVariableName + "] with value [" + basicVariableValue + "]");
					return false;
				}
			}
			
			if (basicVariableName.equals("writecachedirectory"))
			{
				// A value containing backslashes is still accepted after conversion to '/' and
				// only triggers a warning.
				if (basicVariableValue.contains("\\"))
				{
					System_Out_Display.addSaveError("WARNING: StorageLibrary("+libraryName+") : use '/' instead of '\\' in configuration files for variable [" + basicVariableName + "]");
					writeCacheDirectory = FileUtilities.convertPathToSlash(basicVariableValue);
					return true;
				}
				writeCacheDirectory = basicVariableValue;					 
				return true;
			}
			
			if (basicVariableName.equals("finalisationorder"))
			{
				// "AUTO..." selects padding, while "FILE:..." is kept whole so that writeFile can
				// later take the file name after the five-character prefix; any other value is
				// logged and leaves finalisationOrder as it was.
				if (basicVariableValue.startsWith("AUTO"))
				{
					finalisationOrder = null;
					return true;
				}
				else if (basicVariableValue.startsWith("FILE:"))
				{
					finalisationOrder = basicVariableValue;
					return true;
				}
				System_Out_Display.addSaveError("StorageLibraryAuto("+libraryName+") invalid value for variable [" + basicVariableName + "] : [" + basicVariableValue + "]");
				return true;	
			}
			
			if (basicVariableName.equals("doublesided"))
			{
				// Matching ignores case. Setting true makes previous and current media the two
				// sides of the same disc, or side B of one disc and side A of the next; for
				// example, current 4.0 makes the previous 3.5.
				if (basicVariableValue.toLowerCase().equals("true"))
				{
					doubleSided = true;
					mediumIndexStep = (float)0.5;
					return true;
				}
				else if (basicVariableValue.toLowerCase().equals("false"))
				{
					doubleSided = false;
					return true;
				}
				System_Out_Display.addSaveError("StorageLibraryAuto("+libraryName+") invalid value for variable [" + basicVariableName + "] : [" + basicVariableValue + "]");
				return true;				
			}
			
			// Names that no branch recognises are reported as warnings but never make loading
			// fail.
			System_Out_Display.addSaveError("WARNING: StorageLibrary("+libraryName+"): unexpected variable in configuration file [" + basicVariableName + "]");
			return true;
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError("StorageLibrary.onPropertyDefinition: troubles during loading ("+prop+") " + e.toString());
			return false;
		}
	}

	/**
	 * Missing previousMediaOccupation, nbMediasInLibraries, schedule or mediaBurnThreshold throw
	 * an exception, while a missing nbMediasInLibrariesThreshold only returns false. The final
	 * directory step never fails the check.
	 */
	protected boolean checkVariables() throws Exception
	{
		if (!super.checkVariables()) return false;
		//-----------------
		if (previousMediaOccupation == -2)
		{
			System_Out_Display.addSaveError("StorageLibrary.checkVariables("+libraryName+"): previousMediaOccupation not (correctly) defined");
			throw new Exception("StorageLibrary.checkVariables("+libraryName+"): previousMediaOccupation not (correctly) defined");
		}		
		if (nbMediasInLibraries == -1)
		{
			System_Out_Display.addSaveError("StorageLibrary.checkVariables("+libraryName+"): nbMediasInLibraries not (correctly) defined");
			throw new Exception("StorageLibrary.checkVariables("+libraryName+"): nbMediasInLibraries not (correctly) defined");
		}
		//-----------------
		if (nbMediasInLibrariesThreshold == -1)
		{
			System_Out_Display.addSaveError("StorageLibrary.checkVariables("+libraryName+"): nbMediaInLibrariesThreshold not (correctly) defined");
			return false;
		}
		//-----------------
		if (nextMediaBurnSchedule == null)
		{
			System_Out_Display.addSaveError("StorageLibrary.checkVariables("+libraryName+"): mediaBurnSchedule not (correctly) defined");
			throw new Exception("StorageLibrary.checkVariables("+libraryName+"): mediaBurnSchedule not (correctly) defined");
		}
		if (mediaBurnThreshold == -1)
		{
			System_Out_Display.addSaveError("StorageLibrary.checkVariables("+libraryName+"): mediaBurnThreshold not (correctly) defined");
			throw new Exception("StorageLibrary.checkVariables("+libraryName+"): mediaBurnThreshold not (correctly) defined");
		}
		//-----------------
		// The first time, the created directory becomes the 'current'
		// But we must ensure that it now exists.
		try
		{
			// With writeCacheDirectory set, the directory is created under the cache; otherwise it
			// is created under libraryRootPath.
			String firstDirectory = getMediaDirectory(currentMediaIndex,writeCacheDirectory);
			File f = new File(firstDirectory);
			if (!f.exists())
			{
				// File.mkdir creates only the last path element, so the parent directory must
				// already exist; a failure is reported but the check still returns true.
				if (!f.mkdir()) 
				{
					String error = "StorageLibrary(" + libraryName + "): impossible to create the directory for the first media [" + firstDirectory + "]";

					if (WatchdogManager.getInstance().isEnabled()){
						LOGGER.error(error);
						WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),"storage_check","mkdir-lib-" + libraryName,error);
					}else{
						System_Out_Display.addEmergency(error);
					}
				}
			}
			else
				if (WatchdogManager.getInstance().isEnabled()){
					// A completed watchdog task is reported only when the directory already
					// existed; a successful mkdir on this call reports nothing.
					WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(),"storage_check","mkdir-lib-" + libraryName,null);
				}
		}
		catch (Throwable e)
		{
			System_Out_Display.addSaveError(e,"StorageLibrary("+libraryName+").checkVariables : Exception creating first directory");
		}
		return true;
	}

	/**
	 * Accepts -1 (no previous medium) up to mediaMaxSize inclusive, and stores the value through
	 * configIndex under the same key onPropertyDefinition reads. The log shows whole megabytes by
	 * integer division, so 5,767,168 bytes prints as 5 MBytes.
	 */
	protected void setPreviousMediaOccupation(long value) throws IOException, NumberFormatException 
	{ 
		if (value < -1) throw new NumberFormatException("previousMediaOccupation must be -1 or >= 0");
		if (value > mediaMaxSize) throw new NumberFormatException("previousMediaOccupation must be <= mediaMaxSize ("+mediaMaxSize+")");
		previousMediaOccupation = value; 
		System_Out_Display.addSaveMsg("StorageLibrary.setPreviousMediaOccupation : " + value + " bytes (" + value / (1024L * 1024L) + " MBytes)");
		configIndex.save("previousMediaOccupation",""+previousMediaOccupation);
	};

	//-------------------------------------------------------------
	// Here, we write intelligently to the correct media.
	//
	// The algorithm is the following:
	// (1) 	if previous_size != -1 and previous_size + blobSize < mediaMaxSize:
	//				write into the previous medium,
	//				otherwise, write to the current medium. 
	// (2) 	If current_size + blobSize >= mediaMaxSize:
	//				(a) force the previous medium to burn if it is still in use
	//				(b) update previous_size = current_size
	//				(c) increase the media indexes and build the directory
	//				(d) set current_size = 0
	// (3)	Write to the current media, increase current_size += blobSize
	//		NOTA: if a cache directory is set, the actual write is done there
	//-------------------------------------------------------------
	// NOTE: a read-only source file is rejected with an IOException
	//			before any move is attempted.
	//-------------------------------------------------------------
	
	public synchronized String storeContentIntoLibrary(String origUrl, long blobSize, boolean move) throws Exception
	{
		String		newUrl = null;	// where to put in XML when on writeCache
		String		writeCacheUrl = null;
		// The size is normalised with FileUtilities.roundFileSizeToBlockSize against
		// mediaBlockSize before any comparison, so all counter arithmetic below uses the rounded
		// value.
		blobSize = FileUtilities.roundFileSizeToBlockSize(blobSize,mediaBlockSize);
		try
		{
			// The comparison is strict, so a file that would exactly fill the previous medium goes
			// to the current one instead; with mediaMaxSize 100, previous 90 and blob 10, the sum
			// 100 is not below 100.
			if ((previousMediaOccupation != -1) && (previousMediaOccupation + blobSize < mediaMaxSize))
			{
				// still copying to the previous medium -> just add the file
				newUrl = buildNewUrl(origUrl,currentMediaIndex-mediumIndexStep);
				if (writeCacheDirectory!=null)
					writeCacheUrl = buildNewUrl(origUrl,currentMediaIndex-mediumIndexStep,writeCacheDirectory);
				if (move)
				{
					FileRO		original = StorageUtilities.getFileFromUrl(origUrl);
					FileRO		destination = StorageUtilities.getFileFromUrl(newUrl);
					
					FileRO.throwIOExceptionIfReadOnly(original,origUrl);	// should not go into a read-only file

					// destination already exists with the correct size: assume it was already moved
					if (original.exists() == false && destination.exists() && destination.length() == blobSize)
					{
						System_Out_Display.addSaveMsg("WARNING: original file ["+original+"] doesn't exist anymore but destination [" + destination + "] exists with the correct length. I'll suppose it has already been moved and I won't try to move it again." );
					}		
					else
					{
						if (! FileUtilities.moveFile(origUrl,(writeCacheUrl != null) ? writeCacheUrl : newUrl,true))
						{
							String error = "StorageLibrary(" + libraryName + ").storeContentIntoLibrary: impossible to move [" + origUrl + "] to [" + newUrl + "]";
							if (WatchdogManager.getInstance().isEnabled()){
								LOGGER.error(error);
								WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_process", "move-" + 
									origUrl, error);
							}else{
								System_Out_Display.addEmergency(error);
							}
							
							throw new IOException("StorageLibrary("+libraryName+").storeContentIntoLibrary: impossible to move [" + origUrl + "] to [" + newUrl + "]");
						}
					}
				}
				else
				{
					FileUtilities.copyFile(origUrl,(writeCacheUrl != null) ? writeCacheUrl : newUrl,true); // will throw an exception if cannot copy
				}
				// The previous counter grows only after the copy or move succeeded, because any
				// exception above skips this line.
				setPreviousMediaOccupation(previousMediaOccupation+blobSize);
				}
			else
			{
				// still standard way
				if ((currentMediaOccupation + blobSize >= mediaMaxSize))	// like a medium change
				{
					// Only two media are tracked, so an open previous medium must be closed before
					// the current one can take its place.
					if (previousMediaOccupation != -1)
					{
						// Already on 2 medium: let's force previous medium to burn...
						forcePreviousMediaBurning();
					}
					// The order matters: the current counter is copied into the previous one
					// before the index advances, so that afterwards previousMediaOccupation
					// describes the medium at the new currentMediaIndex - mediumIndexStep.
					setPreviousMediaOccupation(currentMediaOccupation);	// current medium becomes previous, and get sure the correct size is set
					increaseCurrentMediaIndex(writeCacheDirectory);
					setCurrentMediaOccupation(0);
				}
				newUrl = buildNewUrl(origUrl,currentMediaIndex);
				if (writeCacheDirectory!=null)
					writeCacheUrl = buildNewUrl(origUrl,currentMediaIndex,writeCacheDirectory);
					
				if (move)
				{
					FileRO		original = StorageUtilities.getFileFromUrl(origUrl);
					FileRO		destination = StorageUtilities.getFileFromUrl((writeCacheUrl != null) ? writeCacheUrl : newUrl);
					
					FileRO.throwIOExceptionIfReadOnly(original,origUrl);
					
					// Here the source is moved straight to the cache location when a cache is set,
					// and there is no check for an already-moved file as in the previous-medium
					// branch.
					if (!FileUtilities.moveFile(original,destination,true)) 
						throw new IOException("StorageLibrary("+libraryName+").storeContentIntoLibrary: impossible to move [" + origUrl + "] to [" + newUrl + "]");
				}
				else
				{
					FileUtilities.copyFile(origUrl,(writeCacheUrl != null) ? writeCacheUrl : newUrl,true); // will throw an exception if cannot copy
				}
				// Each rounded size is added to the current counter only after the data was
				// placed.
				incrementCurrentMediaOccupation(blobSize);
			}
		}
		catch (Throwable t)
		{
			// Every failure, including the watchdog-reported move failure, reaches the caller as a
			// plain Exception whose message carries newUrl and the cause's text.
			throw new Exception("StorageLibrary("+libraryName+")( newUrl was ["+newUrl+"]) :"+t.toString());
		}
		return FileUtilities.convertPathToSlash(newUrl);
	}

	private void forcePreviousMediaBurning() throws IOException
	{
		try
		{
			// If a finalisation order is set, write the finalisation file of the previous medium.
			// Otherwise pad the previous medium with a dummy file so that it passes the burn threshold.
			// The previous medium is then reset.
				if (finalisationOrder != null)
				{
					// In FILE mode the previous medium receives its finalisation marker, and no
					// padding file is written.
					finalizeMedium(currentMediaIndex-mediumIndexStep);
				}
				if ((previousMediaOccupation <= mediaBurnThreshold) && (finalisationOrder == null))
				{
					// we must reach the mediaBurnThreshold size of the medium
					String url = buildNewUrl("DummyFile",currentMediaIndex-mediumIndexStep);
					// In padding mode the previous medium is filled to halfway between the
					// threshold and the maximum; for example, with max 4000, threshold 3000 and
					// previous 1000, a 2500-byte DummyFile brings it to 3500. The URL is built
					// without writeCacheDirectory, so the padding goes under libraryRootPath.
					long size = ((mediaMaxSize + mediaBurnThreshold)/2) - previousMediaOccupation;
					FileUtilities.writeEmptyFile(StorageUtilities.getFileFromUrl(url),size);
				}
				// After this reset, storeContentIntoLibrary writes no further data to that medium,
				// because its first branch needs a previous counter other than -1.
				setPreviousMediaOccupation(-1);
		}
		catch (Throwable t)
		{
			String error = "StorageLibrary(" + libraryName + ").forcePreviousMediaBurning: impossible to force the previous media to burn";
			
			if (WatchdogManager.getInstance().isEnabled()){
				LOGGER.error(error,t);
				WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),"media_burning", libraryName, 
					error,t);
			}else{
				System_Out_Display.addEmergency(t,error);
			}
			
			// The failure is reported to the watchdog or as an emergency and then rethrown as an
			// IOException, which storeContentIntoLibrary in turn wraps.
			throw new IOException(t.toString());
		}
	}

	public synchronized void checkLibraryMediaBurned() 
	{
		//-----------------
		// Now, we must check if we have to burn the library
		//-----------------
		if (Calendar.getInstance().before(nextMediaBurnSchedule)) {
			// Before the scheduled moment nothing happens, so the command is safe to send often.
			return; // nothing to do
		}
		// The schedule moves forward before any work is done, so a failure below is not retried
		// until the next day's check.
		updateNextMediaBurnSchedule();
		
		//-----------------
		// allow more percolation of the data : force previous medium to burn
		//-----------------
		boolean forceBurnPrevious = false;
		// Once the current medium reaches the threshold, an open previous medium is closed
		// whatever its own size, so the two-media window keeps moving.
		if (currentMediaOccupation >= mediaBurnThreshold && previousMediaOccupation != -1)
		{
			forceBurnPrevious = true;
		}
		// Check if previous must be burned (at the corresponding stage)
		if (forceBurnPrevious || previousMediaOccupation >= mediaBurnThreshold)
		{
			System_Out_Display.addSaveMsg("Storage.checkLibraryMediaBurned("+libraryName+"): forcing previous media to be 'burned'");
			try
			{
				forcePreviousMediaBurning();
			}
			catch (Throwable t)
			{
				System_Out_Display.addSaveError(t,"StorageLibrary("+libraryName+").checkLibraryMediaBurned : 'burning' previous media");
			}
		}
		// The current medium is closed only when it is strictly above the threshold. The previous
		// counter is not set from it, so in the usual case it stays -1 and the closed medium gets
		// no more writes. For example, with threshold 3000, current 3200 and previous 1000, the
		// previous medium is closed first, then the index advances and the current counter
		// restarts at 0.
		if (currentMediaOccupation > mediaBurnThreshold)
		{
			System_Out_Display.addSaveMsg("Storage.checkLibraryMediaBurned("+libraryName+"): forcing current media to be 'burned'");
			try
			{
				if (finalisationOrder != null)
				{
					finalizeMedium(currentMediaIndex);
				}
				
				increaseCurrentMediaIndex(writeCacheDirectory);
				setCurrentMediaOccupation(0);
			}
			catch (Throwable t)
			{
				String error = "StorageLibrary(" + libraryName + ").checkLibraryMediaBurned : 'burning' current media";
				
				if (WatchdogManager.getInstance().isEnabled()){
					LOGGER.error(error,t);
					WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),"media_burning", libraryName, 
						error,t);
				}else{
					System_Out_Display.addEmergency(t,error);
				}
			}
		}
	}

	/**
	 * Moves the next check about one minute ahead; a minute of 59 carries into the next hour
	 * through Calendar's leniency.
	 */
	public void TEST_setMediaBurnScheduleToNowPlusOneMinute()
	{
		nextMediaBurnSchedule = Calendar.getInstance();
		nextMediaBurnSchedule.set(Calendar.MINUTE,nextMediaBurnSchedule.get(Calendar.MINUTE)+1);
	}
	public void TEST_setMediaBurnScheduleToNow()
	{
		// Because checkLibraryMediaBurned acts unless now is before the schedule, its next call
		// will act.
		nextMediaBurnSchedule = Calendar.getInstance();
	}

	public String toString()
	{
		// The cache directory and finalisation order lines are added only when those fields are
		// set.
		StringBuffer sb = new StringBuffer("STORAGE LIBRARY AUTO(");
		sb.append(libraryName).append("): mediaRootPath = ").append(libraryRootPath).append(File.separator).append(mediaRootName).append("XXXXXX").append(", currentMediaIndex = ").append(currentMediaIndex).append("\n");
		sb.append("==== mediaMaxSize = ").append(mediaMaxSize).append(", mediaBlockSize = ").append(mediaBlockSize).append(" bytes");
		sb.append(", previousMediaOccupation = ").append(previousMediaOccupation).append(" bytes");
		sb.append(", currentMediaOccupation = ").append(currentMediaOccupation).append(" bytes");
		sb.append("\n");
		sb.append("==== nbMediasInLibraries = ").append(nbMediasInLibraries);
		sb.append(", nbMediasInLibrariesThreshold = ").append(nbMediasInLibrariesThreshold);
		sb.append(", emailAddressForWarnings = [").append(emailAddressForWarnings).append("]");
		sb.append("\n");
		sb.append("==== mediaBurnSchedule = [").append(mediaBurnSchedule).append("]");
		sb.append(", mediaBurnThreshold = ").append(mediaBurnThreshold).append(" bytes");
		if (writeCacheDirectory != null) sb.append("\n==== writeCacheDir = [").append(writeCacheDirectory).append("]");
		if (finalisationOrder != null) sb.append(", finalisationOrder = [").append(finalisationOrder).append("]");
		sb.append((doubleSided ? " -- Double side --" : " -- Single side --"));
		return sb.toString();
	}

	public boolean finish()
	{
		// A FAIRE: if there is some content left in the previous medium...
		return true;
	}


	//-------------------------------------------------------------
	// Move the next burn check to the same time on the following day.
	//-------------------------------------------------------------
	protected void updateNextMediaBurnSchedule()
	{
		// Calendar is lenient by default, so adding one day on the last day of a year moves the
		// schedule into the next year at the same time of day.
		nextMediaBurnSchedule.set(Calendar.DAY_OF_YEAR,nextMediaBurnSchedule.get(Calendar.DAY_OF_YEAR)+1);
		System_Out_Display.addSaveMsg("Storage.updateNextMediaBurnSchedule: next check at "+util_2.getStringFromCalendar(nextMediaBurnSchedule,0));
	}
	//-------------------------------------------------------------
	private synchronized String storeHeaderIntoLibrary(DocMM doc, String elementBackupUrl)
	{
		// we always use mediumBlockSize
		long blobSize = mediaBlockSize;
		String newUrl = null;
		// A null document returns null without logging; a document without a first element is
		// logged and also returns null.
		if (doc == null) return null;
		basicElHeader bel = doc.getFirstElement();
		if (bel != null)
		{
			try
			{
				// The header goes in a "header" entry beside the element, in the same parent
				// directory; for example, "root/MED00012/a/b" gives "root/MED00012/a/header". A
				// URL with no '/' cannot be placed.
				int i = elementBackupUrl.lastIndexOf("/");
				if (i == -1) {
					System_Out_Display.addSaveError("StorageLibrary("+libraryName+").storeHeaderIntoLibrary: impossible to store header of [" + doc.getId() + "]");
					return null;
				}
				newUrl = elementBackupUrl.substring(0,i) + "/header";
				
				// The medium index is needed both to rebuild the path under the cache and to
				// decide which counter the header's block is charged to.
				float index = extractMediaIndexFromDirectoryName(elementBackupUrl);
				if (writeCacheDirectory != null){
					
					if(index == -1){
						System_Out_Display.addSaveError("StorageLibrary("+libraryName+").storeHeaderIntoLibrary: impossible to extract media index from directory [" + elementBackupUrl + "]");
						return null;
					}else{
						newUrl = buildNewUrl("header",index,writeCacheDirectory);
					}					
				}

				if(LOGGER.isDebugEnabled()){
					System_Out_Display.addSaveMsg("StorageLibraryAuto: storing into ["+newUrl + "] the header corresponding to element [" + elementBackupUrl + "]");					
				}
				
				// ensure the existence of the destination directory.
				File f = StorageUtilities.getFileFromUrl(newUrl);
				// File.mkdirs also creates missing parent directories, so an existing directory or
				// a successful creation both lead to the save.
				if (!f.exists() && !f.mkdirs())
				{
					System_Out_Display.addSaveError("StorageLibrary("+libraryName+").storeHeaderIntoLibrary: impossible to create directory ["+newUrl+"] for new element header ["+newUrl+"]");
					return null;
				}
				doc.saveHeaderOnlyToDisk(f.getAbsolutePath(),2,true);
				// Each stored header counts as one mediaBlockSize block on the current or previous
				// medium, and updateMediaOccupation logs the case where the index matches neither.
				updateMediaOccupation(index,blobSize);
				// The caller receives the document's own URL as reported by doc.getUrl(), not the
				// header path built here.
				return doc.getUrl();
			}
			catch (Throwable t)
			{
				System_Out_Display.addSaveError(t,"StorageLibrary("+libraryName+")( " + doc.getId() + ") storeHeaderIntoLibrary)");
				return null;
			}
		}
		else
		{
			System_Out_Display.addSaveError("StorageLibrary("+libraryName+")( " + doc.getId() + ") no elements in document");		
			return null;
		}
	}
	
	//-------------------------------------------------------------
	// Utility methods for extracting and building URLs
	//-------------------------------------------------------------
	protected synchronized float extractMediaIndexFromDirectoryName(String url) throws NumberFormatException
	{
		try
		{
			// The library root is found after both strings are converted with
			// FileUtilities.convertAnyPathToFileSeparator; the medium name is then searched for
			// after that point in the raw url.
			int i = FileUtilities.convertAnyPathToFileSeparator(url)
						.indexOf(FileUtilities.convertAnyPathToFileSeparator(libraryRootPath));
			if (i==-1) 
			{
				System_Out_Display.addSaveError("StorageLibrary.extractMediaIndexFromDirectoryName ("+libraryName+"): impossible to extract libraryRootPath ["+libraryRootPath+"] from url ["+url+"]");
				return -1;
			}
			int j = url.indexOf(mediaRootName,i+libraryRootPath.length());
			if (j==-1) 
			{
				System_Out_Display.addSaveError("StorageLibrary.extractMediaIndexFromDirectoryName ("+libraryName+"): impossible to extract mediaRootName ["+mediaRootName+"] from url ["+url+"]");
				return -1;
			}
			// The five characters after mediaRootName are read as the integer index, so "MED00012"
			// gives 12. With doubleSided, ".A" keeps 12.0 and ".B" adds mediumIndexStep to make
			// 12.5; any other suffix or any parse error is caught and returns -1.
			float index = Integer.valueOf(url.substring(j+mediaRootName.length(),j+mediaRootName.length()+5)).intValue();
			if (doubleSided)
			{
				String side = url.substring(j+mediaRootName.length()+5,j+mediaRootName.length()+7);
				if (!".A".equals(side))
				{
					if (!".B".equals(side)) throw new Exception("Invalid side [" + side + "] extracted from the directory [" + url + "]");
					index += mediumIndexStep;
				}
			}
			return index;
		}
		catch (Throwable e)
		{
			System_Out_Display.addSaveError(e,"StorageLibraryAuto.extractMediaIndexFromDirectoryName ("+libraryName+")");
			return -1;
		}
	}
	protected synchronized void updateMediaOccupation(String directory, long value) throws IOException, NumberFormatException 
	{
		try
		{
			// This does the same matching as the float overload, after first reading the index out
			// of a directory path.
			float index = extractMediaIndexFromDirectoryName(directory);
			// The comparisons are exact on float values; indexes in steps of 0.5 are exactly
			// representable, so a parsed index matches the stored one.
			if (index == currentMediaIndex)
			{
				incrementCurrentMediaOccupation(value);
				return;
			}
			// Bytes go to the previous medium only while it is open (counter >= 0); otherwise, or
			// for any other index, they are logged and not counted.
			if ((index == currentMediaIndex-mediumIndexStep) && (previousMediaOccupation >= 0))
			{
				setPreviousMediaOccupation(previousMediaOccupation+value);
				return;
			}
			System_Out_Display.addSaveError("StorageLibrary.updateMediaOccupation ("+libraryName+"): media index "+index+" is neither the current ("+currentMediaIndex+") nor the previous media index");
			return;
		}
		catch (Throwable e)
		{
			// Errors, including the range check in setPreviousMediaOccupation, are logged here and
			// not passed to the caller, despite the throws clause.
			System_Out_Display.addSaveError(e,"StorageLibrary.updateMediaOccupation ("+libraryName+")");
			return;
		}
	}

	protected synchronized void updateMediaOccupation(float index, long value) throws IOException, NumberFormatException 
	{
		try
		{
			// The rules match the string overload: first the current index, then the previous one
			// if that medium is still open, and everything else is logged and dropped.
			if (index == currentMediaIndex)
			{
				incrementCurrentMediaOccupation(value);
				return;
			}
			if ((index == currentMediaIndex-mediumIndexStep) && (previousMediaOccupation >= 0))
			{
				setPreviousMediaOccupation(previousMediaOccupation+value);
				return;
			}
			System_Out_Display.addSaveError("StorageLibrary.updateMediaOccupation ("+libraryName+"): media index "+index+" is neither the current ("+currentMediaIndex+") nor the previous media index");
			return;
		}
		catch (Throwable e)
		{
			System_Out_Display.addSaveError(e,"StorageLibrary.updateMediaOccupation ("+libraryName+")");
			return;
		}
	}

	private String getMediaName(String url) {
		// Unlike extractMediaIndexFromDirectoryName, this searches the URL as given without
		// converting separators, and it returns mediaRootName plus the five index digits without
		// any ".A"/".B" side.
		int i = url.indexOf(libraryRootPath);
		if (i==-1) 
		{
			System_Out_Display.addSaveError("StorageLibraryAuto.getMediaName: impossible to find libraryRootPath ["+libraryRootPath+"] for url ["+url+"]");
			return null;
		}
		int j = url.indexOf(mediaRootName,i+libraryRootPath.length());
		if (j==-1) {
			System_Out_Display.addSaveError("StorageLibraryAuto.getMediaName: impossible to find mediaRootName ["+mediaRootName+"] for url ["+url+"]"); 
			return null;
		}
		return url.substring(j, j + mediaRootName.length() + 5);
		
	}
	
	/**
	 * Write the finalisation file depending on finalisationOrder on the corresponding place.
	 * If finalisationOrder is null just return.
	 * With double sided media (XXXXX.A and XXXXX.B) the file is written on both sides,
	 * once the second side is finalised.
	 * 
	 * @param mediumIndex
	 */
	private void finalizeMedium(float mediumIndex) {
		if (finalisationOrder == null) return;
		if (finalisationOrder.startsWith("FILE:"))
		{
			// For double-sided media, only a fractional index (side B) writes markers, to (int)
			// index and to index itself; for example, 7.5 writes to sides 7.A and 7.B, while 7.0
			// writes nothing.
			if (doubleSided){
				if (mediumIndex != (int)mediumIndex) {
					writeFile((int)mediumIndex);
					writeFile(mediumIndex);
				}
			}else{
				// single sided...
				writeFile(mediumIndex);
			}
		}	
	}

	private void writeFile(float mediumIndex)  {
		String url = null;
		
		try{
			// The marker name is whatever follows "FILE:", and it is placed through buildNewUrl
			// with writeCacheDirectory, so it goes under the cache when one is set.
			String file = finalisationOrder.substring(5);
			
			url = buildNewUrl(file,mediumIndex,writeCacheDirectory);
			// Write a dummy file at the correct pos/index
			FileUtilities.writeEmptyFile(new File(url),0);
		}catch (Throwable t){
			
			// Failures are reported to the watchdog or as an emergency but not thrown, so the
			// media change that called finalizeMedium still goes ahead.
			String error = "Impossible to write the finalisation file [" + url + "]";
			if (WatchdogManager.getInstance().isEnabled()){
				LOGGER.error(error);
				WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),"storage_process","impossible-finalize-"+mediumIndex,
					error);
			}else{
				System_Out_Display.addEmergency("IMPOSSIBLE_FINALISE_"+mediumIndex,error);
			}
		}
	}
	
	protected String getMediaDirectory(float index,String mediumRootDirectory)
	{
		// The path is the root, a separator, mediaRootName and the integer part formatted by
		// util_2.zeroPrepend with width 5, matching the five characters that
		// extractMediaIndexFromDirectoryName reads back.
		String result = (mediumRootDirectory!=null ? mediumRootDirectory : libraryRootPath)+File.separator+mediaRootName+util_2.zeroPrepend((int) index,5);
		if (doubleSided)
			result += (index==(int)index ? ".A" : ".B");
		return result;
	}
}
