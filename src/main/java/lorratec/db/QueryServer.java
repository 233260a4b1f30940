/*
 * Runs one document query through the DMManager and reports the outcome to listeners. run queues a
 * mailbox summary command, plus a remote search command when remote servers are wanted, then
 * blocks on a monitor until an end condition holds or the timeout passes. The MailboxDisplayer
 * callbacks (setMailboxSummary, setNewHeaders, mailboxSummaryError) move two states forward, one
 * for the main server and one for the remote servers, and count remote answers. A null server info
 * marks the main server and a non-null one a remote server. The setState helpers wake the waiting
 * thread once the states and counts allow the wait to end.
 */
package lorratec.db;

import static lorratec.enums.QueryServerStatus.*;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.HeaderDownloadCommand;
import lorratec.entity.tmr.commands.MailboxSummaryCommand;
import lorratec.entity.tmr.commands.RemoteServerSearchCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.enums.QueryServerStatus;
import lorratec.momo.momo;
import lorratec.om.MailboxDisplayer;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.couple;

/**
 * This class implements the query made through the DMManager to the server.
 * 
 * The caller gets the result of the query through an IQueryServerListener,
 * which is passed in the constructor
 */
public class QueryServer implements MailboxDisplayer, Runnable
{
    private static final Logger LOGGER=LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger PERF_LOGGER=LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
    private TmRequest          request                = null;
    /**
     * Set by run and read by setMailboxSummary to queue header downloads, so callbacks rely on run
     * having set it first.
     */
    private DMManager          dmm                    = null;
    /**
     * Progress of the main server; STATUS_QUERY_ERROR or STATUS_QUERY_SUCCEEDED end the wait.
     */
    private QueryServerStatus  stateMain              = QueryServerStatus.STATUS_NOT_RUNNING;
    /**
     * Stays STATUS_NOT_RUNNING when no remote search was queued, which every exit check treats as
     * nothing to wait for.
     */
    private QueryServerStatus  stateRemote            = QueryServerStatus.STATUS_NOT_RUNNING;
    /**
     * Stays null until the first header batch arrives, then holds the merged documents of all
     * batches and servers; handed to listeners as is.
     */
    private List<DocMM>        result                 = null;
    private List<IQueryServerListener>          listeners              = new Vector<IQueryServerListener>();
    /**
     * Zero or negative means wait with no time limit.
     */
    private long               timeout                = -1;
    /**
     * Monitor that run waits on and that every state change which can end the query notifies.
     */
    private Object             synchro                = null;
    private int                nbRemoteSearchServers  = 0;
    /**
     * Counts each remote server that finished, whether by its last header batch, an empty summary
     * or an error.
     */
    private int                nbRemoteSearchAnswers  = 0;
    /**
     * Used as a set of doc ids announced by remote servers whose headers have not arrived yet;
     * shared by all remote servers.
     */
    private Map <String,String>expectedDocIds         = new HashMap<String,String>();
    private boolean            mustQueryAlsoRemoteServers= false;
    /**
     * Set by any remote summary error, so a main success still carries the partial-answer message.
     */
    private boolean            remoteError=false;
   
    /**
     * The constructor is the only way to register a listener.
     */
    public QueryServer(TmRequest request,IQueryServerListener listener,boolean queryRemoteServers)
    {
        this.request=request;
        listeners.add(listener);
        this.mustQueryAlsoRemoteServers=queryRemoteServers;
        synchro=new Object();
    }
    
    /**
     * Must be called before query or run, since the wait reads the value once it starts.
     */
    public void setTimeOut(long millisec)
    {
        timeout=millisec;
    }
    
