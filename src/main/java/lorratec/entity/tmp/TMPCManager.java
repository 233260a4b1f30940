/*
 * Serves remote tool calls over RMI: it reads queue, media and referring-physician data through a
 * LorratecSQL connection, and passes media commands to a Scheduler or to 'notifier' extensions.
 * The constructor stores the scheduler and publishes the instance through a static reference.
 * init() must run next: it opens the database access, binds the object in the RMI registry and
 * starts a background thread, and finish() tears these down. Both refresh entry points first
 * collect element IDs with SQL, then share computeResultSetsForElementsAndMedias, which batches
 * the IDs into IN lists and rebuilds Media objects from joined rows. Error messages sent by tools
 * sit in one shared Vector, guarded by synchronizing on it, and are returned with every refresh
 * message.
 */
package lorratec.entity.tmp;

import com.lorratec.log.factory.LoggerFactory;

import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.Doctor;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.SqlQuery;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecSqlHelper;
import lorratec.db.TmRequest;
import lorratec.db.TmRequestCriteria;
import lorratec.db.UserIdentification;
import lorratec.db.util_2;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.entityProfile;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.Condition;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;

import telvetro.entity.tmp.QueueManager;

/**
 * <P>Title: TMT Lorratec</P>
 * <P>Description: The task of this manager is to make the interface between
 * the Lorratec manager and the TMPTools (Real Time Distribution and, possibly,
 * export/import QMs.</P>
 */
public class TMPCManager extends UnicastRemoteObject implements TMPCInterface, Runnable
{
   /**
    * Used by the batched media computation and by newMedia; the other methods report through
    * System_Out_Display instead.
    */
   private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

   /**Max number of elements included in one SQL statement. If there are more
   *elements, a couple of SQL statements will be executed.
   */
   private static int MAX_NB_ELEMENTS_IN_ONE_SQL = 700;

   /**
    * Caps the element IDs kept by refresh(): the loop test "(index++)<MAX_NB_RESULTS" admits index
    * values 0 to 2999, so at most 3000 IDs are added.
    */
   private static int MAX_NB_RESULTS = 3000;

   /**
    * Idle command code: run() starts each pass with it, so a pass with an empty command queue ends
    * in a 100 ms sleep.
    */
   private static final int SLEEP = 0;

   private Thread myThread = null;
   /**
    * Opened in init() and closed and set to null in finish(); every query method dereferences it,
    * so they need a successful init() first.
    */
   private LorratecSQL mLorratecSQL = null;

   /**
    * Set by the constructor and cleared by finish(); getInstance() returns it, so only the most
    * recently constructed manager is reachable this way.
    */
   private static TMPCManager selfReference = null;

   private Map elementsReadyH = new Hashtable();
   private Map mediasReadyH = new Hashtable();

   /**Contains the existing filters ; key = string made of filter plus tmptool real name
   *elements are of class TMPTMPToolFilter*/
   private Map filtersH = new Hashtable();

   /**
    * Receives the media commands (print, delete, suspend, move, add or remove elements, referring
    * updates) and supplies the QueueManager list used for progress status and queued media
    * indexes.
    */
   private Scheduler scheduler = null;

   /**
    * Checked at the top of every run() pass; finish() sets it so the loop breaks on its next pass.
    */
   private boolean stop = false;

   /**
    * Holds TMPToolErrorMessage objects. Writers synchronize on the vector itself, and refresh
    * results carry it as the current error list.
    */
   private Vector errorMessages = new Vector();

   /**
    * Command queue read by run() from the front; each entry is a couple whose first element is an
    * Integer command code.
    */
   private Vector commands = new Vector();

   public TMPCManager(Scheduler scheduler)
                      throws RemoteException
   {
      // UnicastRemoteObject's constructor exports the object for remote calls, which is why this
      // constructor can throw RemoteException.
      super();

      this.scheduler = scheduler;
      // Published before init() runs, so getInstance() already returns this object even if init()
      // later fails.
      selfReference = this;
   }

   /**
    * Returns false only when the database access cannot be started. In that case the RMI
    * registration and the thread start are both skipped.
    */
   public boolean init()
   {

      try
      {
         // The connection is named after the application's "lorratecName" property and is given
         // this manager as its owner.
         mLorratecSQL = new LorratecSQL(thisLorratecApplication.getProperties("lorratecName"), this);
         mLorratecSQL.init();
      }
      catch (Throwable t)
      {
         System_Out_Display.addSaveError(t,"TMPCManager.init: Enable to start mySQL database access ["+t.toString()+"]");
         return false;
      }

      //RMI initialisations (for calls from TMPToolS)
      registerTMPCManager();

      // The thread starts after the registration attempt. Registration errors are only logged, so
      // init() still returns true when the bind failed.
      myThread = new Thread(this);
      myThread.setName("TMPCManager");
      myThread.start();



      return true;
   }

   /**
    * Replaces the filter map used by computeResultSetsForElementsAndMedias and getFiltersVector.
    * The latter casts it to Hashtable, so the map passed in must be a Hashtable.
    */
   void setFiltersList(Map f)
   {
      this.filtersH = f;
   }

