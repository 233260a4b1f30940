/*
 * Builds one TmaacConnectionManager per distinct entity name read from the application properties,
 * keeps their refresh flags in the user preferences, and sends each remote call to the connection
 * whose TMAA name the filter instances carry. Every call first goes through connect, which pings
 * the TMAA and connects again when needed; a failed connection or a failed call adds that
 * connection to the caller's failedTmaa set, and fail also disconnects it so the next call
 * connects from scratch. Calls on several instances are grouped per TMAA by byTmaa, so each TMAA
 * gets one remote call per operation, and a failure on one TMAA does not stop the loop over the
 * others.
 */
package lorratec.entity.tmaac;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.Preferences;

import org.slf4j.Logger;

import lorratec.entity.tmaa.FilterInstance;
import lorratec.entity.tmaa.FilterInterface;
import lorratec.entity.tmaa.FilterPriority;
import lorratec.entity.tmaa.log.ProcessedFilterLogItem;
import lorratec.entity.tmaac.message.ChangePriorityMessage;
import lorratec.generic.thisLorratecApplication;

/**
 * The connections of the TMAAC to the TM-AutoAcquisitions that the properties "defaultServer" and
 * "secondaryServers" (a comma separated list of entity names) name. Each call is made on the TMAA that holds the filter instances; the connections
 * that fail are added to the failedTmaa set given by the caller.
 */
public class TmaacConnectionsManager {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * The key of a TMAA is this prefix followed by its name, e.g. "refresh.TMAA1".
	 */
	private static final String REFRESH_PREFERENCE = "refresh.";

	private final List<TmaacConnectionManager> connections = new ArrayList<TmaacConnectionManager>();
	/**
	 * Tied to the package of the gui's class, so the refresh flags are kept per user from one run
	 * to the next.
	 */
	private final Preferences preferences;

	public TmaacConnectionsManager(TMAACGui gui) {
		preferences = Preferences.userNodeForPackage(gui.getClass());
		// the entities whose profiles tmaac preloads: its TMAA (defaultServer) and the other ones (secondaryServers)
		String names = thisLorratecApplication.getProperties("defaultServer", "") + "," + thisLorratecApplication.getProperties("secondaryServers", "");
		// Empty names are skipped, so an empty secondaryServers (the trailing "") or "A,,B" adds
		// nothing; a repeated name such as "A,B,A" gives two connections, the first one being
		// kept.
		for (String name : names.split(",")) {
			name = name.trim();
			if (!name.isEmpty() && getConnectionManager(name) == null) {
				// A TMAA with no saved flag is refreshed.
				connections.add(new TmaacConnectionManager(name, preferences.getBoolean(REFRESH_PREFERENCE + name, true)));
			}
		}
	}

	/**
	 * The live list, not a copy: changes made by callers change this manager.
	 */
	public List<TmaacConnectionManager> getConnections() {
		return connections;
	}

	/**
	 * Exact, case-sensitive match; null for an unknown name, which connect treats as nothing to
	 * call, without recording a failure.
	 */
	public TmaacConnectionManager getConnectionManager(String tmaaName) {
		for (TmaacConnectionManager connection : connections) {
			if (connection.getTmaaName().equals(tmaaName)) {
				return connection;
			}
		}
		return null;
	}

	/**
	 * Saves which TMAAs are refreshed.
	 */
	public void savePreferences() {
		// Writes the current flag of every connection, refreshed or not.
		for (TmaacConnectionManager connection : connections) {
			preferences.putBoolean(REFRESH_PREFERENCE + connection.getTmaaName(), connection.mustBeRefreshed());
		}
	}

	/**
	 * Verifies the connection, and reads the counts of documents, of each TMAA to refresh.
	 */
	public void refreshConnection() {
		for (TmaacConnectionManager connection : connections) {
			if (connection.mustBeRefreshed()) {
				// refresh fires its event even when the TMAA cannot be reached, so listeners see
				// the lost connection.
				connection.refresh();
			}
		}
	}

