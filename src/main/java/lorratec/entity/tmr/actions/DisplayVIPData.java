/*
 * After the VIP access check passes, fires a VipPatientDisplay event, sourced from this action, on
 * the client session event producer for its listeners. It is offered only when the document
 * manager reports the selection as not authorized to see. It is enabled while something is
 * selected.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.net.ClientSessionManager;
import lorratec.util.Language;
import lorratec.util.event.Event;

public class DisplayVIPData extends BorneGUIAction {
    public DisplayVIPData(final BorneGUI bg) {
        super(bg, "DisplayVIPData", Language.translate("Display VIP data") + " ...");
    }

    @Override
    public void actionPerformed(final ActionEvent arg0) {
        if (BorneGUIActions.checkVipAccess(getBrowser())) {
            ClientSessionManager.getEventProducer().fireEvent(new VipPatientDisplay(this));
        }
    }

    @Override
    public boolean isValid() {
        return getBrowser().getDMManager().isNotAutorizedToSee(getBrowser().getSelectedBrowserElements());
    }

    @Override
    public boolean isActionEnabled() {
        return !getBrowser().getSelectedBrowserElements().isEmpty();
    }

    public static class VipPatientDisplay extends Event {
        public VipPatientDisplay(final Object source) {
            super(source);
        }
    }
}