   public void finish()
   {
      // Raised before resources are released so the run loop stops at its next check. run() also
      // tests commands for null, which covers the moment after commands is cleared below.
      stop = true;

      mLorratecSQL.closeDataBaseConnection();
      mLorratecSQL = null;
      selfReference = null;

      elementsReadyH.clear();
      elementsReadyH = null;

      mediasReadyH.clear();
      mediasReadyH = null;

      scheduler = null;

      errorMessages = null;

      commands = null;

      filtersH = null;


   }

   /**Registers the TMPCManager for RMI calls
   */
   void registerTMPCManager()
   {
      String localHost = null;
      entityProfile ep;

      ep = thisLorratecApplication.getApplicationProfile();
      // Without an application profile there is no port to bind to, so the process is sent to
      // ExitDoor with the dedicated exit code.
      if (ep==null) {
          System_Out_Display.addSaveError("TMPCManager.registerTMPCManager: impossible to load the application profile");
          ExitDoor.exit(ExitCode.IMPOSSIBLE_TO_LOAD_APPLICATION_PROFILE.getExitCode(), getClass().getName()
                  , null, "TMPCManager impossible to load the application profile");

      }

      // The registry port comes from the application profile; dump() writes the profile out before
      // binding.
      int localPort = ep.getPort();
      ep.dump();

      try
      {
         // The bind name uses the host's IP address text, not its host name.
         localHost = InetAddress.getLocalHost().getHostAddress();
      }
      catch (Throwable t)
      {
         System_Out_Display.addSaveError(t,"TMPCManager.registerTMPCManager: error in registry start "+t.toString());
      }
      try
      {
         // The URL has the form "//host:port/TMPCManager", e.g. host H and port 1099 give
         // "//H:1099/TMPCManager". Naming.bind fails when that name is already bound, and here the
         // failure is only logged.
         Naming.bind("//"+localHost+":"+localPort+"/TMPCManager",this);
         System_Out_Display.addSaveMsg("TMPCManager.registerTMPCManager: TMPCManager bond to [//"+localHost+":"+localPort+"/TMPCManager]");
      }
      catch (Throwable t)
      {
         System_Out_Display.addSaveError(t,"TMPCManager.registerTMPCManager: error in registry start "+t.toString());
      }
   }

   /**
    * Returns null before any manager is constructed and after finish().
    */
   public static TMPCManager getInstance()
   {
      return selfReference;
   }

   public void run()
   {
      try
      {
         couple c = null;


         // Records the thread that actually runs the loop, which may differ from the one created
         // in init() if run() is called directly.
         myThread = Thread.currentThread();
         while(true)
         {
            // Only SLEEP has a case in the switch, so a dequeued code of any other value falls
            // through and the loop moves straight to the next command without sleeping.
            int thisCommand = SLEEP;

            try
            {
               if (stop) {
                  break;
               }

               // The null test covers calls after finish(), which sets commands to null.
               if (commands!= null && !commands.isEmpty())
               {
                  // The head command is read and then removed, so commands are handled in the
                  // order they were queued.
                  c = (couple) commands.elementAt(0);
                  thisCommand = ((Integer)c.getFirst()).intValue();

                  commands.removeElementAt(0);
               }


               switch (thisCommand)
               {
                  case SLEEP:
                     try
                     {
                        Thread.sleep(100);
                     }
                     catch (Exception e) {} ;
                     continue;
               }
            }
            catch (ThreadDeath te)
            {
               // Stopping the thread through ThreadDeath ends the loop quietly; any other
               // Exception is logged at 239 and the loop goes on.
               return;
            }
            catch (Exception e)
            {
               System_Out_Display.addSaveError(e,"TMPCManager.run: "+e.toString());
            }
         }
      }
      catch (Throwable e)
      {
         // Reached only by a Throwable that escapes the inner handler; the thread then ends.
         e.printStackTrace(System.out);
      }
   }



/**getQueueDescription
 * Gets the vector of description of the queues of this media capture manager
 * Called immediately after the connection and re-called manually.
 * @return
 * @throws java.rmi.RemoteException
 */
   public Vector<String> getQueueDescription()
           throws RemoteException
   {
      // Asks Correspondancies for indexes 0, 1, 2, … and stops at the first null. For example, if
      // indexes 0 and 1 give text and index 2 gives null, two descriptions are returned and later
      // indexes are never read.
      Vector<String> queueDescription = new Vector<String>();
      String description = null;
      boolean done = false;
      int i = 0;


      while(!done)
      {
         description = Correspondancies.getExportMediaFromI(i);
         if (description != null){queueDescription.addElement(description);}
         else {done = true;}

         i ++;
      }

      return queueDescription;
   }

