package lorratec.entity.tmaa;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.net.ClientSessionsManager;
import lorratec.net.Message;
import lorratec.profile.entityProfile;
import lorratec.util.System_Out_Display;

/**
 * Hands out DMManager instances cached per server name and per thread id, creating a new
 * connection on first request for a pair.
 */
public class DMManagerProvider {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /*
     * default DMManager thread id
     */
    public static final String DEFAULT_DMMANAGER_THREAD_ID = "default";

    private static DMManagerProvider instance = null;

    private DMManagerProvider() {
    }

    /**
     * Lazy creation without locking, so two threads calling this at the same time for the first
     * time can each build an instance.
     */
    public static DMManagerProvider getInstance() {
        if (instance == null)
            instance = new DMManagerProvider();
        return instance;
    }

    public DMManager getDefaultDMManager() {
        return getDefaultDMManager(DEFAULT_DMMANAGER_THREAD_ID);
    }

    /**
     * The default server name comes from the "defaultServer" property, and threadId picks which
     * cached instance of that server is used.
     */
    public DMManager getDefaultDMManager(String threadId) {
        //use the default server profile
        return getDMManager(lorratec.generic.thisLorratecApplication.getProperties("defaultServer"), threadId);
    }

    @Deprecated
    public DMManager getSecondaryDMManager(String threadId) {
        //use the first secondary server profile (note : old deprecated method)
        String secondaryServers = thisLorratecApplication.getProperties("secondaryServers");
        // Only the first comma-separated name is used; for "a,b" this connects to "a" and ignores
        // "b".
        StringTokenizer st = new StringTokenizer(secondaryServers, ",");
        if (st.hasMoreElements()) {
            String server = st.nextToken();
            System_Out_Display.addSaveMsg("Timeout on default server, connecting secondary server:" + server);

            //Try to connect with secondary server
            return getDMManager(server, threadId);
        } else {
            System_Out_Display.addSaveMsg("Timeout on default server, no secondary servers defined");
        }
        // Reached when the property holds no tokens, so callers get null.
        return null;
    }

    @Deprecated
    public DMManager getSecondaryDMManager() {
        return getSecondaryDMManager(DEFAULT_DMMANAGER_THREAD_ID);
    }

    /**
     * Splits "secondaryServers" on commas and keeps the tokens in their listed order; an empty
     * property gives an empty list.
     */
    private List<String> getSecondaryServersList() {
        String secondaryServers = thisLorratecApplication.getProperties("secondaryServers");
        StringTokenizer st = new StringTokenizer(secondaryServers, ",");
        List<String> secondaryServerNames = new ArrayList<String>();
        while (st.hasMoreElements()) {
            secondaryServerNames.add(st.nextToken());
        }
        return secondaryServerNames;
    }

    /**
     * The default server's manager is always first, followed by one entry per secondary server in
     * property order. Entries can be null when a connection failed, and capacity is sized for
     * exactly that many slots.
     */
    public List<DMManager> getAllDmManagers() {
        List<String> secondaryServerNames = getSecondaryServersList();
        List<DMManager> managers = new ArrayList<DMManager>(secondaryServerNames.size() + 1);
        managers.add(getDefaultDMManager());
        for (String serverName : secondaryServerNames) {
            managers.add(getDMManager(serverName));
        }
        return managers;
    }

