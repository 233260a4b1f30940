/*
 * Holds three values returned after a role is saved: the role, its preferences and the default
 * preferences. The constructor sets all three, writeData writes them as three objects, and
 * readData reads them back one by one in the same order.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserPreferences;
import lorratec.generic.userPreferences.UserRole;

/**
 * Answer to SaveUserRoleMessage: the saved role with its preferences and the default preferences.
 */
public class SaveRoleInfoAnswerMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private UserRole userRole;
	private UserPreferences preferences;
	private UserPreferences defaultPreferences;

	public SaveRoleInfoAnswerMessage(UserRole userRole, UserPreferences preferences, UserPreferences defaultPreferences) {
		this.userRole = userRole;
		this.preferences = preferences;
		this.defaultPreferences = defaultPreferences;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(userRole);
		oos.writeObject(preferences);
		oos.writeObject(defaultPreferences);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		// The reads must follow the write order above. preferences and defaultPreferences are both
		// UserPreferences, so swapping them would still pass both casts and exchange the two
		// values without error.
		userRole = (UserRole) TMSerialiser.getNextObject(ois, serialTag);
		preferences = (UserPreferences) TMSerialiser.getNextObject(ois, serialTag);
		defaultPreferences = (UserPreferences) TMSerialiser.getNextObject(ois, serialTag);
	}
}
