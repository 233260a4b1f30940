/*
 * Runs print sessions for the publishing framework and relays their lifecycle events to registered
 * IPublishToolListener objects. treatSession wraps or accepts a PrintSession, records it in the
 * session list, subscribes to it and starts it. The session's callbacks then drop finished
 * sessions from the list and forward each event with the underlying Session. The tool's busy/idle
 * status is recomputed from the remaining sessions on every session status change. Print services
 * reported as used are watched for attribute changes, and their printer state reasons are
 * broadcast to listeners with the status value -1.
 */
package telvetro.entity.tmpTool.printtool;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterState;
import javax.print.attribute.standard.PrinterStateReason;
import javax.print.attribute.standard.PrinterStateReasons;
import javax.print.event.PrintServiceAttributeEvent;
import javax.print.event.PrintServiceAttributeListener;

import lorratec.entity.tmpTool.IPublishTool;
import lorratec.entity.tmpTool.IPublishToolListener;
import lorratec.entity.tmpTool.Session;
import lorratec.extension.Extension;
import lorratec.util.System_Out_Display;
import lorratec.util.ThreadSynchronisationQueue;

public class PrintTool implements IPublishTool, Extension, IPrintSessionStatusListener, PrintServiceAttributeListener
{
    /**
     * Shared by every PrintSession built in treatSession(Session), so all sessions created here
     * use the same queue.
     */
    ThreadSynchronisationQueue threadQueue = new ThreadSynchronisationQueue();
    /**
     * PrintSession objects that have been started and have not yet succeeded, failed or been
     * canceled; lookup and recomputeStatus read this list.
     */
    private Vector sessions = new Vector();
    private Vector listeners = new Vector();
    /**
     * Tool status is 0 when idle and 1 when at least one session is in status 0, 1 or 2; only
     * recomputeStatus changes it.
     */
    private int status = 0;
    
    
    /**
     * Maps each watched PrintService to its latest PrinterStateReasons; the key set also records
     * which services this tool has subscribed to.
     */
    private Hashtable printServicesStatus = new Hashtable();

    public PrintTool()
    {
    }

    protected synchronized void addSession(PrintSession cdSession)
    {
        sessions.addElement(cdSession);
    }

    protected synchronized void removeSession(PrintSession cdSession)
    {
        sessions.removeElement(cdSession);
    }

    /**
     * Matches by reference on the wrapped Session, so an equal but distinct Session object is not
     * found; returns null once the session has been removed.
     */
    protected synchronized PrintSession getPrintSession(Session session)
    {
        for (int i = 0; i < sessions.size(); i++)
        {
            PrintSession cdSession = (PrintSession) sessions.elementAt(i);
            if (cdSession.getSession() == session)
            {
                return cdSession;
            }
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////// Implements IPrintSessionStatusListener /////////////
    public synchronized void onSessionStarted(PrintSession session)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            IPublishToolListener listener = (IPublishToolListener) listeners.elementAt(i);
            listener.onSessionStarted(session.getSession());
        }
    }

    public synchronized void onSessionFailed(PrintSession session, String message)
    {
        // Failed, canceled and succeeded sessions are removed before listeners hear of it, so a
        // listener calling getSessionStatus from the callback gets an empty string.
        removeSession(session);
        for (int i = 0; i < listeners.size(); i++)
        {
            IPublishToolListener listener = (IPublishToolListener) listeners.elementAt(i);
            listener.onSessionFailed(session.getSession(), false, message);
        }
    }

    public void onSessionCanceled(PrintSession session)
    {
        removeSession(session);
        for (int i = 0; i < listeners.size(); i++)
        {
            IPublishToolListener listener = (IPublishToolListener) listeners.elementAt(i);
            listener.onSessionCanceled(session.getSession());
        }
    }

    public synchronized void onSessionSucceeded(PrintSession session)
    {
        removeSession(session);
        for (int i = 0; i < listeners.size(); i++)
        {
            IPublishToolListener listener = (IPublishToolListener) listeners.elementAt(i);
            listener.onSessionSucceeded(session.getSession());
        }
    }

    public void onSessionWarning(PrintSession session, String message)
    {
        // Logged as well as forwarded; unlike the terminal events, the session stays in the list.
        System_Out_Display.addSaveMsg("Warn: In session" + session + " : " + message);
        for (int i = 0; i < listeners.size(); i++)
        {
            IPublishToolListener listener = (IPublishToolListener) listeners.elementAt(i);
            listener.onSessionWarning(session.getSession(), message);
        }
    }

    public synchronized void onSessionStatusChanged(PrintSession session, int status)
    {
        // Status is recomputed first, so any tool-level onToolStatusChanged notification reaches
        // listeners before the session's own status string.
        recomputeStatus();
        for (int i = 0; i < listeners.size(); i++)
        {
            IPublishToolListener listener = (IPublishToolListener) listeners.elementAt(i);
            listener.onSessionStatusChanged(session.getSession(), PrintSession.getStatusString(status));
        }
    }

    public void onPrinterUsed(PrintService service)
    {
        addUsedPrintService(service);
    }

    //////////////////////////////////////////////////////////////////////
    ////////////////////////// Internal Use //////////////////////////////
    //////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////

