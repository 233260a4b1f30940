/*
 * Returns a saved user instance together with its preferences and the default preferences. All
 * three are given to the constructor, written by writeData as separate objects and restored by
 * readData in the same order. The two preference fields share a type, so only their position on
 * the stream tells them apart.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.generic.userPreferences.UserPreferences;

/**
 * Answer to SaveUserInfoMessage: the saved user instance with its preferences and default preferences.
 */
public class SaveUserInfoAnswerMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private UserInstance userInstance;
	private UserPreferences preferences;
	private UserPreferences defaultPreferences;

	public SaveUserInfoAnswerMessage(UserInstance userInstance, UserPreferences preferences, UserPreferences defaultPreferences) {
		this.userInstance = userInstance;
		this.preferences = preferences;
		this.defaultPreferences = defaultPreferences;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(userInstance);
		oos.writeObject(preferences);
		oos.writeObject(defaultPreferences);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		userInstance = (UserInstance) TMSerialiser.getNextObject(ois, serialTag);
		// Preferences come before the defaults here, just as in writeData, and both casts would
		// accept either value.
		preferences = (UserPreferences) TMSerialiser.getNextObject(ois, serialTag);
		defaultPreferences = (UserPreferences) TMSerialiser.getNextObject(ois, serialTag);
	}
}
