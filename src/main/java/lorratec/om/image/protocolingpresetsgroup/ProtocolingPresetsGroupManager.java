/*
 * Builds the list of preset groups once, when the class loads. It holds a default group with no
 * folder, followed by one group for each accepted subfolder of data/preconfiguredPresets under the
 * localBasePath property. Groups are then looked up by name.
 */
package lorratec.om.image.protocolingpresetsgroup;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;

public final class ProtocolingPresetsGroupManager {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final ProtocolingPresetsGroupManager INSTANCE = new ProtocolingPresetsGroupManager();

	private List<ProtocolingPresetsGroup> sets = new ArrayList<ProtocolingPresetsGroup>();

	public static ProtocolingPresetsGroupManager getInstance() {
		return INSTANCE;
	}

	private ProtocolingPresetsGroupManager() {
		sets.add(new ProtocolingPresetsGroup(null));
		File pathFile = new File(new File(thisLorratecApplication
		    .getProperties("localBasePath"), "data"), "preconfiguredPresets");
		// With no presets folder, only the default group exists; the error is logged only under
		// the mammo capability.
		if (!pathFile.exists()) {
			if (Capabilities.isMammo()) {
				LOGGER.error("Specified path does not exist: " + pathFile.getAbsolutePath());
			}
			return;
		}

		File[] subDirs = pathFile.listFiles();
		if (subDirs != null) {
			for (File file : subDirs) {
				// The mammo folder is loaded only with the mammo capability; every other subfolder
				// becomes a group, and plain files are skipped.
				if (file == null
				    || file.isDirectory()
				    && (!file.getName().equals(ProtocolingPresetsGroup.MAMMO_PRESETS_GROUP)
				    || Capabilities.isMammo())) {
					ProtocolingPresetsGroup presets = new ProtocolingPresetsGroup(file);
					sets.add(presets);
				}
			}
		}
	}

	public ProtocolingPresetsGroup getPresets(String groupName) {
		for (ProtocolingPresetsGroup set : sets) {
			// A null name matches the default group, which is first in the list; other names match
			// case-insensitively, so "MAMMO" finds the "mammo" group. Null is returned when
			// nothing matches.
			if (set.getGroup() == null && groupName == null
			    || set.getGroup() != null && set.getGroup().equalsIgnoreCase(groupName)) {
				return set;
			}
		}
		return null;
	}

	public boolean isEmpty() {
		// Every group returns the same hanging-protocol singleton, so this loop tests one preset
		// count; any count above zero means not empty.
		for (ProtocolingPresetsGroup set : sets) {
			if (set.getHangingProtocolManager().getNumberOfPreset() > 0) {
				return false;
			}
		}
		return true;
	}
}
