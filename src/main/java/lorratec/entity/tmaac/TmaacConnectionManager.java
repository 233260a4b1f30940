package lorratec.entity.tmaac;

import com.lorratec.log.factory.LoggerFactory;

import java.net.InetAddress;
import java.rmi.Naming;

import org.slf4j.Logger;

import lorratec.entity.tmaa.FilterInterface;
import lorratec.entity.tmaa.FilterInterfaceGeneric;
import lorratec.entity.tmaa.message.GetFilterCountRequestMessage;
import lorratec.entity.tmaa.message.GetFilterCountResponseMessage;
import lorratec.entity.tmaa.message.TmaacLogConnectionMessage;
import lorratec.profile.entityProfile;
import lorratec.util.Language;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventProducer;

/**
 * The connection of the TMAAC to one TM-AutoAcquisition: its FilterDispatcher (FilterInterface) and
 * FilterDispatcherGeneric (FilterInterfaceGeneric), looked up in the RMI registry of the entity profile of the TMAA.
 * It keeps the counts of documents read at the last refresh, and tells its listeners when they or the connection
 * change.
 */
public class TmaacConnectionManager {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** Fired when the connection, or the counts, of a TMAA changed */
	public static class TmaacConnectionManagerEvent extends Event {
		private static final long serialVersionUID = 1L;

		public TmaacConnectionManagerEvent(TmaacConnectionManager source) {
			super(source);
		}
	}

	/** Fired when the TMAA is set to be refreshed or not */
	public static class TmaacRefreshingStatusChangedEvent extends TmaacConnectionManagerEvent {
		private static final long serialVersionUID = 1L;

		public TmaacRefreshingStatusChangedEvent(TmaacConnectionManager source) {
			super(source);
		}
	}

	private final String tmaaName;
	private final DefaultEventProducer eventProducer = new DefaultEventProducer();
	private FilterInterface filterInterface;
	private FilterInterfaceGeneric filterInterfaceGeneric;
	private boolean mustBeRefreshed;
	/**
	 * Counts kept from the last successful read. A failed refresh or a disconnect leaves them
	 * unchanged rather than zeroing them.
	 */
	private int pendingCount;
	private int inTreatmentCount;

	public TmaacConnectionManager(String tmaaName, boolean mustBeRefreshed) {
		this.tmaaName = tmaaName;
		this.mustBeRefreshed = mustBeRefreshed;
	}

	public IEventProducer getEventProducer() {
		return eventProducer;
	}

	public String getTmaaName() {
		return tmaaName;
	}

	public String getTmaaDisplayName() {
		return Language.translate(tmaaName);
	}

	public boolean mustBeRefreshed() {
		return mustBeRefreshed;
	}

	public void setMustBeRefreshed(boolean mustBeRefreshed) {
		// Listeners are told only of a real change; setting the same value again fires nothing.
		if (this.mustBeRefreshed != mustBeRefreshed) {
			this.mustBeRefreshed = mustBeRefreshed;
			eventProducer.fireEvent(new TmaacRefreshingStatusChangedEvent(this));
		}
	}

	public synchronized boolean isConnected() {
		// connect sets both interfaces and disconnect clears both, so testing one is enough once
		// connect has returned.
		return filterInterface != null;
	}

	public synchronized FilterInterface getFilterInterface() {
		return filterInterface;
	}

	public int getPendingCount() {
		return pendingCount;
	}

	public int getInTreatmentCount() {
		return inTreatmentCount;
	}

	/**
	 * Checks the connection with a ping, and connects again when it is lost.
	 * 
	 * @return true when the TMAA answers
	 */
	public synchronized boolean verifyConnection() {
		// A failed ping drops both interfaces, then the same call tries one reconnection below.
		if (filterInterface != null) {
			try {
				filterInterface.ping();
				return true;
			} catch (Exception e) {
				LOGGER.warn("Connection lost with " + tmaaName + ": " + e);
				disconnect();
			}
		}
		// Reached with no interface or after a lost ping: one connection attempt, whose result is
		// the answer.
		return connect();
	}

	/**
	 * Verifies the connection and reads the counts of documents of the TMAA.
	 */
	public void refresh() {
		if (verifyConnection()) {
			try {
				GetFilterCountResponseMessage counts = (GetFilterCountResponseMessage) getFilterInterfaceGeneric()
						.execute(new GetFilterCountRequestMessage());
				// The names differ across the call: pending is the TMAA's treatment count, in
				// treatment is its ready count.
				pendingCount = counts.getTreatmentFilterCount();
				inTreatmentCount = counts.getReadyFilterCount();
			} catch (Exception e) {
				LOGGER.error("Cannot read the document counts of " + tmaaName, e);
				disconnect();
			}
		}
		// Fired after every refresh, connected or not, so the list can redraw the connection state
		// as well as the counts.
		eventProducer.fireEvent(new TmaacConnectionManagerEvent(this));
	}

	/**
	 * Marks the connection as lost: the next verification connects again.
	 */
	public synchronized void disconnect() {
		filterInterface = null;
		filterInterfaceGeneric = null;
	}

	private synchronized FilterInterfaceGeneric getFilterInterfaceGeneric() {
		return filterInterfaceGeneric;
	}

	private synchronized boolean connect() {
		entityProfile profile = entityProfile.findProfile(tmaaName);
		if (profile == null) {
			LOGGER.error("No profile for the TM-AutoAcquisition " + tmaaName);
			return false;
		}
		// Gives "//<ip>:<port>/", to which the two service names are appended, as in
		// "//<ip>:<port>/FilterDispatcher".
		String url = "//" + profile.getIp() + ":" + profile.getPort() + "/";
		try {
			filterInterface = (FilterInterface) Naming.lookup(url + "FilterDispatcher");
			filterInterfaceGeneric = (FilterInterfaceGeneric) Naming.lookup(url + "FilterDispatcherGeneric");
			// After both lookups the TMAA logs who connected: local address, host name and OS
			// user. A failure here counts as a failed connection.
			InetAddress localHost = InetAddress.getLocalHost();
			filterInterfaceGeneric.execute(new TmaacLogConnectionMessage(localHost.getHostAddress(), localHost.getHostName(),
					System.getProperty("user.name")));
			LOGGER.info("Connected to " + tmaaName + " at " + url);
			return true;
		} catch (Exception e) {
			LOGGER.warn("Cannot connect to " + tmaaName + " at " + url + ": " + e);
			// Clears a half-made connection (first lookup done, second failed) so isConnected
			// can't report true.
			disconnect();
			return false;
		}
	}

	@Override
	public String toString() {
		return getTmaaDisplayName();
	}
}