    /**
     * returns a opened DMManager,recreates it if sessionmanager is expired
     *
     * @param serverName
     * @return
     */
    public synchronized DMManager getOpenDMManager(String serverName) {
        DMManager myDMManager;
        boolean reopen = false;
        // Reuses the cached manager for the default thread id, or creates one if none is cached.
        myDMManager = getDMManager(serverName); //try to reuse an existing session/momo/DMM
        if (myDMManager != null) {
            //check if session is expired and recreate if needed

            //try to retrieve the current session of this momo, try to reopen if null
            momo m = myDMManager.getMomo();
            // A manager without a momo cannot be repaired in place, so it is rebuilt.
            if (m == null) {
                reopen = true;
            } else if (m.getClientSession() == null
                    || m.getClientSession().isExpired()
                    || Message.getKeyForSession(m.getClientSession().getSessionIdentifier()) == null) {
                // The momo is closed before the cache entry is dropped, so the expired session is
                // released rather than left open.
                m.close(); // closes the existing client session
                reopen = true;
            }
            // Only the default thread id's manager is removed; other thread ids keep their
            // managers for that server.
            if (reopen) { // a real reopen should be executed
                if (LOGGER.isDebugEnabled()) {
                    System_Out_Display.addSaveMsg("DMManagerProvider.getDMManager: closing existing DMM (" + myDMManager + ") for server " + serverName + " and reopening");
                }
                //remove existing session and recreate it
                dmmanagers.get(serverName).remove(DEFAULT_DMMANAGER_THREAD_ID);
                // This call finds no cached entry and opens a fresh connection, which can return
                // null if the connection fails.
                myDMManager = getDMManager(serverName);
            }
        }
        return myDMManager;
    }

    public synchronized DMManager getDMManager(String serverName) {
        return getDMManager(serverName, DEFAULT_DMMANAGER_THREAD_ID);
    }

    /**
     * Synchronized on the singleton, so lookup, creation and caching happen as one step and a pair
     * never gets two managers.
     */
    public synchronized DMManager getDMManager(String serverName, String threadId) {
        DMManager myDMManager = null;
        Map<String, DMManager> dmsByThread = dmmanagers.get(serverName);
        if (dmsByThread != null) {
            myDMManager = dmsByThread.get(threadId);
        }

        if (myDMManager == null) {
            try {
                entityProfile serverProfile = entityProfile.findProfile(serverName);
                ClientSessionsManager csm = new ClientSessionsManager();
                ClientSession newSession;
                //Threads need to record in their own session
                if (!thisLorratecApplication.isCurrentInstanceTMAA() || threadId.equalsIgnoreCase(DEFAULT_DMMANAGER_THREAD_ID)) {
                    newSession = ClientSessionManager.createAConnection(null, null, serverProfile.getIp(), serverProfile.getPort(), serverProfile.getLogin());
                } else {
                    newSession = csm.createAConnection(null, null, serverProfile.getIp(), serverProfile.getPort(), serverProfile.getLogin());
                }
                if (newSession != null) {
                    if (!thisLorratecApplication.isCurrentInstanceTMAA() || threadId.equalsIgnoreCase(DEFAULT_DMMANAGER_THREAD_ID)) {
                        momo newMomo = new momo(newSession);
                        myDMManager = new DMManager(newMomo);
                    } else {
                        //Creating momo and DMManager with specific clientsessionmanager to ensure that there is only one DMManager by Thread
                        momo newMomo = new momo(newSession, csm, threadId);
                        myDMManager = new DMManager(newMomo, csm, threadId);
                    }
                    //store the DM Manager
                    if (dmsByThread == null) {
                        dmsByThread = new HashMap<String, DMManager>();
                        dmmanagers.put(serverName, dmsByThread);
                    }
                    dmsByThread.put(threadId, myDMManager);

                    if (LOGGER.isDebugEnabled()) {
                        System_Out_Display.addSaveMsg("DMManagerProvider.getDMManager: new DMM created (" + myDMManager + ")");
                    }
                } else { //the session wasn't created
                    myDMManager = null;
                }
            } catch (Throwable exception) {
                System_Out_Display.addSaveError(exception, "Error while trying to establish a connection to server " + serverName);
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                System_Out_Display.addSaveMsg("DMManagerProvider.getDMManager: using existing DMM (" + myDMManager + ")");
            }
        }
        return myDMManager;
    }

    //////// PRIVATE ATTRIBUTES ////////

    //a Map between the entityname or jndi, and the associated DMManager
    private Map<String, Map<String, DMManager>> dmmanagers = new HashMap<String, Map<String, DMManager>>();

} // class DMManagerProvider
