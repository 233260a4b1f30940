package lorratec.awt.mouseconfiguration;

import java.util.List;
import java.util.Map;

import lorratec.om.image.ActionManager;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.MouseToolsManager;

public interface ConfigurationConductor {

	/**
	 * Bubbling up modifications to the parent panel<br>
	 * The caller panel is passed back in order to set the label when confirmed<br>
	 * Finally, a MouseToolConfigurationItem instance is used to tell the calling AbstractMouseToolConfigurationItem and
	 * the SetToolButton to change status from 'To modify' to 'Modified'. This is performed on the caller
	 * MouseToolConfigurationItem directly and does not need to be returned through the multiple bubbling layers
	 */
	void pushConfiguration(ActionManager action, List<Integer> newModifierList, List<Integer> oldModifierList, AbstractMouseToolConfigurationItem mouseToolConfigurationItem);

	/**
	 * A non-empty result makes setToolsideSafely return no sides.
	 */
	Map<ActionManager, List<MouseToolsManager.ToolSides>> getModifications();
	
	DicomStudyViewer getViewer();
}
