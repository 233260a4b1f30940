/*
 * Carries user properties and presets out with a target owner, an owner id and the user asking,
 * and carries back the promoted properties and presets. The five request fields lead the stream
 * and the two result fields follow; readData mirrors writeData field for field.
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
 * Copies user properties and presets to another owner (user, role, default).
 */
public class PromoteUserPreferencesMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private Collection<UserProperty> properties;
	private Collection<PresetData> presets;
	private UserPropertyOwner owner;
	private String ownerId;
	private UserInstance connectedUser;
	/**
	 * The two result collections have setters only; on the receiving side they get values only
	 * from readData.
	 */
	private Collection<UserProperty> promotedProperties;
	private Collection<PresetData> promotedPresetData;

	public Collection<UserProperty> getProperties() {
		return properties;
	}

	public Collection<PresetData> getPresets() {
		return presets;
	}

	public UserPropertyOwner getOwner() {
		return owner;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public UserInstance getConnectedUser() {
		return connectedUser;
	}

	public void setPromotedProperties(Collection<UserProperty> promotedProperties) {
		this.promotedProperties = promotedProperties;
	}

	public void setPromotedPresetData(Collection<PresetData> promotedPresetData) {
		this.promotedPresetData = promotedPresetData;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(properties);
		oos.writeObject(presets);
		// owner is written as an object, so its type must be serialisable or this write throws
		// NotSerializableException.
		oos.writeObject(owner);
		oos.writeObject(ownerId);
		oos.writeObject(connectedUser);
		oos.writeObject(promotedProperties);
		oos.writeObject(promotedPresetData);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		// The collection casts are unchecked: a Collection of any element type passes here.
		properties = (Collection<UserProperty>) TMSerialiser.getNextObject(ois, serialTag);
		presets = (Collection<PresetData>) TMSerialiser.getNextObject(ois, serialTag);
		owner = (UserPropertyOwner) TMSerialiser.getNextObject(ois, serialTag);
		ownerId = (String) TMSerialiser.getNextObject(ois, serialTag);
		connectedUser = (UserInstance) TMSerialiser.getNextObject(ois, serialTag);
		// Example: a peer that wrote only the five request fields makes this read hit the end TAG,
		// so both promoted collections stay null.
		promotedProperties = (Collection<UserProperty>) TMSerialiser.getNextObject(ois, serialTag);
		promotedPresetData = (Collection<PresetData>) TMSerialiser.getNextObject(ois, serialTag);
	}
}
