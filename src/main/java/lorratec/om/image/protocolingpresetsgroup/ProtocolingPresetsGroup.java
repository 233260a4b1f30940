/*
 * Names a preset group after a folder and registers that folder as a source with the shared
 * display-layout and hanging-protocol singletons, keeping a reference to each. A null folder gives
 * a group with a null name that registers nothing.
 */
package lorratec.om.image.protocolingpresetsgroup;

import java.io.File;

import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.DisplayLayoutManager;

public class ProtocolingPresetsGroup {
	public static final String MAMMO_PRESETS_GROUP = "mammo";
	private DisplayLayoutManager displayLayoutManager;
	private HangingProtocolManager hangingProtocolManager;
	private String group;

	public ProtocolingPresetsGroup(File dir) {
		this.group = dir != null ? dir.getName() : null;

		DisplayLayoutManager layoutManager = DisplayLayoutManager.getInstance();
		displayLayoutManager = layoutManager;
		// The layout manager takes a folder only while it has no source, so the first folder given
		// to it stays its source; the hanging-protocol manager takes every folder.
		if (dir != null && layoutManager.getSource() == null) {
			layoutManager.addSource(dir);
		}

		HangingProtocolManager manager = HangingProtocolManager.getInstance();
		hangingProtocolManager = manager;
		if (dir != null) {
			manager.addSource(dir);
		}
	}

	public DisplayLayoutManager getDisplayLayoutManager() {
		return displayLayoutManager;
	}

	public HangingProtocolManager getHangingProtocolManager() {
		return hangingProtocolManager;
	}

	public String getGroup() {
		return group;
	}

}