	/**
	 * Reads the documents waiting for information (pending) and those queued for processing (in progress) of the
	 * given TMAAs that are to be refreshed.
	 */
	public void refreshLiveDocumentsTable(List<FilterInstanceTmaacObject> inProgressList, List<FilterInstanceTmaacObject> pendingList,
			Set<TmaacConnectionManager> failedTmaa, Collection<TmaacConnectionManager> mgrToRefresh) {
		for (TmaacConnectionManager connection : mgrToRefresh) {
			// Connections set not to be refreshed are skipped without being reported as failed.
			if (!connection.mustBeRefreshed()) {
				continue;
			}
			FilterInterface filterInterface = connect(connection, failedTmaa);
			if (filterInterface == null) {
				continue;
			}
			try {
				// Both lists are read before either is appended, so a failure on the second call
				// leaves the caller's lists without any document of this TMAA.
				Vector<FilterInstance> pending = filterInterface.getTreatmentOfFilterList();
				Vector<FilterInstance> inProgress = filterInterface.getReadyFilterList();
				// The treatment list is the pending one and the ready list the in-progress one,
				// the same mapping as the counts of TmaacConnectionManager.refresh.
				pendingList.addAll(wrap(connection, pending));
				inProgressList.addAll(wrap(connection, inProgress));
			} catch (Exception e) {
				fail(connection, failedTmaa, e);
			}
		}
	}

	/**
	 * @return the documents processed by the given TMAAs that are to be refreshed
	 */
	public List<ProcessedFilterLogItemModel> getSentFilterList(Set<TmaacConnectionManager> failedTmaa, Collection<TmaacConnectionManager> mgrToRefresh) {
		List<ProcessedFilterLogItemModel> result = new ArrayList<ProcessedFilterLogItemModel>();
		for (TmaacConnectionManager connection : mgrToRefresh) {
			if (!connection.mustBeRefreshed()) {
				continue;
			}
			FilterInterface filterInterface = connect(connection, failedTmaa);
			if (filterInterface == null) {
				continue;
			}
			try {
				Vector<ProcessedFilterLogItem> items = filterInterface.getSentFilterList();
				for (ProcessedFilterLogItem item : items) {
					result.add(new ProcessedFilterLogItemModel(connection.getTmaaName(), item, connection.getTmaaDisplayName()));
				}
			} catch (Exception e) {
				fail(connection, failedTmaa, e);
			}
		}
		return result;
	}

	public void addRecipients(String[] recipientsToAdd, List<FilterInstanceTmaacObject> filterInstancesToUpdate, Set<TmaacConnectionManager> failedTmaa) {
		// One call per TMAA with all its instances; instances whose TMAA name is unknown are
		// dropped by byTmaa without any failure.
		for (Map.Entry<TmaacConnectionManager, Vector<FilterInstance>> entry : byTmaa(filterInstancesToUpdate).entrySet()) {
			FilterInterface filterInterface = connect(entry.getKey(), failedTmaa);
			if (filterInterface != null) {
				try {
					filterInterface.addRecipients(recipientsToAdd, entry.getValue());
				} catch (Exception e) {
					fail(entry.getKey(), failedTmaa, e);
				}
			}
		}
	}

	public void removeRecipient(String[] recipientsToRemove, FilterInstanceTmaacObject filterInstance, Set<TmaacConnectionManager> failedTmaa) {
		// For an unknown TMAA name connection is null: nothing is sent and nothing is added to
		// failedTmaa.
		TmaacConnectionManager connection = getConnectionManager(filterInstance.getTmaaName());
		FilterInterface filterInterface = connect(connection, failedTmaa);
		if (filterInterface != null) {
			try {
				filterInterface.removeRecipients(recipientsToRemove, filterInstance.getFilterInstance());
			} catch (Exception e) {
				fail(connection, failedTmaa, e);
			}
		}
	}

	public void changePriority(List<FilterInstanceTmaacObject> filterInstancesToUpdate, FilterPriority newPriority, Set<TmaacConnectionManager> failedTmaa) {
		for (Map.Entry<TmaacConnectionManager, Vector<FilterInstance>> entry : byTmaa(filterInstancesToUpdate).entrySet()) {
			FilterInterface filterInterface = connect(entry.getKey(), failedTmaa);
			if (filterInterface != null) {
				try {
					// the message changes the TMAA's own documents (changePriority only changes copies of them)
					filterInterface.execute(new ChangePriorityMessage(newPriority, entry.getValue()));
				} catch (Exception e) {
					fail(entry.getKey(), failedTmaa, e);
				}
			}
		}
	}