    /**
     * Runs on the caller's thread, so it returns only after the listeners have been told the
     * outcome.
     */
    public void query()
    {
        run();
    }
    
    
    public void run()
    {
        try
        {
            if (PERF_LOGGER.isInfoEnabled())
                PERF_LOGGER.info("QueryServer: starting "+(mustQueryAlsoRemoteServers?" TMS + remote":" just TMS")+" for request "+request);
            dmm                    = ((BorneGUI)ViewerManager.getReferenceBrowser()).getDMManager();
            if (!dmm.isCurrentlyConnected())
            {
                // Without a connection the query counts as succeeded with a null result and no
                // commands are sent; listeners are told at once.
                setStateMain(STATUS_QUERY_SUCCEEDED);
                notifySuccess(null);
                return;                
            }
            // Read before any command is queued so that callbacks compare their answer count
            // against the right total.
            nbRemoteSearchServers  = dmm.getNbRemoteSearchServers();
            setStateMain(STATUS_QUERYING_DOCIDS);
            MailboxSummaryCommand cmd=new MailboxSummaryCommand(request, true, true, this);
            // A false return means an equivalent command is already queued; listeners then get
            // success with the current result, which is null on a first run.
            boolean commandInserted=dmm.setCommand(cmd,CommandPriority.PRIORITY_NORMAL);
            if (!commandInserted)
            {
                if (PERF_LOGGER.isInfoEnabled())
                    PERF_LOGGER.warn("QueryServer: MailboxSummary command not queued (equivalent already in the queue) for request "+request);
                setStateMain(STATUS_QUERY_SUCCEEDED);
                notifySuccess("MailboxSummary command not queued (equivalent already in the queue)");
                return;
            }
            // Without remote servers stateRemote stays STATUS_NOT_RUNNING, so the wait depends on
            // the main server alone.
            if (mustQueryAlsoRemoteServers&&nbRemoteSearchServers>0)
            {
                nbRemoteSearchAnswers=0;
                dmm.setCommand(new RemoteServerSearchCommand(request,this),CommandPriority.PRIORITY_NORMAL);
                setStateRemote(STATUS_QUERYING_DOCIDS);
            }
        }
        catch (Throwable t)
        {
            LOGGER.error("Impossible to query the server",t);
            setStateMain(STATUS_QUERY_ERROR);
        }
// break loop leaves the whole try block and skips the timeout check.
loop:   try
        {
            long startTime=System.currentTimeMillis();
            if(PERF_LOGGER.isInfoEnabled())PERF_LOGGER.info("QueryServer: before waiting for the result (timeout = "+timeout+", startTime="+startTime+")");
            do
            {
                // The exit check and the wait share the lock that notifiers take, so a notify sent
                // after the check cannot arrive before the wait starts.
                synchronized(synchro)
                {
                    if (timeToExitMainLoop()) break loop;
                    // Each wait lasts up to the full timeout. With a timeout of 5000, a wake at
                    // 2000 that does not end the query loops back and waits up to 5000 more; on
                    // the next pass the elapsed time exceeds 5000 and the loop stops.
                    if (timeout>0) synchro.wait(timeout);
                    else synchro.wait();
                }
                if(PERF_LOGGER.isInfoEnabled())PERF_LOGGER.info("QueryServer: after waiting for the result (timeout = "+timeout+", now="+System.currentTimeMillis()+", stateMain="+stateMain+")");
            }
            while(timeout<=0||(System.currentTimeMillis()-startTime)<=timeout);
            // Reached only when time ran out. If the main server succeeded but remote servers are
            // still pending, this is not an error and the query ends as a partial success.
            if (doesThisTimeoutMeanError())
            {
                setStateMain(STATUS_QUERY_ERROR);
                if(PERF_LOGGER.isInfoEnabled())PERF_LOGGER.info("QueryServer.run: timeOut reached for MainStatus");
                notifyError("Timeout reached");
            }
         }
        catch (Throwable t)
        {
            LOGGER.error("",t);
            setStateMain(STATUS_QUERY_ERROR);
        }
        if (stateMain==STATUS_QUERY_ERROR) notifyError("Unknown error");
        else
        {
            // A thumbnail failure is only logged, so listeners are still told of success.
            try {((BorneGUI)ViewerManager.getReferenceBrowser()).DownloadThumbnails(result);}
            catch (Throwable t) { LOGGER.error("Impossible to load thumbnails after query",t); }
            notifySuccess(isThisAPartialError()?Language.translate("Not all the servers have answered"):null);
        }
    }
    /**
     * Ends the wait on a main error. It also ends it on a main success when remote servers were
     * not queried, all succeeded, or all answered, counting errors as answers.
     */
    private boolean timeToExitMainLoop()
    {
        if (stateMain==STATUS_QUERY_ERROR) return true;
        else if (stateMain==STATUS_QUERY_SUCCEEDED&&(stateRemote==STATUS_NOT_RUNNING||stateRemote==STATUS_QUERY_SUCCEEDED||nbRemoteSearchAnswers==nbRemoteSearchServers)) return true;
        else return false;
    }
    private boolean doesThisTimeoutMeanError()
    {
        return (stateMain!=STATUS_QUERY_SUCCEEDED);
    }
    /**
     * Example: main succeeded and 2 of 3 remote servers answered, so this returns true; any remote
     * error also returns true.
     */
    private boolean isThisAPartialError()
    {
        return (stateMain==STATUS_QUERY_SUCCEEDED&&(remoteError||(stateRemote!=STATUS_NOT_RUNNING&&(stateRemote==STATUS_QUERY_ERROR||nbRemoteSearchAnswers<nbRemoteSearchServers))));
    }