   /**getQueueState
    * Gets the vector of descriptions of the state of the queues of this media capture manager
    * Called immediately after the connection and re-called manually.
    * @return
    * @throws java.rmi.RemoteException
    */
   public Vector<String> getQueueState()
           throws RemoteException
   {
      // Same scan as getQueueDescription: state texts are collected from index 0 upward until the
      // first null.
      Vector<String> queueState = new Vector<String>();
      String description = null;
      boolean done = false;
      int i = 0;


      while(!done)
      {
         description = Correspondancies.getQueueStateFromI(i);
         if (description != null){queueState.addElement(description);}
         else {done = true;}

         i ++;
      }

      return queueState;
   }


/**getFiltersVector
 * Returns the vector of available filters in this media capture manager
 * @return
 * @throws java.rmi.RemoteException
 */
   public Vector getFiltersVector()
           throws RemoteException
   {
      // Copies the filter objects (TMPTMPToolFilter values) in Hashtable enumeration order, which
      // does not follow insertion order.
      Vector filtersV = new Vector();
      Enumeration enumeration = ((Hashtable)this.filtersH).elements();

      while(enumeration.hasMoreElements())
      {
         filtersV.addElement(enumeration.nextElement());
      }

      return filtersV;
   }

/**getLayoutLightsVector
 * Returns the layout lights given by the first 'notifier' extension that answers
 * @return
 * @throws java.rmi.RemoteException
 */
   public Vector getLayoutLightsVector()
           throws RemoteException
   {
       // Each 'notifier' extension is asked in list order with the command GET_LAYOUTLIGHTS. The
       // first non-null answer is cast to Vector and returned, and if no extension answers the
       // method logs and returns null.
       List<Extension> exts = ExtensionManager.getExtension("notifier");
       if (!exts.isEmpty()) {
           for (Extension ext : exts) {
               Object result = ext.execute(new couple<>(null, new String[]{"GET_LAYOUTLIGHTS"}));
               if (result != null) {
                   return ((Vector) result);
               }
           }
       }

       System_Out_Display.addSaveError("No extention 'notifier' found!");
       return null;
   }

/**getReferringPhysiciansVector
 * Returns the vector of existing referring physicians in the database
 * @return
 * @throws java.rmi.RemoteException
 */
   public Vector getReferringPhysiciansVector()
           throws RemoteException
   {
      // Builds one Doctor per ReferringPhysician row from refI, name and refID, plus the export
      // flag and the language. If the query fails partway, the doctors read so far are still
      // returned.
      ResultSet rs = null;
      Vector referrings = new Vector();
      Doctor referring = null;


      try
      {
         rs = mLorratecSQL.executeQuery("SELECT * FROM ReferringPhysician;");
         while (rs.next())
         {
            referring = new Doctor(rs.getInt("refI"),rs.getString("name"),rs.getString("refID"),null);
            referring.setReceivesMedia(rs.getBoolean("export"));
            referring.setLanguage(rs.getString("language"));
            referrings.addElement(referring);
         }
      }
      catch (Throwable t)
      {
         System_Out_Display.addSaveError(t, "TMPCManager.getReferringPhysiciansVector: impossible to get the referring physician table");
      }

      rs = null;
      return referrings;
   }

/**getAdditionalReferringInformation
 * Returns the additional referring information.
 * @return
 * @throws java.rmi.RemoteException
 */
   public Hashtable getAdditionalReferringInformation()
           throws RemoteException
   {
      // Groups ReferringMedia rows by refI into vectors of couple(contentLayoutID, media). For
      // example, rows with refI 3, 3, 5 give {3: [c1, c2], 5: [c3]}.
      Hashtable layouts = new Hashtable();

      int refI = 0;
      Vector layout = null;
      ResultSet rs = null;

      try
      {
         rs = mLorratecSQL.executeQuery("SELECT * from ReferringMedia order by refI");

         while (rs.next())
         {
            refI = rs.getInt("refI");

            // The ORDER BY refI matters here: 'layout' is reassigned only when a new refI appears,
            // so the rows of one refI must be contiguous to land in that refI's vector.
            if (!layouts.containsKey(refI))
            {
               layout = new Vector();
               layouts.put(refI,layout);
            }

            layout.addElement(new couple(rs.getString("contentLayoutID"),rs.getString("media")));
         }
      }
      catch (Throwable t)
      {
         System_Out_Display.addSaveError(t, "TMPCManager.getAdditionalReferringInformation: impossible to get the referring media table");
      }

      rs = null;
      layout = null;
      return layouts;
   }

/**getUnknownReferrings
 * Returns the vector of unknown referrings encountered when importing medias
 * @return
 * @throws java.rmi.RemoteException
 */
   public Vector getUnknownReferrings()
           throws RemoteException
   {
      Vector result = new Vector();
      ResultSet rs = null;


      try
      {
         // Only unchecked entries (checked=0) are returned, sorted by name; each one carries its
         // alias index.
         rs = mLorratecSQL.executeQuery("SELECT * from UnknownReferring WHERE checked=0 order by name;");
         while (rs.next())
         {
            result.addElement(new UnknownReferring(rs.getString("name"),
                                             rs.getBoolean("checked"),
                                             rs.getInt("alias")));
         }
      }
      catch (Throwable t)
      {
         System_Out_Display.addSaveError(t, "TMPCManager.getUnknownReferrings: impossible to get the UnknownReferring table");
      }

      return result;
   }

/**getPublishingLanguages
 * Returns the vector of publishing/creation languages
 * @return
 * @throws java.rmi.RemoteException
 */
   public Vector getPublishingLanguages()
           throws RemoteException
   {
      return (Vector) Correspondancies.getPublishingLanguages();
   }

/**refreshQueues
 * New method that simply ask for the media IDs and elements IDs in main queues
 * @return
 * @throws java.rmi.RemoteException
 */
   public TMPCRefreshMessage refreshQueues(String TMPCid,int maxNumberOfMedia, Vector queueStates)
           throws RemoteException
   {
      // Chooses the latest media by index. For example, a highest mediaI of 1050 and
      // maxNumberOfMedia 50 give a threshold of 1000. If the highest is 30, max(0, 30-50) gives 0,
      // so every media is included.
      Vector elementIDs = new Vector();
      Vector additionnalElIds = new Vector();
      Vector retrievedMedias = new Vector();

      ResultSet rs = null;
      String sql = null;
      int maxMediaI = 0;

      try
      {
         sql = "SELECT max(mediaI) FROM elementMedia;";
         rs = mLorratecSQL.executeQuery(sql);
         // When ElementMedia is empty, max(mediaI) is SQL NULL; getInt then yields 0 and the
         // threshold becomes 0.
         if (rs.next())
         {
            maxMediaI = rs.getInt(1);
         }

         maxMediaI = Math.max(0,maxMediaI-maxNumberOfMedia);
         // Media still waiting in a queue but older than the threshold are added to the query so
         // they are not lost from the view.
         Vector additionnalMediaIV = getQueuedMediaILowerThan(maxMediaI);

         // For example, with threshold 1000 and older queued media 12 and 40 this builds "SELECT
         // elId FROM ElementMedia WHERE mediaI>=1000 OR mediaI IN (12,40);".
         sql = "SELECT elId FROM ElementMedia WHERE mediaI>="+maxMediaI;
         if (!additionnalMediaIV.isEmpty())
         {
            sql += " OR mediaI IN (";
            for (int i=0;i<additionnalMediaIV.size();i++)
            {
               if (i>0) {sql = sql + ",";}
               sql = sql + additionnalMediaIV.elementAt(i).toString();
            }
            sql += ");";
         } else {sql+=";";}
         rs = mLorratecSQL.executeQuery(sql);

         while (rs.next())
         {
            elementIDs.addElement(rs.getString(1));
         }
      }
      catch (Throwable t)
      {
         System_Out_Display.addSaveError(t, "TMPCManager.refreshQueues: during query for elId(sql = [" + sql + "]: "+t.toString());
      }

      // No request is passed, so no single-media criterion narrows the batches; the queue states
      // still filter them.
      computeResultSetsForElementsAndMedias(TMPCid, null, queueStates, elementIDs, additionnalElIds, retrievedMedias);

      rs = null;

      // Only this entry point adds per-media progress; refresh() leaves it unset.
      Map progressStatus = getProgressStatus();
      TMPCRefreshMessage result = new TMPCRefreshMessage();
      result.setElementIDs(elementIDs);
      result.setAdditionnalElIds(additionnalElIds);
      result.setMedias(retrievedMedias);
      result.setErrorMessages(errorMessages);
      result.setProgressStatus(progressStatus);

      return result;
   }

