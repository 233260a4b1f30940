/*
 * Closes the network connection by calling doNetworkClose(true) on the browser. It tracks the
 * client session through a weak listener registered in the constructor. On a session open or close
 * event it re-evaluates its enabled state on the Event Dispatch Thread. cleanMemory removes the
 * listener again.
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

public class DisconnectAction extends BorneGUIAction implements IEventListener {

    /**
     * Registered through a weak wrapper, so the event producer does not hold this action directly.
     * cleanMemory unregisters it.
     */
    private final WeakEventListener weakEventListener = new WeakEventListener(this);

    public DisconnectAction(final BorneGUI bg) {
        super(bg, "disconnect", Language.translate("Close connection"), Language.translate("Disconnect"),
                "disconnect_32.png");
        ClientSessionManager.getEventProducer().addEventListener(weakEventListener);
    }

    @Override
    public void cleanMemory() {
        ClientSessionManager.getEventProducer().removeEventListener(weakEventListener);
    }

    @Override
    public void actionPerformed(final ActionEvent arg0) {
        getBrowser().doNetworkClose(true);
    }

    @Override
    public boolean isValid() {
        // Never offered in stand-alone mode. Otherwise it is offered unless EPROnly is set, in
        // which case EPRSearchGUIallowed must also be true.
        if (tmr.isStandAlone()) {
            return false;
        }
        return !thisLorratecApplication.getBooleanProperty("EPROnly", false)
                || thisLorratecApplication.getBooleanProperty("EPRSearchGUIallowed", false);
    }

    @Override
    public boolean isActionEnabled() {
        return ClientSessionManager.getCurrentSession() != null;
    }

    @Override
    public void eventReceived(final Event event) {
        // Enablement depends only on whether a current session exists, so only open and close
        // events trigger a refresh.
        if ((event instanceof momo.MomoOpenEvent) || (event instanceof momo.MomoCloseEvent)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    reevaluateEnabledAction();
                }
            });
        }
    }

}
