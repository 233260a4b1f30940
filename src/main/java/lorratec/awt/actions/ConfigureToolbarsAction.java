package lorratec.awt.actions;

import java.awt.event.ActionEvent;

import lorratec.util.Language;

/**
 * Opens the configuration dialog of a customisable toolbar.
 */
public class ConfigureToolbarsAction extends Action
{

	/**
	 * Gives the toolbar at the moment the action runs, so that it need not exist yet when the
	 * action is made.
	 */
	public interface IToolbarProvider
	{
		/**
		 * @return the toolbar to configure, or null if there is none
		 */
		ActionsToolbar getToolbar();
	}

	private final IToolbarProvider provider;

	/**
	 * @param provider gives the toolbar to configure
	 */
	public ConfigureToolbarsAction(IToolbarProvider provider)
	{
		super("ConfigureToolbars", Language.translate("Configure toolbar") + "...");
		this.provider = provider;
	}

	/**
	 * Valid only for an existing, customisable toolbar.
	 */
	@Override
	public boolean isValid()
	{
		// The provider is asked on each call, so the toolbar may appear or change after the action
		// is made.
		ActionsToolbar toolbar = provider.getToolbar();
		return toolbar != null && toolbar.isCustomisable();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		ActionsToolbar toolbar = provider.getToolbar();
		// Only null is checked here; whether the toolbar is customisable is left to isValid.
		if (toolbar != null)
		{
			toolbar.configure();
		}
	}
}
