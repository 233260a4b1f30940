/*
 * When run, opens the given progress monitor over the browser window with a "Loading dose
 * information" message and turns on its animation. DoseInformationCommand queues the monitor's
 * cleanup after each request.
 */
package lorratec.entity.tmr.dose.gui;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.ServerSearchProgress;
import lorratec.util.Language;

public class DoseProgressDialogRunnable implements Runnable
{
	private ServerSearchProgress serverSearchProgress;
	private BorneGUI browser;

	public DoseProgressDialogRunnable(BorneGUI browser, ServerSearchProgress serverSearchProgress)
	{
		setBrowser(browser);
		setServerSearchProgress(serverSearchProgress); 
	}
	
	@Override
	public void run()
	{
		// Starts the monitor before the message and animation are set, so these two calls act on a
		// monitor that is already open.
		getServerSearchProgressDialog().startProgress(getBrowser(), true);
		getServerSearchProgressDialog().setProgressMessage(Language.translate("Loading dose information"));
		getServerSearchProgressDialog().animateProgress(true);
	}
	
	private void setServerSearchProgress(ServerSearchProgress serverSearchProgress)
	{
		this.serverSearchProgress = serverSearchProgress;
	}

	private ServerSearchProgress getServerSearchProgressDialog()
	{
		return serverSearchProgress;
	}

	private void setBrowser(BorneGUI browser) {
		this.browser = browser;
	}

	private BorneGUI getBrowser() {
		return browser;
	}
}
