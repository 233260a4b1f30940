/*
 * Contract for a component whose toolbar actions, grouped by string key, can be read, offered and
 * replaced by a new configuration.
 */
package lorratec.om.image.toolbar;

import java.util.List;
import java.util.Map;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;

public interface SingleToolbarAble {
	Map<String,List<Action>> getCommonActions();
	Map<String,List<Action>> getDisplayActions();
	Map<String,List<Action>> getUserActions();
	
	ActionList getAvailableActionList();
	
	void applyNewConfiguration(Map<String,List<Action>> actions);
}