   private Map getProgressStatus()
   {
      // Merges the GET_PROGRESS_STATUS table of every queue into one map keyed by Integer mediaI.
      // When two queues report the same mediaI, the later queue's value wins.
      List<QueueManager> queuesExt = scheduler.getAllQueues();
      String[] cmd = {"GET_PROGRESS_STATUS"};
      Map progressStatus = new Hashtable();
      Map ps = null;
      Integer mediaId = null;

      for (QueueManager aQueuesExt : queuesExt) {
         ps = ((Hashtable) aQueuesExt.execute(new couple<>(null, cmd)));
         for (Object key : ps.keySet()) {
            mediaId = (Integer) key;
            progressStatus.put(mediaId, ps.get(mediaId));
         }
      }

      return progressStatus;
  }

   private Vector getQueuedMediaILowerThan(int limit)
   {
      // Collects the GET_QUEUE_MEDIA_I answers of all queues through
      // VectorUtilities.addUniqueElements. For example, answers [5, 1200] and [5, 7] with limit
      // 1000 become [5, 7] after the filter below.
      List<QueueManager> queuesExt = scheduler.getAllQueues();
      String[] cmd = {"GET_QUEUE_MEDIA_I"};
      Vector mediaIs = new Vector();

      for (QueueManager aQueuesExt : queuesExt) {
          VectorUtilities.addUniqueElements(mediaIs, (Vector) aQueuesExt.execute(new couple<Object, String[]>(null, cmd)));
      }

//Keeps only the queued media with mediaI < limit; the caller adds them to its query
//with WHERE mediaI>=maxMediaI OR mediaI IN (....)
      final int lowerlimit = limit;
      VectorUtilities.removeIf(mediaIs, new Condition() {
         public boolean test(Object object)
                 {return ((Integer)object).intValue()>=lowerlimit;}});

      return mediaIs;
   }



/**refresh
 * Computes the element IDs in queues matching the given request and returns
 * them together with the corresponding medias.
 * @param TMPCid identifier of the caller, used in logs
 * @param request the filtering request
 * @param queueStates the wanted queue states
 * @return
 * @throws java.rmi.RemoteException
 */
   public TMPCRefreshMessage refresh(String TMPCid,TmRequest request,Vector queueStates)
           throws RemoteException
   {
      // The request is turned into one or two SQL queries. Element IDs from those queries feed the
      // shared media computation, together with the request, so a type-14 criterion can narrow the
      // result to one media.
      Vector elementIDs = new Vector();
      Vector additionnalElIds = new Vector();
      Vector retrievedMedias = new Vector();  //vector of Media
      ResultSet rs = null;

      try //retrieve all elements IDs in queues that are in filtered request
      {
          Vector<SqlQuery> sqls = LorratecSqlHelper.convertTmRequestToSql(mLorratecSQL, request, UserIdentification.getAdminUserIdentification(), true, null, -1, -1);

         String sql = null;
         // With two queries, the first lists patientI values. They replace the "$$$patientI$$$"
         // marker in the second, e.g. "4,9," trimmed to "4,9".
         if (sqls.size()==2)
         {
            rs = mLorratecSQL.executeQuery(sqls.elementAt(0).getSqlQueryString(), "TMPCManager-elId-patientI", null);
            StringBuffer patientIs = new StringBuffer();
            while (rs.next()){patientIs.append(rs.getInt("patientI")).append(",");}

            sql = sqls.elementAt(1).getSqlQueryString();
            // No matching patient leaves sql null, so no element ID is read and the reply carries
            // empty element and media vectors.
            if (patientIs.length()==0) {sql = null;}
            else {sql = StringUtilities.replace(sql,"$$$patientI$$$",patientIs.toString().substring(0,patientIs.length()-1));}
         }
         else {sql = sqls.elementAt(0).getSqlQueryString();}

if (sql!=null)
{
int index=0;
         rs = mLorratecSQL.executeQuery(sql, "TMPCManager-elId", null);
         // rs.next() is evaluated before the counter, so reading stops after MAX_NB_RESULTS IDs.
         while (rs.next() && (index++)<MAX_NB_RESULTS)
         {
            elementIDs.addElement(rs.getString(1));
         }
}
      }
      catch (Throwable t)
      {
         System_Out_Display.addSaveError(t, "TMPCManager.refresh: during query for elId: "+t.toString());
      }

      computeResultSetsForElementsAndMedias(TMPCid, request, queueStates, elementIDs, additionnalElIds, retrievedMedias);

      rs = null;

      TMPCRefreshMessage result = new TMPCRefreshMessage();
      result.setElementIDs(elementIDs);
      result.setAdditionnalElIds(additionnalElIds);
      result.setMedias(retrievedMedias);
      // Unlike refreshQueues, no progress status is set on this reply.
      result.setErrorMessages(errorMessages);

      return result;
   }