    //Implementation of MailboxDisplayer
    public void mailboxSummaryStarted(){}
    public void mailboxSummaryFinished(List retrievedDocIds,boolean wasAborted){}
    /**
     * A main-server error ends the wait through setStateMain. A remote error counts as that
     * server's answer, so the wait is not held up by it.
     */
    public void mailboxSummaryError(RemoteSearchServerInfo serverGroupId, int errorCode, String serverMessage)
    {
        if (serverGroupId==null) setStateMain(STATUS_QUERY_ERROR);
        else
        {
            remoteError=true;
            nbRemoteSearchAnswers++;
            if(PERF_LOGGER.isInfoEnabled())PERF_LOGGER.info("QueryServer: mailbox summary error: synchro.notify (server {}, "
                                                            + "err code {}, msg = '{}'",serverGroupId,errorCode,serverMessage);
            // Before the main success, nothing wakes here; setStateMain checks the answer count
            // itself when the main server finishes.
            if (stateMain==STATUS_QUERY_SUCCEEDED) synchronized(synchro) {synchro.notify();};
        }
    }
    public void mailboxSummaryQuerying(RemoteSearchServerInfo server){}
    /**
     * Each element is either a couple whose first item is the doc id or the doc id string itself.
     * Empty or null input completes that server at once without a header download. Always returns
     * true.
     */
    public boolean setMailboxSummary(List docIDs,List extendedDocIDs, RemoteSearchServerInfo serverGroupId,ICancelMonitor mayAbort)
    {
       LOGGER.info("QueryServer.setMailBoxSummary(server=["+serverGroupId+"], docIDs = "+docIDs);
       if (docIDs==null||docIDs.isEmpty())
       {
           if (serverGroupId==null) setStateMain(STATUS_QUERY_SUCCEEDED);
           else oneMoreRemoteServerHasAnswered();
           return true;
       }
       List<String> docIdsToTransfer=new ArrayList<String>();
       Iterator itr=docIDs.iterator();
       while (itr.hasNext())
       {
           Object docID=itr.next();
           if(docID instanceof couple)
           {
               couple c=(couple)docID;
               String docId=(String)c.getFirst();
               docIdsToTransfer.add(docId);
               if(serverGroupId!=null) expectedDocIds.put(docId,docId);
           }
           else
           {
               String docId=(String)docID;
               docIdsToTransfer.add(docId);
               if(serverGroupId!=null) expectedDocIds.put(docId,docId);
           }
       }
       if (serverGroupId==null) setStateMain(STATUS_QUERYING_HEADERS);
       else setStateRemote(STATUS_QUERYING_HEADERS);
       // The download reports back through setNewHeaders with the same server info, which tells
       // main batches from remote ones.
       dmm.setCommand(new HeaderDownloadCommand(docIdsToTransfer,serverGroupId,this),CommandPriority.PRIORITY_NORMAL);
       return true;
    }
    /**
     * When a document with an incoming doc id is already kept, the incoming one replaces it only
     * if both have a first element, the kept one reports getNoMoreCodedVersion true and the
     * incoming one false. Otherwise the kept one stays. New ids are added.
     */
    public void setNewHeaders(List<DocMM> docs,boolean lastHeaders,RemoteSearchServerInfo serverInfo)
    {
        if(result==null) result=new Vector<DocMM>();
        // si on trouve un doc avec la meme id ont prend celui qui a le Codé_ok 
        Map<String,DocMM>resultsH=new HashMap<String,DocMM>();
        for (DocMM doc:result){resultsH.put(doc.getId(),doc);}
        for(DocMM doc:docs)
        {
            boolean found=false;
            for(DocMM docResult:resultsH.values())
            {
                if(doc.getId().equals(docResult.getId()))
                {
                   found=true;
                   if(doc.getFirstElement()!=null&&docResult.getFirstElement()!=null&&docResult.getFirstElement().getNoMoreCodedVersion()&&!doc.getFirstElement().getNoMoreCodedVersion())
                   {
                      resultsH.put(doc.getId(),doc);
                   }
                }
            }
            if(!found) resultsH.put(doc.getId(),doc);
        }
        // result is rebuilt from the map, so its order follows the HashMap and not the order of
        // arrival.
        result=new Vector<DocMM>(resultsH.values());
        if (serverInfo!=null)
        {
            // Only the last header batch of a remote server counts as that server's answer.
            if (lastHeaders) oneMoreRemoteServerHasAnswered();
            for (Object item : docs)
            {
                String docId=((DocMM)item).getId();
                expectedDocIds.remove(docId);
            }
            // Since the expected ids are shared, SUCCEEDED means no announced remote id is still
            // missing; setStateRemote still wakes run only if every remote server has answered.
            if (expectedDocIds.isEmpty())setStateRemote(STATUS_QUERY_SUCCEEDED);
            else setStateRemote(STATUS_QUERY_PARTIALLY_ARRIVED);
        }
        else if (lastHeaders) setStateMain(STATUS_QUERY_SUCCEEDED);
    }
    
