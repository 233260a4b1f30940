package lorratec.service;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.momo.momo;
import lorratec.profile.entityProfile;

/**
 * Keeps one open connection (momo) per remote server, opened on first use under the login of the
 * owner, so that the messages to a server reuse the same session.
 */
public class RemoteMomoWallet {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** The login the connections are opened with. */
	private final String ownerLogin;

	/**
	 * A plain HashMap; every access to it is made while holding the wallet lock.
	 */
	private final Map<String, momo> momos = new HashMap<>();

	public RemoteMomoWallet(String ownerLogin) {
		this.ownerLogin = ownerLogin;
	}

	/**
	 * The connection to the server, opened when there is none yet.
	 * 
	 * @param server the lorratec name of the server
	 * @throws Exception if the server has no profile or cannot be connected to
	 */
	public synchronized momo getRemoteServerMomo(String server) throws Exception {
		momo m = momos.get(server);
		if (m == null) {
			entityProfile destProfile = entityProfile.findProfile(server);
			if (destProfile == null) {
				throw new Exception("No profile found for the remote server [" + server + "]");
			}
			// The connection is cached only after it is built. If building fails, nothing is
			// stored and the next call tries again.
			m = new momo(ownerLogin, null, destProfile.getIp(), destProfile.getPort(), destProfile.getLogin());
			momos.put(server, m);
		}
		return m;
	}

	/**
	 * Closes the connection to the server, if any, and opens a new one.
	 */
	public synchronized momo restartRemoteServerMomo(String server) throws Exception {
		// Removed from the map before closing, so no other caller can get the closing connection.
		momo old = momos.remove(server);
		if (old != null) {
			closeQuietly(server, old);
		}
		return getRemoteServerMomo(server);
	}

	/**
	 * Closes every connection of the wallet.
	 */
	public void closeAll() {
		List<Map.Entry<String, momo>> entries;
		// The connections are copied and the map cleared under the lock, then closed outside it. A
		// connection opened after the clear is not closed by this call.
		synchronized (this) {
			entries = new ArrayList<>(momos.entrySet());
			momos.clear();
		}
		for (Map.Entry<String, momo> entry : entries) {
			closeQuietly(entry.getKey(), entry.getValue());
		}
	}

	private void closeQuietly(String server, momo m) {
		try {
			m.close();
		} catch (RuntimeException e) {
			LOGGER.warn("Impossible to close the connection to the remote server [" + server + "]: " + e);
		}
	}
}
