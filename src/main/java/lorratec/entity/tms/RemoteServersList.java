/*
 * Keeps one shared set of RemoteServer objects loaded from a configuration folder, plus a static
 * index from forward-hop domain to server. The first getInstance call builds the instance, which
 * loads the folder and registers an adapter so the online information view lists the loaded
 * servers. loadFromFiles replaces the server table, clears and refills the domain index, then
 * notifies Observable observers. Each filtering getter walks the current table and keeps the
 * servers with one flag set. Forward-hop lookups try the address's own domain first and fall back
 * to the "*" entry only for addresses the caller marks as unknown.
 */
package lorratec.entity.tms;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.UserIdentification;
import lorratec.db.UserParam;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.entityProfile;
import lorratec.util.NoCaseHashtable;

/**
 * Process-wide registry of remote servers, keyed case-insensitively by lorratec name and rebuilt
 * from the *server.xml files of one folder.
 */
public final class RemoteServersList extends Observable
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    /**
     * Replaced by a fresh table on each reload rather than cleared, so an enumeration taken
     * earlier keeps walking the old table.
     */
    private NoCaseHashtable<RemoteServer> remoteServers = new NoCaseHashtable<RemoteServer>();
    
    /**
     * Matched with a case-sensitive endsWith, so "paris-server.xml" and a file named just
     * "server.xml" are both loaded.
     */
    private static final String configFileExtension = "server.xml";
    
    /**
     * Keys are domains with a leading "." such as ".a.com"; a forward_hop entry "*" becomes the
     * catch-all key ".*". The map is static, so every instance shares it, and each reload clears
     * it.
     */
    private final static Map<String, RemoteServer> domainForwardHopServers = new HashMap<String, RemoteServer>();
    
    private static RemoteServersList singleton;
    
    /**
     * Only the first call creates and loads the list; later calls return that same instance
     * without reloading.
     */
    public static RemoteServersList getInstance()
    {
        if (singleton == null)
        {
            singleton = new RemoteServersList();
        }
        return singleton;
    }
    
    /**
     * A failed load is only logged, so construction still finishes and the adapter is registered,
     * even if no servers were loaded.
     */
    private RemoteServersList()
    {
        try
        {
            loadFromFiles();
        }
        catch (Exception e)
        {
            // we do not want to throw an exception if a
            // remote server is not parsable, just log it and continue
            LOGGER.error("Error while loading remote servers", e);
        }
        OnlineInfoManager.getOnlineInfoManager()
                .registerOnlineInfoGroup(new OnlineInfoAdapter());
    }
    
    /**
     * The folder comes from the "localRemoteServersPath" property. If it does not exist, the
     * method returns before touching anything, so the previous servers and domain index stay in
     * place and observers are not notified.
     */
    public synchronized void loadFromFiles()
    {
        String lorratecProperty = "localRemoteServersPath";
        File cfgFolder = new File(thisLorratecApplication.getProperties(lorratecProperty));
        if (!cfgFolder.exists())
        {
            LOGGER.error("Error loading remote server files : configuration directory does not exist (see '" + lorratecProperty + "' property) " + cfgFolder.getAbsolutePath());
            return;
        }
        String[] files = cfgFolder.list(new FilenameFilter()
                        {
                            public boolean accept(File dir, String name)
                            {
                                return name.endsWith(configFileExtension);
                            }
                        });
        // Both tables are reset only after the folder check passes, so a reload from an existing
        // folder drops servers whose files have been removed.
        remoteServers = new NoCaseHashtable<RemoteServer>();
        domainForwardHopServers.clear();
	// collect domain on which this TMS is authoritative
	String myDomain = entityProfile.getDomainFromTmAddress(thisLorratecApplication.getLorratecName());
        // Each file is loaded on its own and any Throwable is caught per file, so one unreadable
        // file is skipped while the rest still load.
        for (String fileName : files)
        {
            File file = new File(cfgFolder, fileName);
            try
            {
                RemoteServer server = RemoteServer.load(file);
		// Two files with the same lorratec name (any case): the one listed later wins, and the
		// listing order is not defined.
		if (server != null)
		    remoteServers.put(server.getLorratecName(), server);
		// if the server has a declaration of domains for forward propagations
		// we maintain a separate list of such servers
		if (!server.getForwardHopDomain().isEmpty())
		{
		    // Pieces are trimmed: "a.com, b.com" stores ".a.com" and ".b.com".
		    String[] domains = server.getForwardHopDomain().split(",");
		    // With our own domain "x.org" and forward_hop "x.org, y.org", only ".y.org" is stored.
		    // If a later file declares the same domain, its server replaces the earlier one.
		    for (String domain:domains)
		    {
			domain = domain.trim();
			// note: if you define a forward_hop for your own domain,
			// it is ALWAYS ignored
			if (!domain.equalsIgnoreCase(myDomain))
			    domainForwardHopServers.put("."+domain, server);
			else
			    LOGGER.error("You may not define a forward_hop for your own domain: file={}, domain={}", fileName, domain);
		    }
		}
            }
            catch (Throwable e)
            {
                // we do not want to throw an exception if a
                // remote server is not parsable, just log it and continue
                LOGGER.error(
                        "Error loading remote server file "
                                + file.getAbsolutePath(), e);
            }
        }
        // Observers are notified once per completed reload, even when some files failed to load.
        setChanged();
        notifyObservers();
    }
    
    /**
     * Reads the remoteServers field on every call, so the view shows the table of the most recent
     * reload.
     */
    private class OnlineInfoAdapter implements IOnlineInfoGroup
    {
        @Override
        public Vector<IOnlineInfo> getOnlineinfos()
        {
            Vector<IOnlineInfo> result = new Vector<IOnlineInfo>();
            Enumeration keys = remoteServers.keys();
            while (keys.hasMoreElements())
            {
                String lorratecName = (String) keys.nextElement();
                RemoteServer server = remoteServers.get(lorratecName);
                result.addElement(server);
            }
            return result;
        }
    }
    
    
    /**
     * Lookup by lorratec name; returns null when no loaded server has that name.
     */
    public RemoteServer get(String server)
    {
        return remoteServers.get(server);
    }    
    
    public Enumeration<RemoteServer> getAll()
    {
        return remoteServers.elements();
    }
    
    public boolean isEmpty()
    {
        return remoteServers.isEmpty();
    }
    
    public int size()
    {
        return remoteServers.size();
    }
    
    /**
     * Servers with update_report_status set, in the table's enumeration order.
     */
    public Vector<RemoteServer> getUpdateStatusRemoteServers()
    {
        Vector<RemoteServer> result = new Vector<RemoteServer>();
        Enumeration<RemoteServer> servers = getAll();
        while (servers.hasMoreElements())
        {
            RemoteServer server = servers.nextElement();
            if (server.isUpdateReportStatus())
            {
                result.addElement(server);
            }
        }
        return result;
    }
    
    /**
     * The property defaults to true, which selects the searchable servers; when it is false, the
     * update-report-status servers are used instead.
     */
    public Vector<RemoteServer> getRetrieveMeasuresRemoteServers()
    {
        if (thisLorratecApplication.getBooleanProperty(
                "measures.search.useSearcheableServers", true))
        {
            return getRemoteSearchServers();
        }
        else
        {
            return getUpdateStatusRemoteServers();
        }
        
    }
    
    public Vector<RemoteServer> getSynchronizeUsersRemoteServers()
    {
        Vector<RemoteServer> result = new Vector<RemoteServer>();
        Enumeration<RemoteServer> servers = getAll();
        while (servers.hasMoreElements())
        {
            RemoteServer server = servers.nextElement();
            if (server.isSynchronizeUsers())
            {
                result.addElement(server);
            }
        }
        return result;
    }    
    
    /**
     * Copies every server into a new Vector, so changes the caller makes to it do not affect the
     * registry.
     */
    public Vector<RemoteServer> getRemoteServers()
    {
        Vector<RemoteServer> result = new Vector<RemoteServer>();
        Enumeration<RemoteServer> servers = getAll();
        while (servers.hasMoreElements())
        {
            RemoteServer server = servers.nextElement();
            result.addElement(server);
        }
        return result;
    }
    
    /**
     * Lorratec names of all servers, the same strings that get and computeRemoteServerUser accept.
     */
    public Vector<String> getRemoteServersAddresses()
    {
        Vector<String> result = new Vector<String>();
        Enumeration<RemoteServer> servers = getAll();
        while (servers.hasMoreElements())
        {
            RemoteServer server = servers.nextElement();
            result.addElement(server.getLorratecName());
        }
        return result;
    }
    
    /**
     * Looks up by lorratec name through the singleton, not through this instance.
     */
    public RemoteServer getRemoteSearchServer(String login)
    {
        return RemoteServersList.getInstance().get(login);
    }
    
    public Vector<RemoteServer> getRemoteSearchServers()
    {
        Vector<RemoteServer> result = new Vector<RemoteServer>();
        Enumeration<RemoteServer> servers = getAll();
        while (servers.hasMoreElements())
        {
            RemoteServer server = servers.nextElement();
            if (server.isSearchable())
            {
                result.addElement(server);
            }
        }
        return result;
    }
    
    /**
     * Servers with synchronize set; the result is a new Vector returned as a Collection.
     */
    public Collection<RemoteServer> getSynchronizableServers()
    {
        Vector<RemoteServer> result = new Vector<RemoteServer>();
        Enumeration<RemoteServer> servers = getAll();
        while (servers.hasMoreElements())
        {
            RemoteServer server = servers.nextElement();
            if (server.isSynchronize())
            {
                result.addElement(server);
            }
        }
        return result;
    }
    
    public Collection<RemoteServer> getSynchronizeWorklistsServers()
    {
        Vector<RemoteServer> result = new Vector<RemoteServer>();
        Enumeration<RemoteServer> servers = getAll();
        while (servers.hasMoreElements())
        {
            RemoteServer server = servers.nextElement();
            if (server.isSynchronizeWorklists())
            {
                result.addElement(server);
            }
        }
        return result;
    }    
    
    /**
     * Servers flagged to receive patient modifications; the method below returns their lorratec
     * names instead.
     */
    public Vector<RemoteServer> getRemotePatientModifServers()
    {
        Vector<RemoteServer> result = new Vector<RemoteServer>();
        Enumeration<RemoteServer> servers = getAll();
        while (servers.hasMoreElements())
        {
            RemoteServer server = servers.nextElement();
            if (server.isPatientModifReceiver())
            {
                result.addElement(server);
            }
        }
        return result;
    }
    
    public Vector<String> getRemotePatientModifServersAddresses()
    {
        Vector<String> result = new Vector<String>();
        Enumeration<RemoteServer> servers = getAll();
        while (servers.hasMoreElements())
        {
            RemoteServer server = servers.nextElement();
            if (server.isPatientModifReceiver())
            {
                result.addElement(server.getLorratecName());
            }
        }
        return result;
    }
    
    /**
     * @param userIdentification
     *            the user for which we require an other server
     *            representation/authentication
     * @param server
     *            the remote server we want to create request for
     * @return a UserIdentification equivalent for the queried server
     */
    public UserIdentification computeRemoteServerUser(UserIdentification userIdentification,  String server)
    {
        // For an unknown server, the user name of the login gets "@" plus the given server string,
        // and the instance login is passed through unchanged: user "jdoe" and server "srv2" give
        // "jdoe@srv2". A known server applies its own mapping and admin rule.
        RemoteServer remoteServer = get(server);
        if (remoteServer == null)
        {
            return new UserIdentification(
                    UserParam.getUserNameOfLogin(userIdentification.getUserId()) + "@" + server,
                    userIdentification.getUserInstanceLogin());
        }
        return remoteServer.computeRemoteUser(userIdentification);
    }

    /**
     * A blank address always gives null. Otherwise the address's domain is looked up with the same
     * leading "." used when the index was built.
     */
    public RemoteServer getForwardHopServerForAddress(String tmsAddress, boolean isAddressKnown)
    {
	RemoteServer remoteServer = null;
	
	if (StringUtils.isNotBlank(tmsAddress))
	{
	    String searchedForDomain = entityProfile.getDomainFromTmAddress(tmsAddress);
	    if (searchedForDomain != null)
		remoteServer = domainForwardHopServers.get("."+searchedForDomain);
	    
	    // With entries ".b.com" and ".*", an address in "a.com" gives null when isAddressKnown is
	    // true and the catch-all server when it is false.
	    if (remoteServer == null && !isAddressKnown)
	    {	// this address isn't known, try to find the catchall
		remoteServer = domainForwardHopServers.get(".*");
	    }
	}
	return remoteServer;
    }
}
