package lorratec.worklist;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.entity.tmaa.FilterListManager;
import lorratec.entity.tmaa.tmaa;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

/**
 * Singleton worklist manager. A daemon thread rescans worklist files into an in-memory WkDb and
 * trims it by age and by count. Update files are tracked separately until every worklist they
 * changed has left the DB.
 */
public class WkManager extends WorklistStorer implements Runnable 
{
 private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
 private static final Logger WORKLIST_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_WORKLIST);
 static WkManager   currentWkm  = null;
 private WkDb     myWkDB = new WkDb();
 int timeBetweenChecks = 60;
 int numberOfWk  = -1; // -1 == no limit
 int deleteWkOlderThanDays = -1; // -1 == no limit
 
 //TODO:add a class to manage updates as they have a little speciality
 private final Hashtable   myWkUpdates = new Hashtable();   // relations between an update file and the updated worklists
 /**
  * Holds file names only, with no duplicates because addWkUpdate checks first. checkIfExistsInDB
  * consults it, so update files are not taken as unknown files.
  */
 private final Vector      myWkUpdateFiles = new Vector();    // present updates in current database (file names)
 /**
  * Used only to log when the DB size changes between passes.
  */
 private int               currentNumberOfWk = 0; // Number worklists in DB as told on last check
 private WorklistListener fileScanner = new FileScanner();
 private boolean isInitialized = false;
 private WorklistProvider provider = new Provider();
 
 /**
  * Forwards scanner file events to the enclosing manager.
  */
 private class FileScanner extends WorklistListener{
   @Override
  protected void fileMoved(String oldName) {
      removeFile(oldName);
  }

  @Override
  protected void handleFile(File file) {
      WkManager.this.handleFile(file);
  }
 }
 
 /**
  * Private: the only instance is created by startWkManager.
  */
 private WkManager() 
 {
  initParameters();
 }
 
 /****************************************************************
  * thread code
  ***************************************************************/
 @Override
 public void run()
 {
    // Runs until the application asks to stop. An exception in a pass is logged and the loop goes
    // on; if it is thrown before the sleep, the next pass starts at once.
    while(thisLorratecApplication.getReferenceEntity().isStopRequested()==false)
     try 
      {
       //TODO: optimize the synchronisation
       synchronized(this)
       {
        //We scan the disk and stock it into the DB (search newer files and those updated since the last scan)
        fileScanner.updateTheWorklistDB();
       }
       // Set after the first full scan. Provider.isReady reports this flag, so queries made before
       // then are answered as not ready.
       this.isInitialized  = true;
       cleanUp();
       // Now we notify if DB size changed
       int nb = myWkDB.getNumberOfWk();
       if (nb!=this.currentNumberOfWk) 
       {
        if (LOGGER.isDebugEnabled())
        {
          WORKLIST_LOGGER.debug("WkManager.run: now " + myWkDB.getNumberOfWk() + " worklists (limit = " + numberOfWk + ") and " + this.myWkUpdateFiles.size() + " updates in DB");   
        }
        this.currentNumberOfWk = nb;
       }
      // Seconds to milliseconds: the default 60 gives a 60000 ms pause.
      Thread.sleep(timeBetweenChecks * 1000);
      }
      catch(Exception e) 
      { 
       System_Out_Display.addSaveError(e, "WkManager.run : Exception " + e.toString());
      }
    try
    {
      // Reached once, after a stop request ends the loop.
      StudyUIDManager.finish();
    }
    catch(Throwable t)
    {
      System_Out_Display.addSaveError(t, "WkManager.run : closing StudyUIDManager: " + t);
    }
  }
  /**
   * Reads the configuration parameters of the worklist manager.
   */
  public void initParameters() 
  {

   timeBetweenChecks = thisLorratecApplication.getIntProperty("timeBetweenCheck", 60);
   // get the limit of number of Worklists in DB
   numberOfWk = thisLorratecApplication.getIntProperty("numberOfWkInDB", -1);
   deleteWkOlderThanDays = thisLorratecApplication.getIntProperty("deleteWkOlderThan", -1);
   // With neither limit configured the DB would never shrink, so a count cap of 3000 is imposed.
   if ((numberOfWk<0) && (deleteWkOlderThanDays<0))
   {
    numberOfWk = 3000;
    WORKLIST_LOGGER.info("no numberOfWkInDB and no deleteWkOlderThan: set numberOfWkInDB to " + numberOfWk);
   }
  }
  
  /**
   * This method cleans up the current database of Worklists
   * by deleting the oldest WKs to respect the number of worklists
   * to keep in memory, and the max date difference (keep today - N days)
   */
  
