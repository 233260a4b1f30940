/*
 * Loads worklist entries into a store: each file or WkObject is checked, parsed by a reader chosen
 * from its reader, type and format, and every resulting entry is routed to add, update or delete
 * hooks that subclasses implement, with unreadable input passed to deleteOnDisk. Readers are
 * created on demand and cached in a map keyed by the reader name or by type and format joined with
 * an underscore, starting with a default built from configuration in the constructor. The
 * worklistDeleteBeforeUpdate property makes an update first delete the stored entry and switch its
 * command to NEW.
 */
package lorratec.worklist;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Condition;
import lorratec.util.DateUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;

import telvetro.worklist.WkReader;
import telvetro.worklist.WkobjectWorklistReader;

public abstract class WorklistStorer
{
  private static final Logger     LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  private static final Logger     WORKLIST_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_WORKLIST);
  
  /**
   * Used when a file names no reader, type or format; null when creation failed, which isValid
   * reports as false.
   */
  private WorklistReader          defaultWkReader = null;
  /**
   * Cache keyed by getReaderKeyFromConfig; each successfully created reader, including the
   * default, is stored here.
   */
  private Map<String,WorklistReader> wkReaderList = new HashMap<String,WorklistReader>();
  protected boolean               deleteYoungerOnly = thisLorratecApplication.getBooleanProperty("deleteYoungerOnly",false);
  protected boolean               deleteByRoom = thisLorratecApplication.getBooleanProperty("deleteByRoom",false);
  /**
   * When true, entries with a null or empty accession number are ignored.
   */
  private boolean                 eraseNullExamId = false;
  /**
   * Passed to WorklistData.createFromFile; null keeps the default decoding.
   */
  private final String            worklistEncoding;
  
  
  
  // constructor
  public WorklistStorer()
  {
    // The three properties are interpreted by createWorklistReader, which also caches the result.
    this.defaultWkReader = createWorklistReader(thisLorratecApplication.getProperties("wkListener"),
                                                thisLorratecApplication.getProperties("wkReaderType"),
                                                thisLorratecApplication.getProperties("wkReaderFormat"));
    eraseNullExamId = thisLorratecApplication.getBooleanProperty("eraseNullExamId",false);
    worklistEncoding = thisLorratecApplication.getProperties("wkFileEncoding",null);
    if (worklistEncoding == null) {
      LOGGER.warn("'wkFileEncoding' property is null. A default encoding will "
          + "be used, but you should specify the encoding of the worklist files.");
    }
  }
  
  
  
  /**
   * The literal "external" gives a WkobjectWorklistReader; any other non-empty value is split on
   * commas into a class name and an optional encoding, e.g. "a.b.MyReader,UTF-8" loads MyReader
   * and sets UTF-8; otherwise a WkReader is built from type and format. Any exception is logged
   * and returns null, which is not cached.
   */
  private WorklistReader createWorklistReader (String reader, String type, String format)
  {
    try {
      WorklistReader worklistReader;
      if ("external".equals(reader)) {
        worklistReader = new WkobjectWorklistReader();
      }
      else if (reader != null && reader.length() > 0) {
        final List<String> name = StringUtilities.getTokensList(reader, ",");
        worklistReader = (WorklistReader)Class.forName(name.get(0)).newInstance();
        if (name.size() > 1 && !name.get(1).isEmpty()) {
          worklistReader.setEncoding(name.get(1));
        }
      }
      else {
        final WkReader wkReader = new WkReader(type,format);
        worklistReader = wkReader;
      }
      wkReaderList.put(getReaderKeyFromConfig(reader,type,format),worklistReader);
      return worklistReader;
    }
    catch (Exception e) {
      LOGGER.error("WorklistDBStorer.createWorklistReader: Exception in creating wkReader (reader=" + reader + " type=" + type + " format=" + format + ")" + e.getMessage(), e);
      return null;
    }
  }
  
  
  
  /**
   * A non-empty reader wins; otherwise type and format are joined, e.g. type "T" and format "F"
   * give "T_F", and two nulls give "null_null".
   */
  public String getReaderKeyFromConfig (String reader, String type, String format)
  {
    if (reader != null && !reader.isEmpty()) {
      return reader;
    }
    else {
      return type + "_" + format;
    }
  }
  
  
  
  /**
   * Reverses getReaderKeyFromConfig: a key without an underscore becomes the reader, otherwise it
   * splits at the first underscore, so "T_F_2" gives type "T" and format "F_2"; any key containing
   * an underscore is read as type and format.
   */
  public String[] getReaderConfigFromKey (String readerKey)
  {
    final int underscore = readerKey.indexOf("_"); 
    if (underscore < 0) {
      return new String[] { readerKey, null, null };
    }
    return new String[] { null, readerKey.substring(0,underscore), readerKey.substring(underscore+1,readerKey.length()) };
  }
  
  
  
  public boolean isValid ()
  {
    return defaultWkReader != null;
  }
  
  
  
  public abstract void addWkObject       (WkObject wko, WorklistData fileInfos);
  public abstract void handleUpdateWko   (WkObject wko, WorklistData fileInfos);
  public abstract void handleDeleteWko   (WkObject wko, WorklistData fileInfos);
  public abstract boolean checkIfExistsInDB (String fileName, long fileCrc);
  public abstract boolean deleteFromDB   (WkObject wko, WorklistData fileInfos);
  
  
  protected void handleFile (File file)
  {
    // Files that createFromFile turns into null are skipped without any logging here.
    final WorklistData data = WorklistData.createFromFile(file,worklistEncoding);
    if (data != null) {
      handleFile(data);
    }
  }
  
  
  
  public boolean handleFile (final WkObject wko)
  {
    // The entry is wrapped with its serialized form, marked to propagate and tagged with the
    // "external" reader; unlike the WorklistData path there is no duplicate check, and a
    // filtered-out entry still returns true.
    final WorklistData data = new WorklistData(wko.getFileName(),wko.serializeToString(),DateUtilities.dateStringToCalendar(wko.getFileDate())); 
    data.setMustPropagateWorklists(true);
    data.setFileReader("external");
    try {
      // Empty entries are skipped, and so are entries without an accession number when
      // eraseNullExamId is set.
      if (!wko.isEmpty() && (!eraseNullExamId || (wko.getAccessionNumber() != null && !wko.getAccessionNumber().isEmpty()))) {
        // A missing study date is filled in from the file date.
        if (wko.getDicomStudyDate() == null || wko.getDicomStudyDate().isEmpty()) {
          wko.setStudyDateAndTime(data.getFileDate());
        }
        // UPDATE and DELETE need an accession number; without one, or with NEW, the entry is
        // added, while any other command that has an accession number does nothing.
        if (wko.getCommand() != WkObject.NEW && wko.getAccessionNumber() != null && !wko.getAccessionNumber().isEmpty()) {
          if (wko.getCommand() == WkObject.UPDATE) {
            if (WORKLIST_LOGGER.isDebugEnabled()) {
              WORKLIST_LOGGER.debug("Update worklist: " + wko);
            }
            // The stored entry is deleted and the command switched to NEW, yet handleUpdateWko is
            // still called afterwards.
            if (thisLorratecApplication.getBooleanProperty("worklistDeleteBeforeUpdate",false)) {
              if (WORKLIST_LOGGER.isDebugEnabled()) {
                WORKLIST_LOGGER.debug("worklistDeleteBeforeUpdate ==> Update worklist: delete first: " + wko);
              }
              deleteFromDB(wko,data);
              wko.setCommand(WkObject.NEW);
            }
            handleUpdateWko(wko,data);
          }
          else if (wko.getCommand() == WkObject.DELETE) {
            if (WORKLIST_LOGGER.isDebugEnabled()) {
              WORKLIST_LOGGER.debug("Terminate worklist: " + wko);
            }
            handleDeleteWko(wko,data);
          }
        }
        else {
          if (WORKLIST_LOGGER.isDebugEnabled()) {
            WORKLIST_LOGGER.debug("Add worklist: " + wko);
          }
          addWkObject(wko,data);
        }
      }
      return true;
    }
    catch (final Throwable e) {
      LOGGER.error("could not read file " + data.getFileName() + ": " + e.getMessage(), e);
      // Input that has a backup URL is left on disk after a failure.
      if (data.getBackupUrl() == null) {
        deleteOnDisk(data,WorklistListener.DeletePolicy.DELETE_WRONG);
      }
      return false;
    }
  }
  
  
  /**
   * A file whose name and CRC are already stored is skipped and counts as success; otherwise the
   * result is true only if at least one entry passes the filter, and a failed read or no usable
   * entry logs errors and, without a backup URL, deletes the file under DELETE_WRONG.
   */
  public boolean handleFile (final WorklistData data)
  {
	if (! checkIfExistsInDB(data.getFileName(), data.computeCrc())) {
	  // read worklist
	  boolean correct = false;
	  try {
	    if (WORKLIST_LOGGER.isDebugEnabled()) {
	      WORKLIST_LOGGER.debug("Loading file " + data.getFileName());
	    }
	    final WorklistReader worklistReader = getReader(data);
	    if (worklistReader != null) {
	      Vector<WkObject> readWko = worklistReader.readWk(data);
          if (readWko != null && !readWko.isEmpty()) {
            // All UPDATE entries are deleted first and switched to NEW, so in the loop below they
            // reach addWkObject rather than handleUpdateWko.
            if (thisLorratecApplication.getBooleanProperty("worklistDeleteBeforeUpdate",false)) {
              final Vector<WkObject> updates = VectorUtilities.collect(readWko,new Condition<WkObject>() {
                @Override
                public boolean test (WkObject object) {
                  return object.getCommand() == WkObject.UPDATE;
                }
              });
              for (WkObject wko : updates) {
                if (WORKLIST_LOGGER.isDebugEnabled()) {
                  WORKLIST_LOGGER.debug("Update worklist: delete first: " + wko);
                }
                deleteFromDB(wko,data);
                wko.setCommand(WkObject.NEW);
              }
            }
            for (WkObject wko : readWko) {
              if (wko != null && !wko.isEmpty() && (!eraseNullExamId || (wko.getAccessionNumber() != null && !wko.getAccessionNumber().isEmpty()))) {
                // Set before the entry is handled, so an exception thrown later still leaves the
                // file counted as read.
                correct = true;
                if (wko.getDicomStudyDate() == null || wko.getDicomStudyDate().isEmpty()) {
                  wko.setStudyDateAndTime(data.getFileDate());
                }
                if (wko.getCommand() != WkObject.NEW && wko.getAccessionNumber() != null && !wko.getAccessionNumber().isEmpty()) {
                  if (wko.getCommand() == WkObject.UPDATE) {
                    if (WORKLIST_LOGGER.isDebugEnabled()) {
                      WORKLIST_LOGGER.debug("Update worklist: " + wko);
                    }
                    handleUpdateWko(wko,data);
                  }
                  else if (wko.getCommand() == WkObject.DELETE) {
                    if (WORKLIST_LOGGER.isDebugEnabled()) {
                      WORKLIST_LOGGER.debug("Terminate worklist: " + wko);
                    }
                    handleDeleteWko(wko,data);
                  }
                }
                else {
                  if (WORKLIST_LOGGER.isDebugEnabled()) {
                    WORKLIST_LOGGER.debug("Add worklist: " + wko);
                  }
                  addWkObject(wko,data);
                }
              }
            }
          }
	    }
	    else {
	  	  // A null reader leaves correct false, so the file is treated as unreadable below.
	  	  LOGGER.error("no worklistReader defined for " + data.getFileFormat());
	    }
	  }
	  catch (final Throwable e) {
	  	LOGGER.error("could not read file " + data.getFileName() + ": " + e.getMessage(), e);
	  }
	
	  if (!correct) {
	    LOGGER.error("impossible to read " + data.getFileName());
	    LOGGER.error("wk object is either null, empty, is not a worklist or has no accession number. "
	        + "Please check your configuration. "
	        + "Have you correctly set the TMAA 'hl7PatientUpdatePath' variable ?");
	    if (data.getBackupUrl() == null) {
	      deleteOnDisk(data,WorklistListener.DeletePolicy.DELETE_WRONG);
	    }
	  }
	  return correct;
	}
	else {
	  WORKLIST_LOGGER.error("File " + data.getFileName() + " was already in DB --> it has not been reloaded (duplicate file name)");
	  return true;
	}
  }
  
  
  private WorklistReader getReader (WorklistData data)
  {
	  // Data naming no reader, type or format is stamped with the default's settings, type and
	  // format for a WkReader and otherwise its class name, so the key below finds the cached
	  // default.
	  if ((data.getFileReader() == null || data.getFileReader().isEmpty()) &&
			  (data.getFileType() == null || data.getFileType().isEmpty()) &&
			  (data.getFileFormat() == null || data.getFileFormat().isEmpty())) {
		  if (defaultWkReader instanceof WkReader) {
			  final WkReader reader = (WkReader)defaultWkReader;
			  data.setFileType(reader.getFormatType());
			  data.setFileFormat(reader.getFormatName());
		  }
		  else {
		      data.setFileReader(defaultWkReader.getClass().getName());
		  }
	  }
	  
	  final String readerKey = getReaderKeyFromConfig(data.getFileReader(),data.getFileType(),data.getFileFormat());
	  WorklistReader worklistReader = wkReaderList.get(readerKey);
	  if (worklistReader == null) {
		  // A key not yet cached creates and caches a new reader, which may be null if creation
		  // fails.
		  worklistReader = createWorklistReader(data.getFileReader(),data.getFileType(),data.getFileFormat());
	  }
	  return worklistReader;
  }
  
  
  public abstract boolean deleteOnDisk (WorklistData data, WorklistListener.DeletePolicy policy);
  
  
  
  public static boolean isThisApplicationStorer ()
  {
	final String storer = thisLorratecApplication.getProperties("worklistDatabaseEntity");
	// True when worklistDatabaseEntity is unset or empty.
	return storer == null || storer.isEmpty();
  }
  
  
  
  /**
   * Pairs a set of rooms with a set of modalities; the sets are stored as passed, without copying.
   */
  public static class WorklistMetaInfo implements Serializable
  {
    private Set<String>     rooms;
    private Set<String>     modalities;
    
    
    public WorklistMetaInfo (Set<String> rooms, Set<String> modalities)
    {
      this.rooms      = rooms;
      this.modalities = modalities;
    }
    
    
    public Set<String> getRooms ()
    {
      return rooms;
    }
    
    
    public Set<String> getModalities ()
    {
      return modalities;
    }
    
    
    /**
     * Rooms are written before modalities, and readObject reads them back in that same order.
     */
    protected void writeObject (ObjectOutputStream out) throws IOException
    {
      out.writeObject(rooms);
      out.writeObject(modalities);
    }
    
    
    @SuppressWarnings("unchecked")
    protected void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException
    {
      rooms      = (Set<String>)in.readObject();
      modalities = (Set<String>)in.readObject();
    }
  }
}
