/*
 * Opens the default server connection and keeps its enabled state in step with session changes.
 * The constructor registers a weak wrapper of this action with the ClientSessionManager event
 * producer, and cleanMemory removes it. In between, each momo open or close event re-evaluates
 * isActionEnabled, which allows connecting only while no session exists.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ClientSessionManager;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class ConnectAction extends BorneGUIAction implements IEventListener {

	private final WeakEventListener weakEventListener = new WeakEventListener(this);

	public ConnectAction(BorneGUI bg) {
		super(bg, "Connect", Language.translate("Open default connection"), Language.translate("Connect"), "connect_32.png");
		ClientSessionManager.getEventProducer().addEventListener(weakEventListener);
	}

	@Override
	public void cleanMemory() {
		ClientSessionManager.getEventProducer().removeEventListener(weakEventListener);
	}

	public void actionPerformed(ActionEvent event) {
		// Slave mode is set from the EPROnly property before the default connection is opened.
		getBrowser().setSlaveMode(thisLorratecApplication.getBooleanProperty("EPROnly", false));
		getBrowser().doNetworkOpenDefault();
	}

	public boolean isValid() {
		if (tmr.isStandAlone())
			return false;
		// Hidden in standalone mode, and also when EPROnly is set without EPRSearchGUIallowed.
		return !thisLorratecApplication.getBooleanProperty("EPROnly", false) || thisLorratecApplication.getBooleanProperty("EPRSearchGUIallowed", false);
	}

	public boolean isActionEnabled() {
		return (ClientSessionManager.getCurrentSession() == null);
	}

	public void eventReceived(Event event) {
		if (event instanceof momo.MomoOpenEvent || event instanceof momo.MomoCloseEvent)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					reevaluateEnabledAction();
				}
			});
	}
}
