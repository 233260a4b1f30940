/*
 * Carries a request to copy preferences from one owner to another, where each owner is an owner
 * kind plus an id, and the connected user goes along with it. The two updated collections are set
 * through setters and travel with the rest, so the same message can carry results back. writeData
 * writes the seven fields in declaration order, and readData must read them in exactly that order.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.PresetData;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.generic.userPreferences.UserProperty;
import lorratec.generic.userPreferences.UserProperty.UserPropertyOwner;

/**
 * Replaces all the properties and presets of an owner with those of another owner.
 */
public class UpdateUserPreferencesFromOtherOwnerMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private UserPropertyOwner fromOwner;
	private String fromOwnerId;
	private UserPropertyOwner toOwner;
	private String toOwnerId;
	private UserInstance connectedUser;
	/**
	 * These stay null until setUpdatedProperties or setUpdatedPresets is called or readData fills
	 * them, and in that case writeObject sends null.
	 */
	private Collection<UserProperty> updatedProperties;
	private Collection<PresetData> updatedPresets;

	public UserPropertyOwner getFromOwner() {
		return fromOwner;
	}

	public String getFromOwnerId() {
		return fromOwnerId;
	}

	public UserPropertyOwner getToOwner() {
		return toOwner;
	}

	public String getToOwnerId() {
		return toOwnerId;
	}

	public UserInstance getConnectedUser() {
		return connectedUser;
	}

	public void setUpdatedProperties(Collection<UserProperty> updatedProperties) {
		this.updatedProperties = updatedProperties;
	}

	public void setUpdatedPresets(Collection<PresetData> updatedPresets) {
		this.updatedPresets = updatedPresets;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(fromOwner);
		oos.writeObject(fromOwnerId);
		oos.writeObject(toOwner);
		oos.writeObject(toOwnerId);
		oos.writeObject(connectedUser);
		oos.writeObject(updatedProperties);
		oos.writeObject(updatedPresets);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		// The owner kinds and ids alternate, "from" before "to". Both ids are Strings, so a
		// swapped read order would pass the casts and exchange source and target.
		fromOwner = (UserPropertyOwner) TMSerialiser.getNextObject(ois, serialTag);
		fromOwnerId = (String) TMSerialiser.getNextObject(ois, serialTag);
		toOwner = (UserPropertyOwner) TMSerialiser.getNextObject(ois, serialTag);
		toOwnerId = (String) TMSerialiser.getNextObject(ois, serialTag);
		connectedUser = (UserInstance) TMSerialiser.getNextObject(ois, serialTag);
		updatedProperties = (Collection<UserProperty>) TMSerialiser.getNextObject(ois, serialTag);
		updatedPresets = (Collection<PresetData>) TMSerialiser.getNextObject(ois, serialTag);
	}
}
