package lorratec.awt.actions;

import java.awt.event.ActionEvent;

/**
 * Stands in a toolbar configuration for an action id that the current action list does not hold
 * (for instance an action of another viewer). It is never shown, but it keeps its id so that the
 * configuration is written back unchanged.
 */
public class GhostAction extends Action
{

	/**
	 * @param id the id of the missing action
	 */
	public GhostAction(String id)
	{
		// The id also serves as the name, since there is no real action to take one from.
		super(id, id);
	}

	/**
	 * @param identity the identity of the missing action
	 */
	public GhostAction(ActionIdentity identity)
	{
		super(identity);
	}

	/**
	 * A ghost is never shown in a menu or a toolbar.
	 */
	@Override
	public boolean isValid()
	{
		return false;
	}

	/**
	 * A ghost cannot be performed.
	 */
	@Override
	public boolean isActionEnabled()
	{
		return false;
	}

	/**
	 * Refuses to run, since there is no action behind the ghost.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Callers must check isActionEnabled first, which is always false here.
		throw new UnsupportedOperationException("Action '" + getId() + "' is not available here");
	}
}
