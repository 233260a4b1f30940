/*
 * Directory-based preset manager for quick-text sequences, using the customLabelSequence folder
 * and file extension. Each constructor registers the new manager, and createPreset produces empty
 * presets for reading.
 */
package lorratec.om.image.layer.quicktext;

import java.io.File;
import java.util.Collections;
import java.util.List;

import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

public class CustomSequenceGeneratorPresetManager extends PresetManager {

	private static CustomSequenceGeneratorPresetManager instance;

	private CustomSequenceGeneratorPresetManager() {

		super();
		registerPresetManager(this);
	}

	public CustomSequenceGeneratorPresetManager(File directory) {

		super(directory);
		registerPresetManager(this);
	}

	/**
	 * Lazily creates one shared instance with the default location on first call and returns it
	 * afterwards.
	 */
	public static CustomSequenceGeneratorPresetManager getPresetManager() {

		if (instance == null) {
			instance = new CustomSequenceGeneratorPresetManager();
		}

		return instance;
	}

	@Override
	protected Info createPreset() {

		return new CustomSequenceGeneratorPreset();
	}

	private static final String EXTENSION = ".customLabelSequence";
	private static final String FOLDER_NAME = "customLabelSequence";

	@Override
	public List<String> getExtension() {

		return Collections.singletonList(EXTENSION);
	}

	@Override
	public String getDirectory() {

		return FOLDER_NAME;
	}
}
