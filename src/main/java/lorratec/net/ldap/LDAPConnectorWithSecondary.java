/*
 * Sends each LDAP operation to one of two connectors and falls back to the other one when the
 * first cannot be reached. A connector that fails gets the time of its failure recorded, and
 * getConnector avoids it until retryErrorTimeout seconds have passed. disableConnector records
 * failures and getBackupConnector names the alternative. For queries, only a
 * CommunicationException triggers the fallback, and any other NamingException propagates from the
 * first connector. For authentication and connection tests, the fallback depends on the chosen
 * connector's checkConnection result.
 */
package lorratec.net.ldap;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;

public class LDAPConnectorWithSecondary implements LDAPConnector {
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_LDAP);
	/**
	 * Expressed in seconds, because isTimeoutExpired multiplies it by 1000 before comparing it
	 * with elapsed milliseconds.
	 */
	private long retryErrorTimeout = 0;
	private LDAPConnector primaryConnector = null;
	/**
	 * Zero means no failure is recorded, so the connector is immediately eligible again; the same
	 * holds for secondaryTimestampError.
	 */
	private long primaryTimestampError = 0;
	private LDAPConnector secondaryConnector = null;
	private long secondaryTimestampError = 0;
	
	public LDAPConnectorWithSecondary(LDAPConnector primary, LDAPConnector secondary, long timeout) {
		this.retryErrorTimeout = timeout;
		setPrimaryConnector(primary);
		setSecondaryConnector(secondary);
	}

	public void setPrimaryConnector(LDAPConnector primary) {
		this.primaryConnector = primary;
	}

	public LDAPConnector getPrimaryConnector() {
		return this.primaryConnector;
	}

	public void setSecondaryConnector(LDAPConnector secondary) {
		this.secondaryConnector = secondary;
	}

	public LDAPConnector getSecondaryConnector() {
		return this.secondaryConnector;
	}

	@Override
	public List<SearchResult> query(String base, String filter, List<String> attributes) throws NamingException {
		LDAPConnector connector = getConnector();
		try {
			return connector.query(base, filter, attributes);

		}
		catch (CommunicationException e) {
			// The backup is tried only once. If it also fails, it is marked as failed too, and its
			// exception is rethrown to the caller.
			LOGGER.warn("LDAP : Unable to contact the LDAP server [" + connector + "] + to perform the query, trying with the backup", e);
			disableConnector(connector);
			try {
				connector = getBackupConnector(connector);
				return connector.query(base, filter, attributes);
			}
			catch (CommunicationException eb) {
				LOGGER.error("LDAP : Unable to contact the LDAP server [" + connector + "] + to perform the query. Processing failed!", eb);
				disableConnector(connector);
				throw eb;
			}
		}
	}

	@Override
	public List<SearchResult> nonPaginatedQuery(String base, String filter, List<String> attributes) throws NamingException {
		LDAPConnector connector = getConnector();
		try {
			return connector.nonPaginatedQuery(base, filter, attributes);

		}
		catch (CommunicationException e) {
			LOGGER.warn("LDAP : Unable to contact the LDAP server [" + connector + "] + to perform the query, trying with the backup", e);
			disableConnector(connector);
			try {
				connector = getBackupConnector(connector);
				return connector.nonPaginatedQuery(base, filter, attributes);
			}
			catch (CommunicationException eb) {
				LOGGER.error("LDAP : Unable to contact the LDAP server [" + connector + "] + to perform the query. Processing failed!", eb);
				disableConnector(connector);
				throw eb;
			}
		}
	}

	@Override
	public List<SearchResult> paginatedQuery(String base, String filter, List<String> attributes) throws NamingException {
		LDAPConnector connector = getConnector();
		try {
			return connector.paginatedQuery(base, filter, attributes);

		}
		catch (CommunicationException e) {
			LOGGER.warn("LDAP : Unable to contact the LDAP server [" + connector + "] + to perform the query, trying with the backup", e);
			disableConnector(connector);
			try {
				connector = getBackupConnector(connector);
				return connector.paginatedQuery(base, filter, attributes);
			}
			catch (CommunicationException eb) {
				LOGGER.error("LDAP : Unable to contact the LDAP server [" + connector + "] + to perform the query. Processing failed!", eb);
				disableConnector(connector);
				throw eb;
			}
		}
	}

	@Override
	public boolean checkAuthentication(String user, String password) {
		LDAPConnector connector = getConnector();
		// Reachability is tested first, so a reachable server that rejects the credentials returns
		// false directly and causes no fallback.
		if (connector.checkConnection()) {
			return connector.checkAuthentication(user, password);
		}

		LOGGER.warn("LDAP : Unable to contact the LDAP server [" + connector + "] + to perform authentication, trying with the backup");
		disableConnector(connector);
		connector = getBackupConnector(connector);
		if (connector.checkConnection()) {
			return connector.checkAuthentication(user, password);
		}
		else {
			LOGGER.error("LDAP : Unable to contact the LDAP server [" + connector + "] + to perform authentication. Processing failed!");
			disableConnector(connector);
			return false;
		}
	}

	@Override
	public boolean checkConnection() {
		LDAPConnector connector = getConnector();
		if (connector.checkConnection()) {
			return true;
		}

		disableConnector(connector);
		connector = getBackupConnector(connector);
		if (connector.checkConnection()) {
			return true;
		}

		disableConnector(connector);
		return false;
	}

	private LDAPConnector getConnector() {
		// The primary is preferred whenever it has no recorded failure or its failure is older
		// than the timeout.
		if (this.primaryConnector != null && isTimeoutExpired(this.primaryTimestampError)) {
			return this.primaryConnector;
		}

		if (this.secondaryConnector != null && isTimeoutExpired(this.secondaryTimestampError)) {
			return this.secondaryConnector;
		}

		// When both connectors failed within the timeout, the one whose failure is older is
		// chosen. For example, a primary failure at 1000 ms and a secondary failure at 2000 ms
		// give the primary.
		return (this.secondaryConnector == null || this.primaryTimestampError < this.secondaryTimestampError) ? this.primaryConnector : this.secondaryConnector;
	}

	private LDAPConnector getBackupConnector(LDAPConnector connector) {
		// Connectors are compared by identity, so any connector that is not the primary one is
		// mapped to the primary.
		return (connector == this.primaryConnector) ? this.secondaryConnector : this.primaryConnector;
	}

	private void disableConnector(LDAPConnector connector) {
		if (connector == this.primaryConnector) {
			this.primaryTimestampError = System.currentTimeMillis();
		}
		else if (connector == this.secondaryConnector) {
			this.secondaryTimestampError = System.currentTimeMillis();
		}
	}

	private boolean isTimeoutExpired(long timestamp) {
		// With a timeout of 30, a connector that failed at time t becomes eligible once more than
		// 30000 ms have elapsed since t.
		return (timestamp == 0 || System.currentTimeMillis() - timestamp > this.retryErrorTimeout * 1000);
	}

	public String toString() {
		return "multiConnector(" + this.primaryConnector + " - " + this.secondaryConnector + ")";
	}
}
