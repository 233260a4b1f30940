/*
 * Reacts to command notifications from DMManager. Code 3 marks the search complete and ends it,
 * provided search progress exists. Code 2 from a successful SeriesUpdateCommand refreshes the data
 * header.
 */
package lorratec.entity.tmr.gui.listeners;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.entity.tmr.commands.SeriesUpdateCommand;

public class DMManagerCmdNotificationListener implements DMManager.CommandNotificationListener
{

	private final BorneGUI borneGUI;

	public DMManagerCmdNotificationListener(BorneGUI borneGUI)
	{
		this.borneGUI = borneGUI;
	}

	@Override
	public void notify(int code, DMManagerCommand cmd)
	{
		// If code 3 arrives with no search progress, it falls through to the second test, which
		// needs code 2, so nothing happens.
		if (code == 3 && borneGUI.getSearchProgress() != null)
		{
			borneGUI.getSearchProgress().setSearchComplete(true);
			borneGUI.searchFinished();

		}
		else if (cmd instanceof SeriesUpdateCommand && code == 2 && ((SeriesUpdateCommand) cmd).isSuccessful())
			borneGUI.refreshDataHeader();
	}
}