   private void computeResultSetsForElementsAndMedias(String TMPCid,TmRequest request,Vector queueStates, Vector elementIDs,Vector additionnalElIds, Vector retrievedMedias)
   {
      ResultSet rs = null;

      // -1 means no specific media is wanted; any other value adds "AND ElementMedia.mediaI=" to
      // every batch query.
      int specificMediaI = -1;
      if (request!=null)
      {
         List<TmRequestCriteria> criteria = request.getCriterias();
         //The first criteria of type 14 gives the specific media
         for (TmRequestCriteria crit : criteria) {
             if (crit.getType() == 14) {
                 try {
                     // The second value of the first type-14 criterion is the mediaI. A value that
                     // does not parse is logged and leaves -1, and later type-14 criteria are
                     // never examined because of the break.
                     specificMediaI = Integer.parseInt(crit.getCriteria2());
                 } catch (Throwable t) {
                     LOGGER.error("invalid media id", t);
                 }
                 break;
             }
         }
      }

//SPLITS THE COMPUTATION IN SEVERAL SQL REQUESTS TO AVOID TOO BIG REQUEST.

      //In case no TMPMessage are queued, send back an empty vector
      if (elementIDs==null || elementIDs.isEmpty()){return;}

      // Each state is parsed as an int so only numbers enter the SQL, e.g. ["1", " 3"] gives
      // "1,3". A single bad state aborts the whole computation and leaves the output vectors
      // empty.
      StringBuilder stateList = new StringBuilder();
      if (queueStates != null && !queueStates.isEmpty())
      {
         try
         {
            for (int s=0;s<queueStates.size();s++)
            {
               if (s>0) {stateList.append(",");}
               stateList.append(Integer.parseInt(String.valueOf(queueStates.elementAt(s)).trim()));
            }
         }
         catch (NumberFormatException e)
         {
            LOGGER.error("invalid queue state", e);
            return;
         }
      }

      Media media = null;
      // A media found again by a later batch is skipped: its rows were all read the first time.
      Vector readMediaIs = new Vector();
      // lastMediaI marks the media currently being filled; -1 forces the first row of a batch to
      // open a new Media.
      int lastMediaI = -1;
      int mediaI = -2;
      MediaItem mediaItem = null;


      StringBuffer sql = null;
      // One batch per 700 IDs, plus one. For example, 1401 IDs give 3 batches of 700, 700 and 1,
      // while 1400 IDs also give 3, and the third finds no ID and breaks at the i==0 test.
      int nbIter = elementIDs.size()/MAX_NB_ELEMENTS_IN_ONE_SQL + 1;
      LOGGER.info("("+TMPCid+"): "+elementIDs.size()+" elements ==> "+nbIter+" iterations");

      for (int iter=0;iter<nbIter;iter++)
      {
         //Retrieves the list of mediaIs corresponding to the wanted elementIDs.
         sql = new StringBuffer("SELECT distinct ElementMedia.mediaI FROM ElementMedia WHERE elID IN (");
         int i = 0;
         // Batch iter covers indexes iter*700 to iter*700+699, each ID quoted as an SQL string.
         for (i=0;i<MAX_NB_ELEMENTS_IN_ONE_SQL && (iter*MAX_NB_ELEMENTS_IN_ONE_SQL+i)<elementIDs.size();i++)
         {
            if (i>0) {sql.append(",");}
            sql.append("'"+elementIDs.elementAt(iter*MAX_NB_ELEMENTS_IN_ONE_SQL + i)+"'");
         }
         if (i==0){break;} //All element handled
         sql.append(")");

         if (queueStates != null && !queueStates.isEmpty())
         {
            sql.append(" AND state IN(");

            sql.append(stateList);

            sql.append(")");
         }

         if (specificMediaI!=-1)
         {
            sql.append(" AND ElementMedia.mediaI=").append(String.valueOf(specificMediaI));
         }

         LOGGER.debug("(" + TMPCid + "): iter = " + iter + ", max_nb_elements = " + MAX_NB_ELEMENTS_IN_ONE_SQL + ", sql.size = " + sql.length());

         // If the query fails, mediaIs stays empty and the batch adds nothing.
         Vector mediaIs = new Vector();
         try
         {
            rs = mLorratecSQL.executeQuery(sql.toString());

            while (rs.next())
            {
               mediaIs.addElement(rs.getInt("mediaI"));
            }
            LOGGER.debug("(" + TMPCid + "): iter = " + iter + ", " + mediaIs.size() + " media found");
         }
         catch (Throwable t)
         {
           LOGGER.error("During query",t);
         }
         // Media already read by an earlier batch are dropped, so each Media object is built once
         // even when its elements are spread over several batches.
         mediaIs.removeAll(readMediaIs);
         readMediaIs.addAll(mediaIs);

         if (!mediaIs.isEmpty())
         {
            // Returns one row per element of each media; the ORDER BY keeps a media's rows
            // contiguous, which the lastMediaI grouping needs. The LEFT JOIN keeps media without a
            // referring physician, and the MMel join keeps only elements present in MMel.
            sql = new StringBuffer("SELECT ElementMedia.*, ReferringPhysician.*, MediaInfo.* FROM  MediaInfo, MMel, ElementMedia LEFT JOIN ReferringPhysician ON ReferringPhysician.refI=ElementMedia.refI WHERE MMel.elId=ElementMedia.elId AND ElementMedia.mediaI=MediaInfo.mediaI AND MediaInfo.mediaI IN (");
            for (i=0;i<mediaIs.size();i++)
            {
               if (i>0) {sql.append(",");}
               sql.append(((Integer)mediaIs.elementAt(i)).intValue());
            }
            sql.append(") ORDER BY MediaInfo.mediaI");

            try
            {
               rs = mLorratecSQL.executeQuery(sql.toString());
               while (rs.next())
               {
                  mediaI = rs.getInt("ElementMedia.mediaI");

                  // A change of mediaI closes the previous Media by adding it to the results
                  // before a new one is opened from the MediaInfo columns.
                  if (mediaI != lastMediaI)                //First element in the media queued
                  {
                     if (media!=null) {retrievedMedias.addElement(media);}  //add last media in Vector

                     media = new Media();
                     media.setName(rs.getString("MediaInfo.name"));
                     media.setLanguage(rs.getString("MediaInfo.language"));

                     //ANONYMISATION AND AUDIT INFORMATION
                     AnonymousInfo anonym = new AnonymousInfo(
                             rs.getString("MediaInfo.anonymousPatientName"),
                             rs.getString("MediaInfo.anonymousPatientId"),
                             rs.getString("MediaInfo.anonymousAccessionNumber"),
                             rs.getInt("MediaInfo.removeNonAnonymousInfo")>0);

                     // Anonymisation details are attached only when at least one anonymous field
                     // is set or removal of non-anonymous information is requested.
                     if ( anonym.getPatientName()!=null ||
                          anonym.getPrimaryIdentifier().getValue()!=null ||
                          anonym.getAccessionNumber()!=null ||
                          anonym.mustRemoveAllNonAnonymousInfo())
                     {
                        media.setAnonymisationInfo(anonym);
                     }

                     MediaAuditInfo auditInfo = new MediaAuditInfo();
                     auditInfo.setUser(rs.getString("MediaInfo.userName"));
                     auditInfo.setUserIp(rs.getString("MediaInfo.userIp"));
                     auditInfo.setUserEntity(rs.getString("MediaInfo.sourceEntity"));
                     auditInfo.setOsUser(rs.getString("MediaInfo.osUser"));
                     media.setAuditInfo(auditInfo);
                     //END

                     lastMediaI = mediaI;
                  }

                  mediaItem = new MediaItem();

                  mediaItem.setElementID(rs.getString("elID"));
                  // Every element of a retrieved media is reported here, including elements that
                  // were not in elementIDs; duplicates are removed once all batches are done.
                  additionnalElIds.addElement(rs.getString("elID"));

                  // The filter is looked up by the row's filter name in filtersH; an unknown name
                  // is logged at 803 and the item is not added to the media, though its ID stays
                  // in additionnalElIds.
                  mediaItem.setFilter((TMPFilter)this.filtersH.get(rs.getString("filter")));
                  mediaItem.setState(rs.getInt("state"));
                  mediaItem.setArrivalTime(util_2.getCalendarFromString(LorratecSqlHelper.getDatetimeString(rs, "arrivalTime"),0));
                  mediaItem.setCompletionTime(util_2.getCalendarFromString(LorratecSqlHelper.getDatetimeString(rs, "completionTime"), 0));

                  // These media-level fields are rewritten on every row of the media, so the
                  // values of its last row are kept.
                  media.setLayoutName(rs.getString("contentLayoutID"));
                  media.setMediaI(mediaI);
                  if (rs.getInt("refI")==0) {media.setReferringPhysician(null);}
                  else {media.setReferringPhysician(new Doctor(rs.getInt("refI"),rs.getString("ReferringPhysician.name"),rs.getString("refID"),null));}
                  media.setQueue(rs.getInt("queue"));

                  if (mediaItem.getFilter()==null)
                  {
                     System_Out_Display.addSaveError("TMPCManager.computeResultSetsForMedias: mediaI = "+mediaI+", element = ["+mediaItem.getElementID()+"] : no correct filter name \""+rs.getString("filter")+"\"");
                  }
                  else {media.addMediaItem(mediaItem);}
                  mediaItem = null;
               }

               // Flushes the media still open after the last row and resets it, so the next
               // batch starts its own media.
               if (media!=null) {retrievedMedias.addElement(media);}  //add last media in Vector
               // Clearing the open media here stops the next batch's first row from adding it a
               // second time.
               media = null;
               lastMediaI = -1;
            }
            catch (Throwable t)
            {
               LOGGER.error("During query",t);
            }
         }

      }

      //remove double IDs in additionnalElIds
      VectorUtilities.removeDoubleEntries(additionnalElIds, new VectorUtilities.StringComparator());
   }



/**getElements
 * Get the elements whose IDs are given
 * @return
 * @throws java.rmi.RemoteException
 */
   public Vector getElements(String TMPCid, Vector elementIDs)
           throws RemoteException
   {
      Vector result = new Vector();

      // An empty request returns an empty vector without querying the database.
      if (elementIDs.isEmpty()){return result;}

      List documentIds = DocMM.getDocIdFromElId(elementIDs);

      try
      {
         // Element IDs are mapped to document IDs, and every element of each returned document
         // header is added. The logged answer count can therefore differ from the number
         // requested.
         Vector docHeaders = mLorratecSQL.getDocHeaders(documentIds, UserIdentification.getAdminUserIdentification(), false, false);
         for (int i=0;docHeaders!=null && i<docHeaders.size();i++)
         {
            DocMM doc = (DocMM)docHeaders.elementAt(i);
            result.addAll(doc.getElementsVector());
         }
      } catch (LorratecDBException | NoDBconnectionException e) {
          System_Out_Display.addSaveError(e);
      }
      System_Out_Display.addSaveMsg("TMPCManager.getElements: "+elementIDs.size()+" elements requested, "+result.size()+" answers from DB");

      return result;
   }



//***************************************
//**               METHODS             **
//***************************************

