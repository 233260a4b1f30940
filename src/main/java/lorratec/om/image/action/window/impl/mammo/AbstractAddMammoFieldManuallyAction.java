/*
 * Base for browser actions that let the user fill in one missing mammo field on a selected
 * document. actionPerformed clears newValue and calls the subclass dialog, which stores the user's
 * choice through setNewValue. If that value is not blank, it builds the subclass message for the
 * first element of the first selected document and sends it through the browser's DMManager. Only
 * after a send that does not throw is the local copy updated through updateDisplayedValue.
 */
package lorratec.om.image.action.window.impl.mammo;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.generic.Capabilities;
import lorratec.net.Message;
import lorratec.util.DicomUtilities;

public abstract class AbstractAddMammoFieldManuallyAction extends BorneGUIAction {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Holds the dialog's result between displayDialog and the message and update calls. It is
     * shared state, so it only makes sense inside one actionPerformed run.
     */
    private String newValue;

    public AbstractAddMammoFieldManuallyAction(final BorneGUI browser, final String id, final String name) {
        super(browser, id, name);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Cleared first so that a dialog closed without OK leaves null, and a value from an
        // earlier run is never resent.
        newValue = null;
        displayDialog();
        if (StringUtils.isNotBlank(newValue)) {
            final DMManager dmManager = DMManager.getBrowserDMManager();
            if (dmManager != null) {
                final List<DocMM> docMMs = getBrowser().getSelectedDocMMs();
                if ((docMMs != null) && !docMMs.isEmpty()) {
                    // Only the first selected document is used, even when several are selected.
                    if ((docMMs.get(0) != null) && (docMMs.get(0).getFirstElement() != null)) {
                        final Message message = createMessage(docMMs.get(0).getFirstElement().getId());
                        try {
                            dmManager.getOpenMomo().sendMessage(message);
                            updateDisplayedValue(docMMs);
                        } catch (final Exception ex) {
                            LOGGER.error("Problem while adding indexname", ex);
                        }
                    }
                }
            }
        }

    }

    /**
     * Called after a successful send with the non-empty selection; implementations may read index
     * 0 directly.
     */
    public abstract void updateDisplayedValue(List<DocMM> docMMs);

    public abstract Message createMessage(final String elId);

    /**
     * Must set newValue through setNewValue before it returns, because actionPerformed reads it
     * right afterwards.
     */
    public abstract void displayDialog();

    @Override
    public boolean isValid() {
        // Valid only when mammo is enabled and the first selected document's first element is in a
        // mammo context. With no selection it is always invalid.
        if (Capabilities.isMammo()) {
            final List<DocMM> docMMs = getBrowser().getSelectedDocMMs();
            if ((docMMs == null) || docMMs.isEmpty()) {
                return false;
            }
            if ((docMMs.get(0) != null) && (docMMs.get(0).getFirstElement() != null)) {
                return DicomUtilities.isMammoContext(docMMs.get(0).getFirstElement());
            }
        }
        return false;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(final String p_newValue) {
        newValue = p_newValue;
    }
}