    //Other methods of MailboxDisplayer which do nothing here
    public boolean notifyNewDocuments(List v) { return false; }
    public boolean thumbnailsAddedToDoc(DocMM doc) { return true; }
    public void documentAddedToCache(DocMM doc){} 
    public void documentRemovedFromCache(DocMM doc) {}
    public void onReportStatusChanged (UpdateReportStatusInfo information)
    {
    }
    
    private void notifyError(String errorMessage)
    {
        Iterator itr=listeners.iterator();
        while (itr.hasNext())
            ((IQueryServerListener)itr.next()).onQueryFailed(errorMessage);
    }
    private void notifySuccess(String message)
    {
        Iterator itr=listeners.iterator();
        while (itr.hasNext())
            ((IQueryServerListener)itr.next()).onQueryFinished(result,message);
    }
    public void removeListener(IQueryServerListener listener)
    {
        listeners.remove(listener);
    }
    //The listener is registered through the constructor of this class
    public interface IQueryServerListener
    {
        public void onQueryFinished(List<DocMM>result,String message);
        public void onQueryFailed(String errorMessage);
    }
   
    /**
     * Wakes run only on a final main state, and only when no remote answer is pending. Otherwise
     * the remote callbacks wake it later.
     */
    private void setStateMain(QueryServerStatus newState)
    {
        stateMain=newState;
        if ((newState==STATUS_QUERY_ERROR||newState==STATUS_QUERY_SUCCEEDED)
        &&(
          nbRemoteSearchServers==0||nbRemoteSearchAnswers==nbRemoteSearchServers
          ||stateRemote==STATUS_NOT_RUNNING)   
           )
            synchronized(synchro) {synchro.notify();};
    }
    
    private void setStateRemote(QueryServerStatus newState)
    {
        stateRemote=newState;
        if (newState==STATUS_QUERY_SUCCEEDED&&nbRemoteSearchAnswers==nbRemoteSearchServers)
        {
            synchronized(synchro) {synchro.notify();};
        }
    }
    private void oneMoreRemoteServerHasAnswered()
    {
        // Wakes run only on the answer that reaches the expected total; earlier or later answers
        // do not.
        nbRemoteSearchAnswers++;
        if (nbRemoteSearchAnswers==nbRemoteSearchServers)
        {
            synchronized(synchro) {synchro.notify();};
        }
    }
    
    /**
     * Independent of any query state. Returns an empty set when disconnected, when the server
     * returns null, or when the call fails.
     */
    public static Set<String> getModalitiesInStudies(ElMM.StudyIdentifier studyIdentifier)
    {
        Set<String>modalities=new HashSet<String>();
        DMManager dmm=((BorneGUI)ViewerManager.getReferenceBrowser()).getDMManager();
        if (!dmm.isCurrentlyConnected())return modalities;
        momo m = null;
        try
        {
            String[]modalityArray=dmm.getMomo().getModalitiesInStudy(studyIdentifier);
            if(modalityArray!=null) Collections.addAll(modalities,modalityArray);
        }
        catch(Throwable t)
        {
            LOGGER.error("Querying on ["+m+"] modalities of study ["+studyIdentifier+"]",t);
        }
        return modalities;
    }
}