	/**
	 * Sends the changes of documents waiting for information to their TMAAs.
	 */
	public void updateFilterInstances(List<FilterInstanceTmaacObject> updatedFilterInstances, Set<TmaacConnectionManager> failedTmaa) {
		// With an empty ready list, each TMAA gets a null ready argument in notifyChanges.
		notifyChanges(updatedFilterInstances, new ArrayList<FilterInstanceTmaacObject>(), failedTmaa);
	}

	/**
	 * Sends to their TMAAs the changes of the documents in treatment and the documents that are ready to be sent.
	 */
	public void notifyChanges(List<FilterInstanceTmaacObject> inTreatment, List<FilterInstanceTmaacObject> ready, Set<TmaacConnectionManager> failedTmaa) {
		Map<TmaacConnectionManager, Vector<FilterInstance>> inTreatmentByTmaa = byTmaa(inTreatment);
		Map<TmaacConnectionManager, Vector<FilterInstance>> readyByTmaa = byTmaa(ready);
		// Each TMAA once, those with instances in treatment first, then those with ready instances
		// only, so a TMAA gets a single call carrying both lists.
		Set<TmaacConnectionManager> tmaas = new java.util.LinkedHashSet<TmaacConnectionManager>(inTreatmentByTmaa.keySet());
		tmaas.addAll(readyByTmaa.keySet());
		for (TmaacConnectionManager connection : tmaas) {
			FilterInterface filterInterface = connect(connection, failedTmaa);
			if (filterInterface != null) {
				try {
					// A TMAA present in one map only gets null for the other list, since Map.get
					// returns null for a missing key.
					filterInterface.notifyChanges(inTreatmentByTmaa.get(connection), readyByTmaa.get(connection));
				} catch (Exception e) {
					fail(connection, failedTmaa, e);
				}
			}
		}
	}

	private Map<TmaacConnectionManager, Vector<FilterInstance>> byTmaa(List<FilterInstanceTmaacObject> filterInstances) {
		// LinkedHashMap keeps the TMAAs in the order of their first instance, and each Vector
		// keeps the order of the input list.
		Map<TmaacConnectionManager, Vector<FilterInstance>> result = new java.util.LinkedHashMap<TmaacConnectionManager, Vector<FilterInstance>>();
		for (FilterInstanceTmaacObject filterInstance : filterInstances) {
			TmaacConnectionManager connection = getConnectionManager(filterInstance.getTmaaName());
			if (connection != null) {
				// Example: instances [A1, B1, A2] give {A: [A1, A2], B: [B1]}.
				result.computeIfAbsent(connection, c -> new Vector<FilterInstance>()).add(filterInstance.getFilterInstance());
			}
		}
		return result;
	}

	private static List<FilterInstanceTmaacObject> wrap(TmaacConnectionManager connection, List<FilterInstance> filterInstances) {
		List<FilterInstanceTmaacObject> result = new ArrayList<FilterInstanceTmaacObject>();
		for (FilterInstance filterInstance : filterInstances) {
			// Each wrapped instance keeps the TMAA name, which byTmaa and removeRecipient later
			// use to send its changes back to the same TMAA.
			result.add(new FilterInstanceTmaacObject(connection.getTmaaName(), filterInstance, connection.getTmaaDisplayName()));
		}
		return result;
	}

	private static FilterInterface connect(TmaacConnectionManager connection, Set<TmaacConnectionManager> failedTmaa) {
		// verifyConnection pings, and connects again when the ping fails, so a lost link recovers
		// on the next call.
		if (connection != null && connection.verifyConnection()) {
			return connection.getFilterInterface();
		}
		if (connection != null) {
			failedTmaa.add(connection);
		}
		return null;
	}

	private static void fail(TmaacConnectionManager connection, Set<TmaacConnectionManager> failedTmaa, Exception e) {
		LOGGER.error("Call to " + connection.getTmaaName() + " failed", e);
		// Dropping the remote stubs makes the next verifyConnection look them up again instead of
		// pinging a stale one.
		connection.disconnect();
		failedTmaa.add(connection);
	}
}
