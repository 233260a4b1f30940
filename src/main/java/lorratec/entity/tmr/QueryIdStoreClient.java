package lorratec.entity.tmr;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import lorratec.db.QueryIdInfo;
import lorratec.db.util_2;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.util.Condition;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

public class QueryIdStoreClient {
    /**
     * Lazily created on first call without synchronization, so two threads calling getInstance at
     * the same time could each create an instance.
     */
    private static QueryIdStoreClient instance = null;

    public static QueryIdStoreClient getInstance() {
        if (instance == null) {
            instance = new QueryIdStoreClient();
        }
        return instance;
    }

    private List<QueryIdInfo> infos = new ArrayList<QueryIdInfo>();

    /**
     * Stores an unique query id in this server (client-side)
     * 
     * @param info query info to store.
     */
    public void storeUniqueQueryId(QueryIdInfo info) {
        // The list itself is the lock; every read and write of infos goes through it so concurrent
        // stores and removals do not corrupt it.
        synchronized (infos) {
            infos.add(info);
        }
    }

    /**
     * Returns the list of query infos that have been stored in this QueryIdStore (client-side).
     * 
     * @return the list of query infos
     */
    public List<QueryIdInfo> getQueryInfos() {
        List<QueryIdInfo> newInfos;
        synchronized (infos) {
            newInfos = new ArrayList<>();
            for (QueryIdInfo info : infos) {
                // Callers get copies built with the copy constructor, so changes they make do not
                // reach the stored entries.
                newInfos.add(new QueryIdInfo(info));
            }
        }
        return newInfos;
    }

    /**
     * Delete every {@link QueryIdInfo} for the given queryId in this QueryIdStoreClient
     * 
     * @param queryId query id to remove
     */
    public void removeQueryId(final String queryId) {
        // A null id removes nothing and raises no error.
        if (queryId != null) {
            synchronized (infos) {
                VectorUtilities.removeIf(infos, new Condition<QueryIdInfo>() {
                    @Override
                    public boolean test(QueryIdInfo obj) {
                        return queryId.equals(obj.getQueryId());
                    }
                });
            }
        }
    }

    public String generateAndStoreUniqueQueryId(String server) {
        final String id = generateQueryId();
        QueryIdInfo info = new QueryIdInfo(id, server);
        storeUniqueQueryId(info);
        return id;
    }

    private String generateQueryId() {
        String id = null;
        // The id is the host name, a dash and the current time, so two ids made on one host within
        // the same formatted time step can be equal.
        try {
            // <host name>-<current time>
            id = InetAddress.getLocalHost().getHostName() + "-"
                    + util_2.getStringFromCalendar(Calendar.getInstance(), 1, true);
        } catch (UnknownHostException e) {
            System_Out_Display.addSaveMsg("Impossible to generate the query id. Using UUID instead. (" + e + ")");
            // Falls back to a random UUID when the local host name cannot be resolved.
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    public String generateAndStoreUniqueQueryId(final List<List<RemoteSearchServerInfo>> remoteSearchServers) {

        final String id = generateQueryId();
        // Store all the logins for each of the servers that will be contacted:

        String servers = "";
        // Null outer lists, null inner lists and null entries are skipped; with nothing usable the
        // stored server string is empty.
        if (remoteSearchServers != null) {
            for (List<RemoteSearchServerInfo> infos : remoteSearchServers) {
                if (infos != null) {
                    for (RemoteSearchServerInfo info : infos) {
                        if (info != null) {

                            // If not first, append separator
                            if (!servers.isEmpty()) {
                                servers += ",";
                            }
                            // Logins are joined with commas, e.g. logins a and b give "a,b".
                            servers += info.getLogin();
                        }
                    }
                }
            }
        }
        storeUniqueQueryId(new QueryIdInfo(id, servers));
        return id;
    }

}
