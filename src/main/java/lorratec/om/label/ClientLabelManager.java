package lorratec.om.label;

import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ClientSessionManager;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

/**
 * Handles a list of labels stored in the server store.
 * 
 * If the list of labels is updated, we notifies listeners.
 */
public class ClientLabelManager {

    private static ClientLabelManager instance = new ClientLabelManager();

    /**
     * Gets the singleton instance.
     * 
     * @return a ClientLabelManager instance.
     */
    public static ClientLabelManager getInstance() {
        return instance;
    }

    /**
     * Caches the Labels retrieved from the server when a momo connection is opened.
     */
    private LabelList availableLabels = new LabelList();

    private DefaultEventProducer eventProducer = new DefaultEventProducer();

    public IEventProducer getEventProducer() {
        return eventProducer;
    }

    /**
     * Private so getInstance is the only way in; the instance is created eagerly at class load, so
     * the session listener is registered before any momo connection opens.
     */
    private ClientLabelManager() {
        ClientSessionManager.getEventProducer().addEventListener(new IEventListener() {
            @Override
            public void eventReceived(Event event) {
                if (event instanceof momo.MomoOpenEvent) {
                    // Each newly opened momo connection reloads the cache, replacing labels from
                    // any previous connection.
                    retrieveLabelListFromServer((((momo.MomoOpenEvent) event).getMomo()));
                }
            }
        });
        // Any change to the cached list, even from outside through getAvailableLabels, fires a
        // management event.
        availableLabels.addListDataListener(new ListDataListener() {

            @Override
            public void contentsChanged(ListDataEvent e) {
                fireManagementEvent();
            }

            @Override
            public void intervalAdded(ListDataEvent e) {
                fireManagementEvent();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                fireManagementEvent();
            }
        });

    }

    //
    // MOMO INTERFACE
    //
    /**
     * Retrieves the List of Labels from the Server and sets it in the client cache.
     */
    void retrieveLabelListFromServer(momo momoConnection) {
        try {
            thisLorratecApplication.setInfo(Language.translate("Retrieve label list"));
            List labelList = momoConnection.getLabelList(null);
            // clear and addAll each trigger the list listener, so listeners may see an empty list,
            // then the full one, then a third event. On error the cache may be left cleared.
            availableLabels.clear();
            availableLabels.addAll(labelList);
            fireManagementEvent();
        } catch (Exception e) {
            System_Out_Display.addSaveError(e);
        }
    }

    private void fireManagementEvent() {
        notifyListeners(new LabelManagementEvent(this));
    }

    // ===============
    // GETTERS
    // ===============

    /**
     * Gets the cached List of Labels available on the Server.
     * 
     * @return the cached List of Labels.
     */
    public LabelList getAvailableLabels() {
        return availableLabels;
    }

    /**
     * Fires the given event to the listeners of this manager.
     * 
     * @param event - the Event to fire.
     */
    public void notifyListeners(Event event) {
        getEventProducer().fireEvent(event);
    }

    public boolean isLabelViewAllowed() {
        // View is allowed unless the property says otherwise; the other permissions default to
        // denied.
        return thisLorratecApplication.getBooleanProperty("labelViewPermission", true);
    }

    public boolean isLabelManagementAllowed() {
        return thisLorratecApplication.getBooleanProperty("labelManagementPermission", false);
    }

    public boolean isLabelExtraManagementAllowed() {
        return thisLorratecApplication.getBooleanProperty("label.permission.management.fullRights", false);
    }
    
    public boolean isLabelAllowed() {
        return thisLorratecApplication.getBooleanProperty("labelPermission", false);
    }

}
