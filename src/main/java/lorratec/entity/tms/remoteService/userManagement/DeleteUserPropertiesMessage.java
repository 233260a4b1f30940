/*
 * Carries user properties to delete, the user asking for it and a site. Properties are given at
 * construction while connectedUser and site are set afterwards, and all three are streamed in that
 * order between the class's TAGs.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.generic.userPreferences.UserProperty;

/**
 * Deletes user properties; the answer holds the properties as they are after the deletion.
 */
public class DeleteUserPropertiesMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private Collection<UserProperty> properties;
	private UserInstance connectedUser;
	private String site;

	/**
	 * Java does not run this constructor when deserialising this Serializable class, so on the
	 * receiving side properties is filled by readData instead.
	 */
	public DeleteUserPropertiesMessage(Collection<UserProperty> properties) {
		this.properties = properties;
	}

	public Collection<UserProperty> getProperties() {
		return properties;
	}

	public UserInstance getConnectedUser() {
		return connectedUser;
	}

	public String getSite() {
		return site;
	}

	public void setConnectedUser(UserInstance connectedUser) {
		this.connectedUser = connectedUser;
	}

	public void setSite(String site) {
		this.site = site;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(properties);
		oos.writeObject(connectedUser);
		// site is written last: a peer whose readData stops after connectedUser skips it by
		// seeking the end TAG.
		oos.writeObject(site);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		properties = (Collection<UserProperty>) TMSerialiser.getNextObject(ois, serialTag);
		connectedUser = (UserInstance) TMSerialiser.getNextObject(ois, serialTag);
		// Example: a stream holding only properties and connectedUser makes this read hit the end
		// TAG, so site stays null.
		site = (String) TMSerialiser.getNextObject(ois, serialTag);
	}
}
