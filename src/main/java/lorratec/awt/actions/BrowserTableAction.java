package lorratec.awt.actions;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * An action shown as a small button in a cell of the browser table. It wraps two actions: the
 * state action tells whether the button is lit (for instance "some notes exist"), the performed
 * action is run on a click (for instance "open the notes"), so that a dim button can still be
 * used. With one action, the same action does both.
 */
public class BrowserTableAction extends Action
{
	private final Action stateAction;
	private final Action performedAction;

	/**
	 * @param action the action telling the state and performed on a click
	 */
	public BrowserTableAction(Action action)
	{
		// One action both tells the state and runs, so the button is lit exactly when it can be
		// used.
		this(action, action);
	}

	/**
	 * @param stateAction the action telling whether the button is lit
	 * @param performedAction the action performed on a click
	 */
	public BrowserTableAction(Action stateAction, Action performedAction)
	{
		// The identity is the state action's, like the icon, name and tooltip below.
		super(stateAction.getActionIdentity());
		this.stateAction = stateAction;
		this.performedAction = performedAction;
	}

	/**
	 * @return the action telling whether the button is lit
	 */
	public Action getStateAction()
	{
		return stateAction;
	}

	/**
	 * @return the action performed on a click
	 */
	public Action getPerformedAction()
	{
		return performedAction;
	}

	/**
	 * @return whether the button is lit
	 */
	public boolean isStateEnabled()
	{
		// Lit only when the state action is valid and enabled.
		return stateAction.isValid() && stateAction.isActionEnabled();
	}

	@Override
	public boolean isValid()
	{
		// Shown while either action is valid.
		return stateAction.isValid() || performedAction.isValid();
	}

	@Override
	public boolean isActionEnabled()
	{
		// Clickability depends only on the performed action, so a dim button can still work.
		return performedAction.isValid() && performedAction.isActionEnabled();
	}

	@Override
	public Icon getIcon()
	{
		return stateAction.getIcon();
	}

	@Override
	public String getName()
	{
		return stateAction.getName();
	}

	@Override
	public String getTooltip()
	{
		return stateAction.getTooltip();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Checked again because actionPerformed can be called without the button.
		if (isActionEnabled())
		{
			performedAction.actionPerformed(e);
		}
	}
}
