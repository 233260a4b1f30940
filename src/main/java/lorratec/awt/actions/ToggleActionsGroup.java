package lorratec.awt.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Ties toggle actions of which one only is on at a time (mouse tools, layouts, ...): when one of
 * them is used, the buttons of all of them are brought back to their actions' values, so that the
 * one switched off by the change shows it.
 */
public class ToggleActionsGroup
{
	private final List<ToggleAction> actions = new ArrayList<ToggleAction>();

	private final ActionListener refresher = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// the model tells its listeners last-added first: the refresh must follow the action
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// By now every listener of the model, the action included, has handled the
					// event, so the values read here are final.
					valueChanged();
				}
			});
		}
	};

	/**
	 * An empty group.
	 */
	public ToggleActionsGroup()
	{
	}

	/**
	 * A group of the given actions.
	 *
	 * @param toggleActions the actions
	 */
	public ToggleActionsGroup(ToggleAction[] toggleActions)
	{
		for (ToggleAction action : toggleActions)
		{
			addAction(action);
		}
	}

	/**
	 * Adds an action to the group.
	 *
	 * @param action the action
	 */
	public void addAction(ToggleAction action)
	{
		// The duplicate check stops the refresher from being added twice to one model, which would
		// refresh twice per click.
		if (!actions.contains(action))
		{
			actions.add(action);
			action.getButtonModel().addActionListener(refresher);
		}
	}

	/**
	 * Removes an action from the group.
	 *
	 * @param action the action
	 */
	public void removeAction(ToggleAction action)
	{
		if (actions.remove(action))
		{
			// The listener is detached only for an action that was in the group.
			action.getButtonModel().removeActionListener(refresher);
		}
	}

	/**
	 * @return the actions of the group
	 */
	public List<ToggleAction> getActions()
	{
		// A copy, so callers cannot change membership without the listener being added or removed.
		return new ArrayList<ToggleAction>(actions);
	}

	/**
	 * @return the first action of the group that is on, null if none is
	 */
	public ToggleAction getSelectedAction()
	{
		for (ToggleAction action : actions)
		{
			// The first in insertion order wins when several are on.
			if (action.getValue())
			{
				return action;
			}
		}
		return null;
	}

	/**
	 * Brings the buttons of every action of the group to the action's value.
	 */
	public void valueChanged()
	{
		// Iterates over a copy, so a change to the group made during a refresh does not disturb
		// the loop.
		for (ToggleAction action : new ArrayList<ToggleAction>(actions))
		{
			action.onValueChanged();
		}
	}
}
