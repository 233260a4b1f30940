package lorratec.om.image;

import java.util.List;

/**
 * An abstract class for a storage where the PresetManager can read and save
 * presets. A source can be optionnaly writable. Every source defines some predefined
 * presets that can't be modified/stored nor deleted.
 * 
 *
 */

public abstract class PresetManagerSource {
	/**
	 * The manager using this source. 
	 */
	protected PresetManager manager;
	
	/**
	 * Construct a preset Source for a given manager.
	 * @param manager the manager using this source
	 */
	public PresetManagerSource (PresetManager manager) {
		// The manager is kept so that subclasses can reach it.
		this.manager = manager; 
	}
	/**
	 * Return a list of the current presets for the presenter/storage. 
	 * @return a list of the current presets for the source.
	 */
	protected abstract List<Info> getPresets(); 
	
	/**
	 * Modify the preset in the storage. The preset modify is already added in the
	 * list given by getPresets().
	 * 
	 * @param newObject the modified object
	 * @return true if the modification is successfull, false if an error occurs.
	 */
	protected abstract boolean modifyPreset(Info newObject); 
	
	
	/**
	 * Save the preset in the storage. The preset save is already added in the
	 * list given by getPresets().
	 * 
	 * @param newObject the preset to save
	 * @return true if the save is successfull, false if an error occurs.
	 */
	protected abstract boolean savePreset(Info newObject);
	
	/**
	 * Delete the preset in the storage. The preset delete is already deleted in the
	 * list given by getPresets().
	 * 
	 * @param oldObject the preset to delete in the source.
	 * @return true if the delete is successfull, false if an error occurs.
	 */
	protected abstract boolean deletePreset(Info oldObject);
	
	/** 
	 * Save the entire list of the preset of the specified source. 
	 * @return true if the save is in the source has been successfull. 
	 */
	protected abstract boolean saveAllPresets(); 
	
	/**
	 * Return the predefined color information for a group. This 
	 * color information can't be modify/delete/created. 
	 * 
	 * @return the group where the predefined colors are save. 
	 */
	protected abstract String getPredefinedGroup ();
}
