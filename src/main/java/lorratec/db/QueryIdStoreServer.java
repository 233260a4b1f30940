package lorratec.db;

import java.sql.Statement;
import java.util.HashMap;

/**
 * This class stores query ids and their associated database statements.
 *
 */
public class QueryIdStoreServer {
	/**
	 * Created lazily on first getInstance and shared by all callers.
	 */
	private static QueryIdStoreServer instance = null;
	private HashMap<String, Statement> map = null;

	private QueryIdStoreServer() {
		map = new HashMap<String, Statement>();
	}

	public static synchronized QueryIdStoreServer getInstance() {
		if (instance == null) {
			instance = new QueryIdStoreServer();
		}
		return instance;
	}

	/**
	 * Adds a queryId and associated database statement to the query store.
	 * If queryId already exists as a key, simply replace the value (note: keys have to be unique).
	 *
	 * @param queryId
	 * @param statement
	 */
	public synchronized void addQueryId(String queryId, Statement statement) {
		// A repeated queryId replaces the earlier statement without closing it.
		map.put(queryId, statement);
	}

	/**
	 * Remove a query id, Statement pair from the QueryIdStore
	 *
	 * @param queryId
	 */
	public synchronized void removeQueryId(String queryId) {
		if (map != null) {
			map.remove(queryId);
		}
	}

	/**
	 * Return the Statement associated with a queryId from the map.
	 *
	 * @param queryId
	 */
	public synchronized Statement getStatementForQueryId(String queryId) {
		// Returns null for an unknown or removed queryId.
		return map.get(queryId);
	}

}