public synchronized void cleanUp()
  {
    try 
    { 
      // Deleted entries are purged only when moveBeforeHandle is set and the global name is
      // "tmwkl".
      if (thisLorratecApplication.getBooleanProperty("moveBeforeHandle", false))
      {
        String globalName = thisLorratecApplication.getProperties("globalName");
        
        if ("tmwkl".equals(globalName))
        {
          myWkDB.cleanDeleted();
        }
      }
      
      if (myWkDB == null) return;
      int cleaned = 0;
      
      //DELETE ELEMENTS THAT ARE OLDER THAN A GIVEN DATE
      if (deleteWkOlderThanDays>0)
      {
        // Cutoff is today minus N days. Calendar is lenient by default, so a negative day of year
        // rolls into the previous year: day 5 minus 10 lands in late December.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR)-deleteWkOlderThanDays);
        // Dates are compared as strings, which orders correctly only while both sides use the same
        // fixed-width date format.
        String maximumDate = util_2.getDicomStringFromDateCalendar(cal, 0);
        // Keeps removing the oldest while its study date is on or before the cutoff, so a study
        // dated exactly on the cutoff is deleted too.
        while (myWkDB!=null && myWkDB.getOldest()!=null && myWkDB.getOldest().getDicomStudyDate().compareTo(maximumDate) <=0)
        {
          deleteOldest(null);
          ++cleaned;
        }    
      }
      //DELETE ELEMENTS  BASED ON the maximum Number Of WkInDB PARAMETER
      if (numberOfWk>0)
      { 
        if (myWkDB.size()>numberOfWk)
        {
          //delete the oldest until we fit our needs:
          while (myWkDB.size()>numberOfWk)
          {
            // Each call removes one entry from the DB and deletes its file with the DELETE_OLD
            // policy.
            deleteOldest(null);
            ++cleaned;
          }
        }
      }
      // Must follow the main cleanup, because whether an update is still needed depends on which
      // worklists survived.
      cleanUpdates();
      if (cleaned>0)
      {
        if (LOGGER.isDebugEnabled())
        {
          WORKLIST_LOGGER.debug("WkManager.cleanUp: cleaned " + cleaned + " worklists");
        }
        // Rescans after deletions so the DB and the disk agree again.
        this.fileScanner.updateTheWorklistDB();
      }
    }//end try
    catch (NoSuchElementException e)
    {
      // Any NoSuchElementException aborts the rest of this cleanUp, including cleanUpdates and the
      // rescan.
      WORKLIST_LOGGER.warn("WkManager.cleanUp: warning: no more elements to delete while " + myWkDB.size() + " elements are present in the database", e);
    }
    catch (Throwable e2) 
    { 
      LOGGER.error(e2.getMessage(), e2); 
    }
  }
  
  /**
   * Method addWkObject.
   * @param wko WkObject
   * @param worklistData WorklistData
   */
  @Override
