package lorratec.util;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

/**
 * Checks that a host answers, as a ping would (ICMP echo when allowed, else a TCP connection to
 * the echo port, as {@link InetAddress#isReachable(int)} does).
 */
public class PingSimulator {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** Time given to the host to answer, in ms */
	private static final int PING_TIMEOUT_MS = 3000;

	private PingSimulator() {
	}

	/**
	 * @param host name or address of the host
	 * @return true when the host answers within the timeout
	 */
	public static boolean ping(String host) {
		// InetAddress.getByName("") resolves to the loopback address, so a blank host is refused
		// before any lookup.
		if (host == null || host.trim().isEmpty()) {
			return false;
		}
		try {
			return InetAddress.getByName(host.trim()).isReachable(PING_TIMEOUT_MS);
		} catch (IOException e) {
			LOGGER.debug("PingSimulator: ping of [" + host + "] failed: " + e);
			return false;
		}
	}
}
