package lorratec.om.image;

import java.util.ArrayList;
import java.util.List;

import lorratec.generic.thisLorratecApplication;

/**
 * Special preset source for legacy. This source loads the definition 
 * of presets from the mammo.indexname.customNamers property
 *
 */
public class PresetManagerSourceProperty extends PresetManagerSource {

	/**
	 * Constructor
	 * @param manager the preset manager  
	 */
	public PresetManagerSourceProperty(PresetManager manager) {
		super(manager);
	}

	@Override
	protected List<Info> getPresets() {
		//check the "custom namer" property
		String xmlPreset = thisLorratecApplication.getProperties("mammo.indexname.customNamers");
		List<Info> result = new ArrayList<>();

		// Yields at most one preset, built from the property's XML. An empty property gives an
		// empty list.
		if (!xmlPreset.isEmpty()) {
			InstanceDisplayLayout preset = InstanceDisplayLayoutManager.getInstance().createPresetFromString(xmlPreset);
			result.add(preset);
		}

		return result;
	}

	@Override
	protected boolean modifyPreset(Info preset) {
		return false;
	}

	@Override
	protected boolean savePreset(Info preset) {
		return false;
	}

	@Override
	protected boolean deletePreset(Info preset) {
		return false;
	}

	@Override
	protected boolean saveAllPresets() {
		return false;
	}

	@Override
	protected String getPredefinedGroup() {
		return null;
	}

}