   public void printMedia(int mediaI,int nbCopies)
           throws RemoteException
   {
      System_Out_Display.addSaveMsg("TMPCManager.printMedia("+mediaI+"  x "+nbCopies+" copies)");
      // Only forwarded to the scheduler; nothing is printed in this method.
      scheduler.setCommandToPrintMedia(mediaI, nbCopies);
   }


   public Vector<Integer> newMedia(MediaInCreationInfo mediaInCreation)
           throws RemoteException
   {
      Vector mediaIs = new Vector();

      // One medium is created per requested media, each filled from its slot m of the creation
      // info.
      int nbMedia = mediaInCreation.getNbMedia();

      Integer mediaI;
      MediumInCreationInfo mediumInCreation;
      for(int m=0;m<nbMedia;m++)
      {
         mediumInCreation = new MediumInCreationInfo();
         mediumInCreation.fillFromMediaInCreationInfo(mediaInCreation,m);

         // With several media the names are numbered, e.g. "Study" with 3 media gives "Study
         // (1/3)", "Study (2/3)" and "Study (3/3)".
         if (nbMedia>1) {mediumInCreation.setMediaName(mediaInCreation.getMediaName()+" ("+(m+1)+"/"+nbMedia+")");}

          mediaI = null;
          List<Extension> ext = ExtensionManager.getExtension("notifier");

          if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("21940 - ext size = " + (ext!=null? ext.size():null));
          }

          // Each notifier extension is asked in order with NEW_MEDIA until one returns an Integer
          // index; only that index is kept for this medium.
          for (Extension anExt : ext) {
              Integer mediaItemp = (Integer) anExt.execute(new couple<>(mediumInCreation, new String[]{"NEW_MEDIA"}));
              if (mediaItemp != null) {
                  mediaI = mediaItemp;

                  if (LOGGER.isDebugEnabled()) {
                      LOGGER.debug("21940 - mediaI in loop = " + mediaI);
                  }

                  mediaIs.addElement(mediaI);
                  break;
              }
          }

          if (mediaI != null && mediaInCreation.getNbCopies() > 0) {
              if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug("21940 - mediaI = " +mediaI);
                  LOGGER.debug("21940 - mediaInCreation = " + mediaInCreation);
                  LOGGER.debug("21940 - mediaInCreation.getNbCopies() = " + (mediaInCreation!=null?mediaInCreation.getNbCopies():null));
              }
              // Copies are printed only when an extension answered with an id.
              printMedia(mediaI, mediaInCreation.getNbCopies());
          }
      }

      // Returns null rather than an empty vector when no extension created any medium.
      if (mediaIs.isEmpty()) {return null;}
      return mediaIs;
   }

   public void removeElementsFromMedia(int mediaI,Vector elementIDs)
           throws RemoteException
   {
      System_Out_Display.addSaveMsg("TMPCManager.removeElementsFromMedia("+mediaI+", "+elementIDs+")");
      // Unlike the other media commands, element removal is passed to the scheduler through its
      // direct removeElementsFromMedia method.
      scheduler.removeElementsFromMedia(mediaI, elementIDs);
   }

   public void addElementsIntoMedia(int mediaI,Vector elementIDs)
           throws RemoteException
   {
      System_Out_Display.addSaveMsg("TMPCManager.addElementsIntoMedia("+mediaI+", "+elementIDs+")");
      scheduler.setCommandAddElementsIntoMedia(mediaI, elementIDs);
   }

   public void setReferringPhysicianForMedia(int mediaI,int referringI)
           throws RemoteException
   {

   }

   public void setNumberOfCopiesForMedia(int mediaI,int nbCopies)
           throws RemoteException
   {

   }

   public void deletePatient(int patientI)
           throws RemoteException
   {

   }

   public void deleteMedia(int mediaI)
           throws RemoteException
   {
      System_Out_Display.addSaveMsg("TMPCManager.deleteMedia("+mediaI+")");
      // Deletion is passed to the scheduler as a command; this method does not touch the database.
      scheduler.setCommandDeleteMedia(mediaI);
   }

   public void suspendMedia(int mediaI)
           throws RemoteException
   {
      System_Out_Display.addSaveMsg("TMPCManager.suspendMedia("+mediaI+")");
      scheduler.setCommandToSuspendMedia(mediaI);
   }

   public void mergePatients(int patient1I,int patient2I,Patient newPatientInfo)
           throws RemoteException
   {

   }

   public void moveToTopOfQueue(int mediaI,int queue)
           throws RemoteException
   {
     scheduler.setCommandToMoveToTopOfQueue(mediaI, queue);
   }

   /**
    * Replaces a tool's messages: the old ones are removed and the new ones added under the same
    * lock, so a reader synchronizing on the vector never sees a half-replaced list. The nested
    * lock in removeTMPToolErrorMessages works because Java monitors are reentrant.
    */
   public void setTMPToolErrorMessages(String TMPToolName, Vector messages, boolean errorLog)
   {
      synchronized(this.errorMessages) //Must resynchronize
      {
         removeTMPToolErrorMessages(TMPToolName);
         for (int i=0;i<messages.size();i++) {this.errorMessages.addElement(messages.elementAt(i));}
      }

      // Logging is optional and controlled by the caller through errorLog.
      if (errorLog) {System_Out_Display.addSaveError("TMPCManager.addTMPToolErrorMessage: message ["+messages+"] added in the Vector");}
   }


