/*
 * Carries a list of user instances, a preset category and a preset name out and a list of presets
 * back; the four fields are streamed in declaration order.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.PresetData;
import lorratec.generic.userPreferences.UserInstance;

/**
 * Asks the preset of the given category and name of each user instance.
 */
public class GetPresetListMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private List<UserInstance> userInstance;
	private String presetCategory;
	private String presetName;
	private List<PresetData> presets;

	public List<UserInstance> getUserInstance() {
		return userInstance;
	}

	public String getPresetCategory() {
		return presetCategory;
	}

	public String getPresetName() {
		return presetName;
	}

	public void setPresets(List<PresetData> presets) {
		this.presets = presets;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(userInstance);
		oos.writeObject(presetCategory);
		oos.writeObject(presetName);
		// presets is written even when it has not been set; ObjectOutputStream writes a null as a
		// null reference, which reads back as null.
		oos.writeObject(presets);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		// The casts to List check only the list type; a list holding other element types passes
		// here and fails later where elements are used.
		userInstance = (List<UserInstance>) TMSerialiser.getNextObject(ois, serialTag);
		presetCategory = (String) TMSerialiser.getNextObject(ois, serialTag);
		presetName = (String) TMSerialiser.getNextObject(ois, serialTag);
		// A peer that stops after presetName leaves presets null through the EndTAGException path
		// of the base class.
		presets = (List<PresetData>) TMSerialiser.getNextObject(ois, serialTag);
	}
}
