package lorratec.awt.actions;

import java.util.List;
import java.util.Map;

/**
 * Told when the user changes the actions shown by an {@link ActionsToolbar}.
 */
public interface IActionsToolbarListener
{

	/**
	 * The actions of the toolbar changed.
	 *
	 * @param actions the configurable actions now shown, by category
	 * @param saveInProperties whether the new layout should be saved in the user properties
	 */
	void onActionsChanged(Map<String, List<Action>> actions, boolean saveInProperties);
}
