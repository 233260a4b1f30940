/*
 * Manages DICOM print layout presets, kept as .dcmPrtLayout files in the dicomPrintLayout
 * directory, and a list of recently used layout names stored in the property
 * filmer.layouts.lastUsed. That list is split on commas and capped at five entries.
 * setDefaultPreset records a name in it and saves the user parameter, and getDefaultPreset reads
 * its first entry back. Pruning and destroyInfo both rewrite the stored list, so deleted layouts
 * drop out of it. Callers share one instance through getPresetManager, and every constructor
 * registers the new manager with the base class.
 */
package lorratec.om.image.dicomprint.ui.layout;

import com.lorratec.core.collection.LimitedSizeFifo;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

/**
 * DicomPrintLayout preset manager. Allows to manage layouts: create, delete or open
 */
public class DicomPrintLayoutPresetManager extends PresetManager {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Eagerly built singleton; the private constructor registers it with the base class during
	 * class initialisation.
	 */
	private static final DicomPrintLayoutPresetManager INSTANCE = new DicomPrintLayoutPresetManager();

	private static final String LAST_USED_LAYOUTS_PROPERTY_NAME = "filmer.layouts.lastUsed";
	private static final String OLD_DEFAULT_LAYOUT_PROPERTY_NAME = "defaultDicomPrintLayout";

	public static DicomPrintLayoutPresetManager getPresetManager() {
		return INSTANCE;
	}

	/**
	 * Used only for the singleton; unlike the public constructor, it passes no directory to the
	 * superclass.
	 */
	private DicomPrintLayoutPresetManager() {
		registerPresetManager(this);
	}

	/**
	 * create a new preset manager working on the given directory
	 * 
	 * @param file the preset directory
	 */
	public DicomPrintLayoutPresetManager(File file) {
		super(file);
		registerPresetManager(this);
	}

	@Override
	public List<String> getExtension() {
		return Collections.singletonList(".dcmPrtLayout");
	}

	@Override
	public String getDirectory() {
		return "dicomPrintLayout";
	}

	@Override
	public String getDefaultPreset() {
		LimitedSizeFifo<String> lastUsedPresets = getLastUsedLayoutsAsString();
		if (lastUsedPresets.isEmpty()) {
			return null;
		}

		// Drops leading names that are not blank and no longer defined, both from the stored
		// property and from this local copy, and stops at the first defined or blank entry. For a
		// stored list "A,B" where A was deleted, A is removed and B is returned.
		while (!lastUsedPresets.isEmpty() && !isPresetDefined(lastUsedPresets.get(0)) && !StringUtils.isBlank(lastUsedPresets.get(0))) {
			LOGGER.warn("preset ({}) does not exist, remove from the list of last used layout ({})",
					lastUsedPresets.get(0), LAST_USED_LAYOUTS_PROPERTY_NAME);
			removeUnexistingPreset(lastUsedPresets.get(0));

			lastUsedPresets.remove(0);
		}
		// When nothing usable remains, the old defaultDicomPrintLayout property is tried,
		// defaulting to the first preset's name. If that name is undefined too, the first preset
		// itself is taken, so getAllPreset must not be empty here. The choice is then recorded
		// through setDefaultPreset so the next call finds it in the list.
		if (lastUsedPresets.isEmpty() || StringUtils.isBlank(lastUsedPresets.get(0))) {
			lastUsedPresets
					.add(thisLorratecApplication.getProperties(OLD_DEFAULT_LAYOUT_PROPERTY_NAME, getAllPreset().get(0).getName()));
			if (!isPresetDefined(lastUsedPresets.get(0))) {
				lastUsedPresets.remove(0);
				lastUsedPresets.add(getAllPreset().get(0).getName());
			}
			this.setDefaultPreset(lastUsedPresets.get(0), null);
		}
		return lastUsedPresets.get(0);

	}

