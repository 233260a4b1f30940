package lorratec.awt.search;

import java.util.List;

import lorratec.entity.tmr.BrowserElement;
import lorratec.generic.SearchPreset;

/**
 * A component of the search panel that applies a search preset.
 */
public interface IPresetComponent
{
	/**
	 * @return the preset applied by the component
	 */
	SearchPreset getPreset();

	/**
	 * Forbids or allows the user to modify or delete the preset from the component.
	 */
	void setModifyDisabled(boolean disabled);

	/**
	 * The documents selected in the browser changed; presets that depend on the selection (patient
	 * history, ...) update their state.
	 */
	void onDocumentSelectionChanged(List<BrowserElement> documents);
}