    protected synchronized void recomputeStatus()
    {
        int oldStatus = getStatus();
        int newStatus = 0;
        int i = 0;
        // The tool is busy as soon as one session is in state 0, 1 or 2
        for (i = 0; i < sessions.size() && newStatus == 0; i++)
        {
            PrintSession session = (PrintSession) sessions.elementAt(i);
            int sessionStatus = session.getStatus();
            if (sessionStatus == 0
                    || sessionStatus == 1
                    || sessionStatus == 2)
            {
                newStatus = 1;
            }
        }
        status = newStatus;
        // Listeners are told only on a real transition, e.g. 0 to 1 when the first session becomes
        // active, not on every session status change.
        if (status != oldStatus)
        {
            OnStatusChanged();
        }
    }

    protected void OnStatusChanged()
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            IPublishToolListener listener = (IPublishToolListener) listeners.elementAt(i);
            // The 0/1 value separates this busy/idle notification from the -1 used by
            // reportPrinterStatuses; the second argument is null here.
            listener.onToolStatusChanged(getStatus() == 0 ? 0 : 1, null);
        }
    }

    public int getStatus()
    {
        return status;
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////// Implements IPublishTool ////////////////////////////
    public void treatSession(Session session)
    {
        // Wraps the framework Session with the tool's shared thread queue before the common start
        // path.
        PrintSession printSession = new PrintSession(session, threadQueue);
        treatSession(printSession);
    }
    
    public synchronized void treatSession(PrintSession printSession)
    {
        // Adding and subscribing before start lets getSessionStatus and recomputeStatus see the
        // session and lets this tool receive events the session raises as soon as it runs.
        addSession(printSession);
        printSession.registerListener(this);
        printSession.start();

    }

    public String getSessionStatus(Session session)
    {
        //Reading session
        PrintSession printSession = getPrintSession(session);
        if (printSession == null)
        {
            // Unknown or already finished sessions yield an empty string rather than null.
            return "";
        }
        return printSession.getStatusString();
    }

    public void unregisterListener(IPublishToolListener listener)
    {
        listeners.removeElement(listener);
    }

    public void registerListener(IPublishToolListener listener)
    {
        listeners.addElement(listener);
    }

    public void addUsedPrintService(PrintService service)
    {
        // A service is subscribed only once, however many sessions use it.
        if (printServicesStatus.containsKey(service))
        {
            return;
        }
        service.addPrintServiceAttributeListener(this);
        // An empty reasons set is stored so reportPrinterStatuses has a non-null value for the
        // service before its first attribute event.
        printServicesStatus.put(service, new PrinterStateReasons());
    }
    
    String extensionIndex = "";
    /**
     * Accepts any command and always returns null.
     */
    public Object execute(Object command) {
        return null;
    }

    public boolean finish() 
    {
        // Unsubscribes from every service registered through addUsedPrintService; the map entries
        // are kept.
        Enumeration enumeration = printServicesStatus.keys();
        while(enumeration.hasMoreElements())
        {
            PrintService service = (PrintService) enumeration.nextElement();
            service.removePrintServiceAttributeListener(this);
        }
        return true;
    }

    public String getIndex() {
        return extensionIndex;
    }

    public boolean init(String[] args) 
    {
    return true;
    }

    public boolean loadExtension(Map<String, String> args) 
    {
        return true;
    }

    public boolean setIndex(String index) 
    {
        extensionIndex = index;
        return true;
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////////// Listening Printer Status ///////////////////////
    //////////////////////////////////////////////////////////////////////
    
    public void attributeUpdate(PrintServiceAttributeEvent evt)
    {
        PrintService service = evt.getPrintService();
        PrintServiceAttributeSet attributes = evt.getAttributes();
        PrinterState state = (PrinterState)attributes.get(PrinterState.IDLE.getCategory());
        // The attribute is looked up by its category, for which a fresh instance serves as the key
        // source.
        PrinterStateReasons reasons = (PrinterStateReasons) attributes.get(new PrinterStateReasons().getCategory());
        
        // Events without a PrinterStateReasons attribute are ignored, so the stored reasons for
        // that service stay as they were.
        if (reasons != null)
        {
            printServicesStatus.put(service, reasons);
            reportPrinterStatuses();
        }
        
    }
    
    public void reportPrinterStatuses()
    {
        // Flattens the reasons of all watched services into one list of strings; a service with no
        // reasons contributes nothing, so an empty list means no printer reports a reason.
        Enumeration enumeration = printServicesStatus.keys();
        Vector result = new Vector();
        while(enumeration.hasMoreElements())
        {
            PrintService service = (PrintService) enumeration.nextElement();
            PrinterStateReasons reasons = (PrinterStateReasons) printServicesStatus.get(service);
            Iterator it = reasons.keySet().iterator();
            while(it.hasNext())
            {
                PrinterStateReason reason = (PrinterStateReason) it.next();
                result.addElement(reason.toString());
            }
        }
        for (int i = 0; i < listeners.size(); i++)
        {
            IPublishToolListener listener = (IPublishToolListener) listeners.elementAt(i);
            // -1 marks this as a printer report rather than a busy/idle change.
            listener.onToolStatusChanged(-1, result);
        }
    }
}
