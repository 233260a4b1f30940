/*
 * Carries a collection of presets to delete and the user asking for it through a remote service
 * call. Both fields sit between start and end TAGs built from the full class name, so moving or
 * renaming this class changes the TAGs a peer looks for.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.PresetData;
import lorratec.generic.userPreferences.UserInstance;

/**
 * Deletes presets.
 */
public class DeletePresetsMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private Collection<PresetData> presets;
	private UserInstance connectedUser;

	public Collection<PresetData> getPresets() {
		return presets;
	}

	public UserInstance getConnectedUser() {
		return connectedUser;
	}

	public void setPresets(Collection<PresetData> presets) {
		this.presets = presets;
	}

	public void setConnectedUser(UserInstance connectedUser) {
		this.connectedUser = connectedUser;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		// presets then connectedUser is the stream layout, and readData reads by position, so both
		// methods must change together.
		oos.writeObject(presets);
		oos.writeObject(connectedUser);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		// The cast checks only that the object is a Collection; the PresetData element type is not
		// checked until elements are used.
		presets = (Collection<PresetData>) TMSerialiser.getNextObject(ois, serialTag);
		connectedUser = (UserInstance) TMSerialiser.getNextObject(ois, serialTag);
	}
}
