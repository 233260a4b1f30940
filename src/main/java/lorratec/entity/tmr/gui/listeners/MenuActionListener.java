/*
 * Dispatches the browser menu's actions by comparing the event source with each menu item from
 * BorneGUI by identity; the first match wins and unmatched sources are ignored. Most branches
 * delegate to a do-method on the GUI. The rest open the log window, the DICOM logger over the
 * application's reference frame, the online info window, or the static About dialog, or they run a
 * new jar upgrade client.
 */
package lorratec.entity.tmr.gui.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import lorratec.awt.DicomLogger;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.onlineinfo.OnlineInfoGui;
import lorratec.generic.thisLorratecApplication;
import lorratec.upgrade.GetLatestJarUpgradeClient;

public class MenuActionListener implements ActionListener
{

	/**
	 * This GUI supplies both the menu items compared against and the operations invoked.
	 */
	private final BorneGUI borneGUI;

	public MenuActionListener(BorneGUI borneGUI)
	{
		this.borneGUI = borneGUI;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == borneGUI.getMenuLocalChange())
		{
			borneGUI.doLocalChange();
		}
		else if (source == borneGUI.getMenuNetworkQR())
		{
			borneGUI.doNetworkQueryRetrieve();
		}
		else if (source == borneGUI.getMenuNetworkImportElId())
		{
			borneGUI.doNetworkImportElId();
		}
		else if (source == borneGUI.getMenuOptionsClearCache())
		{
			borneGUI.doEditClearCache();
		}
		else if (source == borneGUI.getMenuOptionsBrowserOptions())
		{
			borneGUI.doEditBrowserOptions();
		}
		else if (source == borneGUI.getMenuOptionsScreenConfiguration())
		{
			borneGUI.doScreenConfiguration();
		}
		else if (source == borneGUI.getMenuHelpLogFile())
		{
			thisLorratecApplication.setSodVisible(true);
		}
		else if (source == borneGUI.getMenuHelpDICOMLogs())
		{
			DicomLogger.getInstance().setVisible(true, thisLorratecApplication.getReferenceFrame());
		}
		else if (source == borneGUI.getMenuHelpShowInfo())
		{
			OnlineInfoGui.open(borneGUI);
		}
		else if (source == borneGUI.getMenuHelpGetLatestJar())
		{
			new GetLatestJarUpgradeClient().perform();
		}
		else if (source == borneGUI.getMenuHelpWhatsNew())
		{
			borneGUI.doHelpWhatsNew();
		}
		else if (source == borneGUI.getMenuHelpAbout())
		{
			// The About dialog is opened through a static method that receives the GUI as its
			// argument.
			BorneGUI.doHelpAbout(borneGUI);
		}
	}

}
