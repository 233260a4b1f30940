/*
 * A request message carrying a client's version, home flag, ip, host name, TM address and a string
 * property map. writeData and readData move these six values one object at a time, in one fixed
 * order.
 */
package lorratec.upgrade;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import lorratec.db.TMSerialiser;
import lorratec.entity.tms.remoteService.userManagement.AbstractRemoteServiceMessage;

public class CheckIfUpgradeNeededMessage extends AbstractRemoteServiceMessage  {

	private static final long serialVersionUID = -1506570237777912126L;
	private String clientVersion = null;
	private boolean TMHome = false;
	private String clientIp = null;
	private String clientHostName;
	private String clientTmAddress = null;
	/**
	 * The constructor replaces this empty map with its argument, which may be null.
	 */
	private Map<String, String> properties = new HashMap<String, String>();

	public CheckIfUpgradeNeededMessage(String clientVersion, boolean TMHome, String clientIp, String clientHostName, String clientTmAddress, Map<String, String> properties) {

		this.clientVersion = clientVersion;
		this.TMHome = TMHome;
		this.clientIp = clientIp;
		this.clientHostName = clientHostName;
		this.clientTmAddress = clientTmAddress;
		this.properties = properties;

	}

	public String getClientVersion() {
		return clientVersion;
	}

	public boolean getTMHome() {
		return TMHome;
	}

	public String getClientIp() {
		return clientIp;
	}

	public String getClientHostName() {
		return clientHostName;
	}

	public String getClientTmAddress() {
		return clientTmAddress;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * The read order must match writeData exactly, because values are taken by position from the
	 * stream. TMHome is unboxed, so a null in that slot throws a NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	protected void readData(ObjectInputStream ois, String serialTag) throws Exception {
		clientVersion = (String) TMSerialiser.getNextObject(ois, serialTag);
		TMHome = ((Boolean) TMSerialiser.getNextObject(ois, serialTag)).booleanValue();
		clientIp = (String) TMSerialiser.getNextObject(ois, serialTag);
		clientHostName = (String) TMSerialiser.getNextObject(ois, serialTag);
		clientTmAddress = (String) TMSerialiser.getNextObject(ois, serialTag);
		properties = (Map<String, String>) TMSerialiser.getNextObject(ois, serialTag);
	}

	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(clientVersion);
		// The boolean is autoboxed to a Boolean, which readData casts back.
		oos.writeObject(TMHome);
		oos.writeObject(clientIp);
		oos.writeObject(clientHostName);
		oos.writeObject(clientTmAddress);
		oos.writeObject(properties);
	}

}