public void addWkObject(WkObject wko, WorklistData worklistData) 
  {
   // The UID is set before insertion, so the stored object already carries it.
   addStudyUID(wko);
   // Handling a new worklist from the disk
   myWkDB.add(wko);
  }

  private void addStudyUID(WkObject wko)
  {
    //SEE IF WE HAVE TO GENERATE THE STUDY UID
    String studyUID = wko.getStudyUID();
    // A UID is generated only when it is missing and a studyUIDFile property is configured.
    if (
         (   (studyUID == null) 
             ||  (studyUID.isEmpty())   )
         &&
         (! thisLorratecApplication.getProperties("studyUIDFile").isEmpty())
       )
      {
        try
        {
          // The generator is keyed by accession number. If it fails, an unsaved UID is tried; if
          // that fails too, the worklist is still added without a UID.
          wko.setStudyUID(StudyUIDManager.getManager().getStudyUID(wko.getAccessionNumber()));
        }
        catch(Throwable t)
        {
          System_Out_Display.addSaveError("WKManager.addWkObject: problem --> generating new unsaved StudyUID: " + t);
          try
          {
            wko.setStudyUID(StudyUIDManager.getNewStudyInstanceUID(wko.getAccessionNumber()));
          }
          catch(Throwable t2)
          {
            System_Out_Display.addSaveError("WKManager.addWkObject: problem when generating new unsaved StudyUID: " + t2);
          }
        }
      }
  }
  /**
   * Method startWkManager.
   */
  public static void startWkManager()
  {
   // Only one manager per process; a second start throws.
   if (currentWkm!=null)
    throw(new RuntimeException("WkManager is already running!"));
  
   currentWkm = new WkManager();
   if (thisLorratecApplication.getReferenceEntity() instanceof tmaa)
   {
    // Only in a tmaa application does FilterListManager receive DB events.
    currentWkm.myWkDB.addEventListener(FilterListManager.getUniqueInstance().getWkDbListener());
   }
  
   Thread thread = new Thread(currentWkm, "WkManager");
   // Daemon, so this thread does not keep the JVM alive on its own.
   thread.setDaemon(true);
   thread.start();
  }
  /*************************************************************
   * accessors
   * @return the running worklist manager
   *************************************************************/
  public static WkManager getWkManager()  
  {
   return currentWkm;
  }
  
 
  /*************************************************************
   * for update management
   * @param wko the update worklist
   * @param v the worklists updated by wko
   *************************************************************/
  
  public void addWkUpdate(WkObject wko, Vector v)
  {
   // Replaces any earlier Vector stored for the same update object.
   myWkUpdates.put(wko, v);
   if (!this.isInUpdateDB(wko.getFileName())) this.myWkUpdateFiles.addElement(wko.getFileName());
   
   //we resort all the elements which are not OK most of the time.
   for(int i=0;i<v.size();i++)
   {
    // Updated fields may move a worklist within the DB ordering.
    myWkDB.resort((WkObject) v.elementAt(i));
   }
  }
  
  public boolean isInUpdateDB(String fileName)
  {
   return myWkUpdateFiles.contains(fileName);
  }
  /****************************************************************************************
   * Cleans the update worklist database after the main DB cleanUp() call
   * If an update file has all of its worklists deleted by DB cleanUp,
   * then it is deleted from disk and removed from update DB
   ****************************************************************************************/
  private void cleanUpdates()
  {
   try 
   {
    // Hashtable enumerations are not fail-fast, so removing entries during this loop does not
    // throw.
    Enumeration keys = this.myWkUpdates.keys();
    while(keys.hasMoreElements())
    {
     WkObject update = (WkObject) keys.nextElement();
     Vector v = (Vector) this.myWkUpdates.get(update);
     boolean stillNeeded = false;
     for (int i=0;i<v.size();i++)
     {
      // One surviving worklist is enough to keep the update.
      if(myWkDB.contains((WkObject) v.elementAt(i))) stillNeeded=true;
     }
     if (stillNeeded==false)
     {
      //we search what is happening with the files:
      if (this.deleteUpdate(update))
      {
       this.myWkUpdateFiles.removeElement(update.getFileName());
      }
      //then destroy the HashTable value
      this.myWkUpdates.remove(update);
     }
    }
   }
   catch(Throwable e)
   {
    System_Out_Display.addSaveError("WkManager.cleanUpdates: " + e);
   }
  }
  
  /**
   * Move the disk and the memory handling of worklist deletion or update deletion via WorklistListener
   */
  public boolean deleteOnDisk(WkObject wk, WorklistListener.DeletePolicy policy)
  {
    return this.deleteOnDisk(wk.getFileName(), policy);
  }
  
  public boolean deleteOnDisk(String fileName, WorklistListener.DeletePolicy policy)
  {
    return this.fileScanner.deleteOnDisk(fileName, policy);
  }

  @Override
  public boolean deleteOnDisk(WorklistData data, WorklistListener.DeletePolicy policy) 
  {
    return this.deleteOnDisk(data.getFileName(), policy);
  }
  
  /**
   * Move the disk and the memory handling of worklist deletion or update deletion here
   * @param wk
   * @return true if deleted
   *********************************************************************************************************************************************/
  public boolean deleteOldOne(WkObject wk)
  {
    // Removed from memory before the file is deleted on disk.
    myWkDB.remove(wk);
    return this.deleteOnDisk(wk, WorklistListener.DeletePolicy.DELETE_OLD);
  }
  /**
   * 
   * @param maximumDate is the latest day that we may delete. 
   * If null then it is like if unspecified
   * @return
   */
  public boolean deleteOldest(String maximumDate)
  {
   // A null maximumDate puts no date bound on the removal.
   String fileName = this.myWkDB.removeOldest(maximumDate);
   return this.fileScanner.deleteOnDisk(fileName, WorklistListener.DeletePolicy.DELETE_OLD);
  }
  /**
   * Updates All the worklists of patient's "accession number", and remove 
   * the update file in the following order:
   *  -- The Worklists in the current WkManager database are updated
   *  -- Then it is removed of the Worklist database, BUT the file is NOT DELETED FROM DISK.
   *     This update file will be deleted from disk and ULC when ALL of the worklists that
   *     it has updated have been removed of the worklist database. See cleanUpdates().
   */
  @Override
  public void handleUpdateWko(WkObject wko, WorklistData data)
  {
   // Every worklist sharing the accession number is updated in place.
   Enumeration enumeration = myWkDB.getValues();
   Vector v = new Vector();
   boolean foundSthToUpdate=false;
   WkObject ii;
   while(enumeration.hasMoreElements())
   {
    ii = (WkObject) enumeration.nextElement();
    if (wko.getAccessionNumber().equals(ii.getAccessionNumber()))
    {
     ii.updateFrom(wko);
     v.addElement(ii);
     foundSthToUpdate=true;
    }
   }
   if (foundSthToUpdate==true) 
   {
    this.addWkUpdate(wko, v);
   }
   else
   {
    // With no match, the update itself is stored as a new worklist.
    this.addWkObject(wko, null);
   }
  }
  /**
   * Method handleDeleteWko.
   * @param wko WkObject
   */
  @Override
