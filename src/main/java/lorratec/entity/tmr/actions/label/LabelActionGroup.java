package lorratec.entity.tmr.actions.label;

import javax.swing.JFrame;

import lorratec.awt.actions.ActionGroup;
import lorratec.net.LoginEvent;
import lorratec.om.IDocumentProvider;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.LabelManagementEvent;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * ActionGroup with labels
 * Is re-computed when ClientLabelManager is reloaded
 * 
 */
public abstract class LabelActionGroup extends ActionGroup implements IEventListener {

    /**
     * Parent Window
     */
    private final JFrame parent;
    
    /**
     * Weak event listener
     */
    private final WeakEventListener weakEventListener = new WeakEventListener(this);
    
    /**
     * Access to a document (list of selected DocMMs)
     */
    private final IDocumentProvider documentProvider;

    /****************************************************************/

    /**
     * Constructor
     * 
     * @param parent  parent window
     * @param documentProvider  access to a document (list of DocMMs)
     * @param id  Action id
     * @param name  Action name
     * @param iconFile  Action icon file
     */
    LabelActionGroup(JFrame parent, IDocumentProvider documentProvider, String id, String name, String iconFile) {
        // The group is passed the parent window and no action of its own; subclasses fill it
        // through recomputeActionList.
        super(id, null, name, iconFile, parent);

        this.parent = parent;
        this.documentProvider = documentProvider;

        // Called from the superclass constructor, before any subclass field initializers run, so
        // subclasses must not rely on their own fields here.
        recomputeActionList();
        
        // Registered through a weak wrapper so this group can still be collected; cleanMemory
        // removes it explicitly.
        ClientLabelManager.getInstance().getEventProducer().addEventListener(weakEventListener);
    }

    /**
     * Clean memory
     */
    @Override
    public void cleanMemory() {
        ClientLabelManager.getInstance().getEventProducer().removeEventListener(weakEventListener);
    }

    @Override
    public boolean isActionEnabled() {
        // Disabled when the provider yields null or no documents; getDocMMs is called twice, so
        // both calls must agree.
        return documentProvider.getDocMMs() != null && !documentProvider.getDocMMs().isEmpty()
               && super.isActionEnabled() && ClientLabelManager.getInstance().isLabelAllowed();
    }

    /**
     * Recompute the actions list of this action group (depends on the available labels)
     */
    abstract void recomputeActionList();
    
    /**
     * Recompute action list on login and label management 
     */
    @Override
    public void eventReceived(Event event) {
        // Labels visible to a user change with the login and with label edits, so both events
        // rebuild the list.
        if (event instanceof LoginEvent
            || event instanceof LabelManagementEvent) {
            recomputeActionList();
        }
    }
    
    JFrame getParent() {
        return parent;
    }

    IDocumentProvider getDocumentProvider() {
        return documentProvider;
    } 
}
