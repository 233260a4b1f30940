package lorratec.db;

import java.io.Serializable;

/**
 * A query sent to remote servers: its unique id and the servers (logins separated by commas) it
 * was sent to, kept so that the query can be cancelled later.
 */
public class QueryIdInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are final and are strings, so an instance never changes once built.
	 */
	private final String queryId;

	private final String server;

	public QueryIdInfo(String queryId, String server) {
		this.queryId = queryId;
		this.server = server;
	}

	/**
	 * Copy constructor.
	 */
	public QueryIdInfo(QueryIdInfo info) {
		// A null info throws NullPointerException; sharing the immutable strings makes a full
		// copy.
		this(info.getQueryId(), info.getServer());
	}

	public String getQueryId() {
		return queryId;
	}

	public String getServer() {
		return server;
	}

	@Override
	public String toString() {
		return "query [" + queryId + "] on [" + server + "]";
	}
}
