/*
 * Carries a site name out and the default preferences of that site back, written site first and
 * preferences second.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserPreferences;

/**
 * Asks the default preferences of a site.
 */
public class GetDefaultPreferencesMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private String site;
	private UserPreferences preferences;

	/**
	 * Deserialisation does not run this constructor; there both fields come from readData.
	 */
	public GetDefaultPreferencesMessage() {
	}

	public String getSite() {
		return site;
	}

	public void setPreferences(UserPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(site);
		oos.writeObject(preferences);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		site = (String) TMSerialiser.getNextObject(ois, serialTag);
		// If the peer wrote only site, this read meets the end TAG and preferences stays null.
		preferences = (UserPreferences) TMSerialiser.getNextObject(ois, serialTag);
	}
}
