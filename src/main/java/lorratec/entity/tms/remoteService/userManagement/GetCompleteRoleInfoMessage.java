/*
 * Asks for a user role by roleId and site and carries back the role, its preferences and the
 * default preferences. The two request fields lead the stream and the three answer fields follow,
 * in an order readData repeats.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserPreferences;
import lorratec.generic.userPreferences.UserRole;

/**
 * Asks a user role with its preferences and the default preferences.
 */
public class GetCompleteRoleInfoMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private String roleId;
	private String site;
	/**
	 * The three answer fields have setters only, so after deserialisation they get their values
	 * only from readData.
	 */
	private UserRole userRole;
	private UserPreferences preferences;
	private UserPreferences defaultPreferences;

	public String getRoleId() {
		return roleId;
	}

	public String getSite() {
		return site;
	}

	public void setUserRole(UserRole userRole) {
		this.userRole = userRole;
	}

	public void setPreferences(UserPreferences preferences) {
		this.preferences = preferences;
	}

	public void setDefaultPreferences(UserPreferences defaultPreferences) {
		this.defaultPreferences = defaultPreferences;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(roleId);
		oos.writeObject(site);
		oos.writeObject(userRole);
		oos.writeObject(preferences);
		// defaultPreferences is last, so a peer that knows only the first four fields skips it by
		// seeking the end TAG.
		oos.writeObject(defaultPreferences);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		roleId = (String) TMSerialiser.getNextObject(ois, serialTag);
		site = (String) TMSerialiser.getNextObject(ois, serialTag);
		userRole = (UserRole) TMSerialiser.getNextObject(ois, serialTag);
		preferences = (UserPreferences) TMSerialiser.getNextObject(ois, serialTag);
		// A stream that stops after preferences leaves defaultPreferences null here.
		defaultPreferences = (UserPreferences) TMSerialiser.getNextObject(ois, serialTag);
	}
}
