/*
 * Asks for a user instance by userId or login for a site and carries back the instance, its
 * preferences, the default preferences and a digested password. The three request fields lead the
 * stream and the four answer fields follow, in one order shared by writeData and readData.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.generic.userPreferences.UserPreferences;

/**
 * Asks a user instance, by id or else by login, with its preferences, its default preferences and its digested password.
 */
public class GetCompleteUserInfoMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	/**
	 * userId, login and site have getters only; the four answer fields below have setters only.
	 */
	private String userId;
	private String login;
	private String site;
	private UserInstance userInstance;
	private UserPreferences preferences;
	private UserPreferences defaultPreferences;
	private String digestedPassword;

	public String getUserId() {
		return userId;
	}

	public String getLogin() {
		return login;
	}

	public String getSite() {
		return site;
	}

	public void setUserInstance(UserInstance userInstance) {
		this.userInstance = userInstance;
	}

	public void setPreferences(UserPreferences preferences) {
		this.preferences = preferences;
	}

	public void setDefaultPreferences(UserPreferences defaultPreferences) {
		this.defaultPreferences = defaultPreferences;
	}

	public void setDigestedPassword(String digestedPassword) {
		this.digestedPassword = digestedPassword;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(userId);
		oos.writeObject(login);
		oos.writeObject(site);
		oos.writeObject(userInstance);
		oos.writeObject(preferences);
		oos.writeObject(defaultPreferences);
		// digestedPassword is written last, so a peer whose readData ends at defaultPreferences
		// skips it through the end TAG seek.
		oos.writeObject(digestedPassword);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		// Reads are positional: the nth getNextObject returns the nth object written, so inserting
		// a field anywhere but the end shifts every later cast.
		userId = (String) TMSerialiser.getNextObject(ois, serialTag);
		login = (String) TMSerialiser.getNextObject(ois, serialTag);
		site = (String) TMSerialiser.getNextObject(ois, serialTag);
		userInstance = (UserInstance) TMSerialiser.getNextObject(ois, serialTag);
		preferences = (UserPreferences) TMSerialiser.getNextObject(ois, serialTag);
		defaultPreferences = (UserPreferences) TMSerialiser.getNextObject(ois, serialTag);
		// Example: a stream holding only userId, login and site makes the fourth read hit the end
		// TAG, so all four answer fields stay null.
		digestedPassword = (String) TMSerialiser.getNextObject(ois, serialTag);
	}
}
