package lorratec.awt.actions;

import java.awt.Component;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

/**
 * A group gathering actions that are already registered in an action list, so that one toolbar
 * button or menu offers them together. The members stay registered on their own in that list.
 */
public class RegroupmentActionGroup extends ActionGroup
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * An empty group; members are added with addAction and addActionById.
	 *
	 * @param id the group id
	 * @param name the group name
	 * @param parent the component the popup of the group is shown on
	 */
	public RegroupmentActionGroup(String id, String name, Component parent)
	{
		super(id, null, name, parent);
	}

	/**
	 * Adds the action registered under the given id in the list; an id with no registered action
	 * is logged and skipped.
	 *
	 * @param actionList the list holding the action
	 * @param actionId the id of the action
	 */
	public void addActionById(ActionList actionList, String actionId)
	{
		Action action = actionList.getAction(actionId);
		// An unknown id only logs a warning, so the remaining ids passed by the caller can still
		// be added.
		if (action == null)
		{
			LOGGER.warn("No action '" + actionId + "' to add to the group '" + getId() + "'");
		}
		else
		{
			addAction(action);
		}
	}
}
