/*
 * Coordinates CD publication sessions. treatSession wraps a Session in a CdSession, registers this
 * tool as that session's listener and starts it on the device loaded by init. Each session
 * callback is then relayed to every registered IPublishToolListener. Sessions leave the shared
 * list when they fail, are canceled or succeed, and each status change recomputes one tool-wide
 * status from the remaining sessions and the device. One instance is kept in a static field;
 * getCDTool creates and initialises it on first use, and init must have set cdDevice before
 * treatSession or recomputeStatus run.
 */
package telvetro.entity.tmpTool.cdtool;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.entity.tmpTool.IPublishTool;
import lorratec.entity.tmpTool.IPublishToolListener;
import lorratec.entity.tmpTool.Session;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileUtilities;
import lorratec.util.LorratecProperties;

public class CDTool implements ICdSessionStatusListener, IPublishTool, Extension
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Sessions that have started and not yet ended. getCdSession searches this list and
     * recomputeStatus scans it; the synchronized methods guard access to it.
     */
    private List<CdSession> sessions = new Vector<CdSession>();

    private ICdDevice cdDevice;

    private List<IPublishToolListener> listeners = new Vector<IPublishToolListener>();

    /**
     * Tool-wide status as set by recomputeStatus, always 0, 1 or 2 there; setStatus can overwrite
     * it without notifying listeners.
     */
    private int status = 0;

    /**
     * Assigned by the constructor, not by getCDTool, so every construction replaces the shared
     * instance.
     */
    private static CDTool theInstance;

    private static String generationBasePath;

    public static CDTool getCDTool()
    {
        if (theInstance == null)
        {
        	// The constructor stores itself in theInstance, which is why the new object is not
        	// assigned here; init then loads the device extension.
        	new CDTool();
            theInstance.init(new String[0]);
        }
        return theInstance;
    }

    public CDTool()
    {
        if (theInstance != null)
        {
        	LOGGER.error("CDTool created twice!");
        }
        theInstance = this;
    }

    public static String getGenerationBaseDirectory()
    {
        if (generationBasePath == null)
        {
            // Resolved once and cached; when the mandatory property is missing, the error is
            // logged and a fixed fallback directory is cached instead.
            try {
                generationBasePath = thisLorratecApplication.getMandatoryProperty("generationPath");
            } catch (LorratecProperties.NoSuchPropertyException e) {
            	LOGGER.error(e.toString(), e);
                generationBasePath = "c:\\telemis\\generation\\";
            }
        }
        return generationBasePath;
    }

    public void cleanGenerationBaseDirectory()
    {
        try
        {
            // Failures are logged and swallowed, so init still returns true when the cleanup
            // fails.
            FileUtilities.deleteDir(getGenerationBaseDirectory(), true, true);
        }
        catch (Exception e)
        {
            LOGGER.error("Error while deleting content of generation directory", e);
        }
    }

    public ICdDevice getCdDevice()
    {
        return cdDevice;
    }

    protected synchronized void addSession(CdSession session)
    {
        sessions.add(session);
    }

    protected synchronized void removeSession(CdSession session)
    {
    	sessions.remove(session);
    }

    protected synchronized CdSession getCdSession(Session session)
    {
    	CdSession cdSession;
        for (int i=0; i<sessions.size(); ++i)
        {
            cdSession = sessions.get(i);
            // Matches by identity (==), so only the exact Session object given to treatSession is
            // found.
            if (cdSession.getSession()==session)
            {
                return cdSession;
            }
        }
        return null;
    }

    public synchronized void onSessionStarted(CdSession session)
    {
        IPublishToolListener l;
        for (int i=0; i<listeners.size(); ++i)
        {
            l = listeners.get(i);
            l.onSessionStarted(session.getSession());
        }
    }

    public synchronized void onSessionFailed(CdSession session, boolean isRetriable, String err)
    {
        // The session is removed before listeners run, so a listener calling getSessionStatus
        // already gets an empty string.
        removeSession(session);
        IPublishToolListener l;
        for (int i=0; i<listeners.size(); ++i)
        {
            l = listeners.get(i);
            l.onSessionFailed(session.getSession(), isRetriable, err);
        }
    }

    public void onSessionCanceled(CdSession session)
    {
        removeSession(session);
        IPublishToolListener l;
        for (int i=0; i<listeners.size(); ++i)
        {
            l = listeners.get(i);
            l.onSessionCanceled(session.getSession());
        }
    }

    public synchronized void onSessionSucceeded(CdSession session)
    {
        removeSession(session);
        IPublishToolListener l;
        for (int i=0; i<listeners.size(); ++i)
        {
            l = listeners.get(i);
            l.onSessionSucceeded(session.getSession());
        }
    }

    public void onSessionWarning(CdSession session, String warning)
    {
        LOGGER.warn("In session" +session+ " : "+ warning);
        IPublishToolListener l;
        for (int i=0; i<listeners.size(); ++i)
        {
            l = listeners.get(i);
            l.onSessionWarning(session.getSession(), warning);
        }
    }

    public synchronized void onSessionStatusChanged(CdSession session, int status, int currentProgress, int goalProgress)
    {
        // Recomputed first, so any onToolStatusChanged fired from recomputeStatus reaches
        // listeners before the per-session status string.
        recomputeStatus();

        IPublishToolListener l;
        for (int i=0; i<listeners.size(); ++i)
        {
            l = listeners.get(i);
            // TODO Make internationalizable
            String statusString = session.getStatusString(status);
            // Appends progress only when both counts are meaningful: 3 and 10 give "<status>
            // 3/10", while a negative current or a zero goal leaves the bare status string.
            if (currentProgress>=0 && goalProgress>0)
            {
                statusString += " "+currentProgress+"/"+goalProgress;
            }
            l.onSessionStatusChanged(session.getSession(), statusString);
        }
    }

    public synchronized void recomputeStatus()
    {
        int oldStatus = getStatus();
        int newStatus = 0;
        CdSession session;
        int sessionStatus;
        // Stops at the first session whose status is 0, 1 or 2, which makes the tool status 1; the
        // device is consulted only when no session matched.
        for (int i=0; i<sessions.size() && newStatus == 0; ++i)
        {
            session = sessions.get(i);
            sessionStatus = session.getStatus();
            if ( sessionStatus == 0
                    || sessionStatus == 1
                    || sessionStatus == 2)
            {
                newStatus = 1;
            }
        }
        // With no matching session, device status 3 gives 2 and device status 2 gives 1; any other
        // value leaves 0. Example: one session at status 4 and the device at 3 give 2.
        if (newStatus == 0 && cdDevice.getStatus()==3)
        {
            newStatus = 2;
        }
        if (newStatus == 0 && cdDevice.getStatus()==2)
        {
            newStatus = 1;
        }

        status = newStatus;
        // Listeners are notified only when the value actually changed.
        if (status != oldStatus)
        {
            OnStatusChanged();
        }
    }

    protected void OnStatusChanged()
    {
        for (IPublishToolListener listener : listeners)
        {
            // Reports 0 and 2 as they are and any other status as 1; the null second argument
            // marks an ordinary change with no error list.
            listener.onToolStatusChanged(getStatus()==0?0:(getStatus()==2?2:1), null);
        }
    }

    public void OnCdDeviceErrors(Vector errors)
    {
        for (IPublishToolListener listener : listeners)
        {
            // -1 together with the device's error list tells listeners about device errors, apart
            // from the 0/1/2 values sent by OnStatusChanged.
            listener.onToolStatusChanged(-1, errors);
        }
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void treatSession(Session session)
    {
        CdSession cdSession = new CdSession(session);
        // Added before start, so callbacks that arrive during start find the session in the list.
        addSession(cdSession);

        ICdDevice cdDevice = getCdDevice();

        ImageGenerator imageGenerator = new ImageGenerator(cdSession);
        // Registered before start, so callbacks raised from start already reach this tool.
        cdSession.registerListener(this);

        cdSession.start(cdDevice, imageGenerator);
    }

    public String getSessionStatus(Session session)
    {
        CdSession cdSession = getCdSession(session);
        if (cdSession==null)
        {
            return "";
        }
        else
        {
            return cdSession.getStatusString();
        }
    }

    public void unregisterListener(IPublishToolListener listener)
    {
        listeners.remove(listener);
    }

    public void registerListener(IPublishToolListener listener)
    {
        listeners.add(listener);
    }

// BEGINS EXTENSION PART

	private String extensionIndex = "";
	
	public Object execute(Object command)
	{
		return null;
	}
	public boolean finish()
	{
		// could be not loaded
		if (cdDevice!=null)
			((Extension)cdDevice).finish();
		return true;
	}

	public String getIndex()
	{
		return extensionIndex;
	}
	
	public boolean init(String[] args) 
	{
		try
		{
			Extension extention = ExtensionManager.getMandatoryExtension(ICdDevice.class.getName(), ICdDevice.class);
			// If the device extension refuses to initialise, init returns false and cdDevice stays
			// unset.
			if (!extention.init(null))
				return false;
			cdDevice = (ICdDevice)extention;
		    cdDevice.setCdTool(this);
		    // The generation directory is emptied on every successful init.
		    cleanGenerationBaseDirectory();
		    return true;
		}
		catch(ExtensionManager.ExtentionManagerException e)
		{
			LOGGER.error("Publisher Exception",e);
			return false;
		}
	}
		
	public boolean loadExtension(Map<String,String> args)
	{
		return true;
	}
	public boolean setIndex(String index)
	{
		// this one should never fail
		extensionIndex = index;
		return true;
	}

	public List<IPublishToolListener> getListeners()
	{
		// Returns the live list, so callers' changes alter who receives events.
		return listeners;
	}

}
// ENDS EXTENSION PART