	/**
	 * remove tag tagToRemove from the list of last used layout
	 * 
	 * @param tagToRemove the name of the layout to remove from the last used
	 *            layout list
	 */
	private void removeUnexistingPreset(String tagToRemove) {
		// Reads the list afresh from the property rather than using the caller's copy, and writes
		// and saves only when the name was present.
		LimitedSizeFifo<String> lastUsedPresets = getLastUsedLayoutsAsString();
		if (lastUsedPresets.contains(tagToRemove)) {
			lastUsedPresets.remove(tagToRemove);
			thisLorratecApplication.setProperty(LAST_USED_LAYOUTS_PROPERTY_NAME, lastUsedPresets.toString());
			thisLorratecApplication.saveThisUserParameter(null, LAST_USED_LAYOUTS_PROPERTY_NAME);
		}
	}

	/**
	 * get the list of recently used Layouts, the max number of entry is limited by size
	 * 
	 * @return recently used Layouts
	 */
	private LimitedSizeFifo<String> getLastUsedLayoutsAsString() {
		String lastUsedPresetsString = thisLorratecApplication
				.getProperties(LAST_USED_LAYOUTS_PROPERTY_NAME);
		// Splits on commas, and the FIFO keeps at most five names.
		return new LimitedSizeFifo<>(Arrays.asList(lastUsedPresetsString.split("\\,")), 5);
	}

	/**
	 * get the list of recently used Layouts
	 * 
	 * @return recently used Layouts
	 */
	public ArrayList<DicomPrintLayoutInfo> getLastUsedLayouts() {
		ArrayList<DicomPrintLayoutInfo> list = new ArrayList<>();
		for (String presetName : getLastUsedLayoutsAsString()) {
			// Resolves each stored name through getPreset in stored order and casts the result.
			list.add((DicomPrintLayoutInfo) getPreset(presetName));
		}
		return list;
	}

	@Override
	public void setDefaultPreset(String presetName, Frame parent) {
		if (isPresetDefined(presetName)) {
			String lastUsedPresetsString = thisLorratecApplication
					.getProperties(LAST_USED_LAYOUTS_PROPERTY_NAME);
			// Same parsing as getLastUsedLayoutsAsString; the FIFO's add decides where the name
			// goes and which entry is dropped beyond five. Undefined names are only logged, never
			// stored.
			LimitedSizeFifo<String> lastUsedPresets = new LimitedSizeFifo<>(Arrays.asList(lastUsedPresetsString.split("\\,")), 5);
			lastUsedPresets.add(presetName);
			thisLorratecApplication.setProperty(LAST_USED_LAYOUTS_PROPERTY_NAME, lastUsedPresets.toString());
			thisLorratecApplication.saveThisUserParameter(parent, LAST_USED_LAYOUTS_PROPERTY_NAME);
		} else {
			LOGGER.error(
					"Not possible to add the preset ({}) in the list of last used layout ({}) because it does not exist",
					presetName, LAST_USED_LAYOUTS_PROPERTY_NAME);
		}

	}

	@Override
	public void openNewPresetDialog(Frame parent) {
		DicomPrintLayoutPropertiesDialog dlg = new DicomPrintLayoutPropertiesDialog(parent, null);
		dlg.setVisible(true);
	}

	public ListCellRenderer getImageCellRenderer() {
		return new DicomPrintLayoutPresetCellRenderer();
	}

	/**
	 * renderer for cell list
	 */
	private static class DicomPrintLayoutPresetCellRenderer extends PresetCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Layout values get their own icon only when it is non-null, otherwise whatever the
			// superclass set stays; any other value is shown without an icon.
			if ((value instanceof DicomPrintLayoutInfo) && (comp instanceof JLabel)) {
				JLabel label = (JLabel) comp;
				Icon logo = ((DicomPrintLayoutInfo) value).getIcon();
				if (logo != null) {
					label.setIcon(logo);
				}
			} else if (comp instanceof JLabel) {
				((JLabel) comp).setIcon(null);
			}
			return comp;
		}

	}

	@Override
	protected Info createPreset() {
		return new DicomPrintLayoutInfo();
	}

	@Override
	public void destroyInfo(Info info) {
		super.destroyInfo(info);
		// After the base class deletes the preset, its name is also purged from the last-used list
		// so getDefaultPreset does not meet it.
		removeUnexistingPreset(info.getName());
	}

}