public void handleDeleteWko(WkObject wko, WorklistData data )
  {
   if (LOGGER.isDebugEnabled()) WORKLIST_LOGGER.debug("WkListener.handleDeleteWko: deleting examId " + wko.getAccessionNumber());
   Vector ref = this.myWkDB.getFromExamId(wko.getAccessionNumber());
   String room = wko.getExamStationAET();
   for(int i=0;i<ref.size();i++)
   {
    WkObject toDelete = (WkObject) ref.elementAt(i);
    boolean delete = true;
    // With deleteYoungerOnly, a worklist whose compareDate against the request is <= 0 is kept.
    if ( (deleteYoungerOnly == true) && (toDelete.compareDate(wko)<=0) ) delete = false;
    // With deleteByRoom and a non-empty room, only worklists of that exam station are deleted.
    if ( (deleteByRoom == true) && (room != null) && (!room.isEmpty()) && (!toDelete.getExamStationAET().equals(room))) delete = false;
    if (delete == true) this.deleteOldOne(toDelete);
   }
   
   // The delete-request file itself is removed once the matches are handled.
   this.deleteOnDisk(wko, WorklistListener.DeletePolicy.DELETE_OLD);
  }

  @Override
  public boolean deleteFromDB(WkObject wko, WorklistData data) 
  {
    // Always false.
    return false;
  }

  /**
   * @param fileName
   * @param crc
   * @return true if file exists in another data source (ULC, updates...)
   */
  @Override
  public boolean checkIfExistsInDB(String fileName, long crc) 
  {
    // crc is not used; a name found in either the main DB or the update list counts as present.
    boolean present = (myWkDB.getFromFileName(fileName)!=null);
    if (!present)
    {
      present = isInUpdateDB(fileName);
    }
    
    return present;
  }

  /**
   * Called when the file is moved to a new directory
   * @param oldName
   */
  private void removeFile(String oldName) 
  {
    if (checkIfExistsInDB(oldName, -1))
    {
      myWkDB.remove(oldName);
    }
  }
  
  /********************************************************************************************
   * when updating a file and all the worklists that it updates are deleted, then
   * we delete the file or move it to "wk files" or nothing if disk handling has been
   * marked elsewhere to be performed later like with DiskManager
   * then destroy the HashTable value and remove it from update worklist database
   * @param update
   * @return true if handled
   ********************************************************************************************/
  public boolean deleteUpdate(WkObject update)
  {
    Vector news = myWkDB.getFromFileName(update.getFileName()); 
    // Another worklist still loaded from the same file name keeps the file on disk.
    if ((news!=null) && (!news.isEmpty()))
    {
      return false;
    }
    deleteOnDisk(update, WorklistListener.DeletePolicy.DELETE_OLD);
    return true;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // THIS IS THE PART TO IMPROVE !!!
  // Now we have to decide who to return and what to scan in this class !
  ////////////////////////////////////////////////////////////////////////////
   private class Provider extends WorklistProvider
   {
    public Provider()
    {
    }
    
    /**
     * Ask for worklists given search specifications
     * @return all the worklists of the database, sorted on accession number (no filtering is done here)
     */
    @Override
    public List<WkDb.WorklistsForAccessionNumber> filterWorklists(WkObject wko, String aet, List<String> aetRoom, List<String> aetModality,String date)
    {
      // The search parameters are ignored; the whole DB is returned.
      return myWkDB.getWorklistsSortedOnAccessionNumber();
    }

    @Override
    protected boolean isReady() 
    {
      return isInitialized;
    }

    @Override
    protected List<WkObject> filterMatchingWorklists(WkObject wko, List<Calendar> dates, List<Integer> worklistCheckContent) 
    {
      return getAllWorklists();
    }

    @Override
    protected List<WkObject> filterNearlyMatchingWorklists(WkObject wko, boolean forceQuery) 
    {
      return getAllWorklists();
    }
   };
   
  public Vector<WkObject> getAllWorklists() 
   {
    return myWkDB.getValuesAsVector();
   }
   
  public WorklistProvider getProvider()
  {
   return provider;
  }
 }