/**removeTMPToolErrorMessages
 * Syncrhronized method that removes from the vector all messages from
 * a given tmp tool.
 * @param TMPToolLorratecName the Lorratec name of the TMPTool, cannot be null
 */
   public void removeTMPToolErrorMessages(String TMPToolLorratecName)
   {
      synchronized(this.errorMessages) //Must resynchronize
      {
        final String tempTMPToolLorratecName = TMPToolLorratecName;
        // Every entry is cast to TMPToolErrorMessage, so the vector must hold only that type.
        // Names match case-insensitively, e.g. "ToolA" also removes messages of "toola".
        VectorUtilities.removeIf(this.errorMessages, new Condition() {
           public boolean test(Object object) {
              return StringUtils.equalsIgnoreCase(((TMPToolErrorMessage)object).getTMPToolLorratecName(), tempTMPToolLorratecName);}}
        );
      }
   }

   public void updateUnknownReferring(UnknownReferring referring)
           throws RemoteException
   {
      // Forwarded to the scheduler.
      scheduler.updateUnknownReferring(referring);
   }

   public Object updateReferring(Doctor referring,Vector refLayouts)
   {
       // Returns whatever the scheduler's update yields, passed through unchanged.
       return scheduler.updateReferring(referring,refLayouts);
   }

   public String[][] getProperties() throws RemoteException
   {
        // Returns two fixed key/value rows: the study and image anonymisation conditions read from
        // the application properties.
        String[][] result = new String[2][2];

        result[0][0] = "anonymizeStudyCondition";
        result[0][1] = thisLorratecApplication.getProperties("anonymizeStudyCondition");

        result[1][0] = "anonymizeImageCondition";
        result[1][1] = thisLorratecApplication.getProperties("anonymizeImageCondition");

        return result;
   }
}
