/*
 * Keeps a single shared map from interactive users to the moment their availability expires, and
 * shows that map as a five-column online-info table under Lorratec/Users. Callers report
 * availability through set, which stamps a deadline of now plus the configured check delay.
 * getList, and the table model through it, drop entries whose deadline has passed before reading.
 * Every outer method that touches the map holds the instance lock, and each change made through
 * them fires a full table refresh.
 */
package lorratec.interactivity.tms;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import lorratec.entity.tms.remoteService.RemoteServiceServer;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.interactivity.InteractiveUser;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;

/**
 * Singleton that tracks which interactive users are currently available and exposes them as an
 * online-info table under Lorratec/Users.
 */
public class InteractivePresenceManager implements IOnlineInfo {

    /**
     * Created on the first getInstance call; the constructor then registers that instance with the
     * online-info manager.
     */
    private static InteractivePresenceManager instance;

    /**
     * Key : InteractiveUser. Object : timeout date in ms.
     */
    private Map<InteractiveUser, Long> users = new HashMap<InteractiveUser, Long>();

    /**
     * Read once from the "interactivityCheckTimeout" duration property, defaulting to "3 min", and
     * added to the current time to form each user's deadline.
     */
    private final long checkInteractivityTimeoutDelay;

    /**
     * Inner-class model that reads this instance's users map directly.
     */
    private AbstractTableModel onlineInfoTableModel = new InteractivePresenceManagerOnlineInfoTableModel();

    public static InteractivePresenceManager getInstance() {
        if (null == instance)
            instance = new InteractivePresenceManager();
        return instance;
    }

    private InteractivePresenceManager() {
        checkInteractivityTimeoutDelay =
                thisLorratecApplication.getDurationProperty("interactivityCheckTimeout", "3 min");
        OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(this);
    }

    public synchronized void set(InteractiveUser user, boolean available) {
        // HashMap.put on an existing equal key keeps the old key object, so removing first makes
        // the stored key the instance just passed; an unavailable user simply stays out of the
        // map.
        users.remove(user);
        if (available) {
            try {
                // rate come in millisecond
                user.setSendImageRate(thisLorratecApplication.getDurationProperty("interactiveSendImageRate", "40"));
            } catch (LorratecProperties.PropertyNumberFormatException e) {
                // A malformed rate is only logged: the user is still recorded as available,
                // without its send rate being set here.
                System_Out_Display.addSaveMsg("Property 'interactiveSendImageRate' bad configured ! This must contain a duration.");
            }
            // we must wait checkInteractivityTimeoutDelay before check again availability
            long now = Calendar.getInstance().getTimeInMillis();
            // The entry stays listed until exactly checkInteractivityTimeoutDelay after this call,
            // unless set is called again for the same user.
            long delay = now + checkInteractivityTimeoutDelay;
            users.put(user, delay);
        }
        // Fires even when an unavailable user was not in the map, so listeners refresh on every
        // call.
        onlineInfoTableModel.fireTableDataChanged();
    }

    public synchronized ArrayList<InteractiveUser> getList() {
        // Pruning first means callers never get an expired entry; the returned list is a fresh
        // copy, so changing it leaves the map untouched.
        removeUsersInTimeout();
        return new ArrayList<InteractiveUser>(users.keySet());
    }

    private synchronized void removeUsersInTimeout() {
        // Expired users are collected first and removed after the loop, because removing from the
        // map while iterating its key set would throw ConcurrentModificationException.
        List<InteractiveUser> usersToRemove = new ArrayList<>();
        long now = Calendar.getInstance().getTimeInMillis();
        // An entry expires only once its deadline is strictly before now; a deadline equal to now
        // is kept.
        for (InteractiveUser interactiveUser : users.keySet())
            if (users.get(interactiveUser) < now)
                usersToRemove.add(interactiveUser);
        for (InteractiveUser interactiveUser : usersToRemove)
            users.remove(interactiveUser);
        // Listeners hear about pruning only when something was actually removed.
        if (!usersToRemove.isEmpty())
            onlineInfoTableModel.fireTableDataChanged();
    }

    private RemoteServiceServer connect(InteractiveUser user)
        throws MalformedURLException,
               RemoteException,
               NotBoundException {
        // Builds an RMI name of the form //ip:port/RemoteService from the user's address;
        // Naming.lookup returns the stub bound there or throws if the registry or binding cannot
        // be reached.
        String url = "//" + user.getIp() + ":" + user.getPort() + "/RemoteService";
        System_Out_Display.addSaveMsg("Linking with " + url);
        return (RemoteServiceServer)Naming.lookup(url);
    }

    @Override
    public int[] getColumnWidth() {
        return null;
    }

    @Override
    public String getName() {
        return "Interactive";
    }

    @Override
    public Vector<String> getPath() {
        Vector<String> path = new Vector<String>();
        path.addElement("Lorratec");
        path.addElement("Users");
        return path;
    }

    @Override
    public TableModel getTableModel() {
        return onlineInfoTableModel;
    }

    public long getCheckTimeoutDelay() {
        // Worked example: a delay of 180000 yields 120000, while any delay of 60120 or less falls
        // back to the floor of 120.
        return Math.max(120, this.checkInteractivityTimeoutDelay - 60000);

    }

    public class InteractivePresenceManagerOnlineInfoTableModel extends AbstractTableModel {

        private String[] columns = { "Name", "Contact info", "IP", "Port", "Expiration" };

        @Override
        public int getRowCount() {
            // Counts the map as it stands without pruning, so it can exceed the list that
            // getValueAt reads after getList drops expired entries.
            return users.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Vector<InteractiveUser> list = VectorUtilities.sort(getList(), new Comparator<InteractiveUser>() {

                @Override
                public int compare(InteractiveUser o1, InteractiveUser o2) {
                    return (o1.getName() + o1.getIp()).compareTo(o2.getName() + o2.getIp());
                }

            });
            // Pruning inside getList can shrink the list below the row count the table last saw,
            // so a stale row index yields null instead of an exception.
            if (rowIndex >= list.size())
                return null;
            InteractiveUser interactiveUser = list.get(rowIndex);
            switch (columnIndex) {
            case 0:
                return interactiveUser.getName();
            case 1:
                return interactiveUser.getPhone();
            case 2:
                return interactiveUser.getIp();
            case 3:
                return interactiveUser.getPort();
            }
            // Column 4, and any index past it, shows the deadline formatted as a time of day in
            // the default locale.
            Long timeout = users.get(interactiveUser);
            // Null when the user left the map after getList returned its copy.
            if (timeout == null)
                return ""; // means it has applied timeout on this info
            else
                return DateFormat.getTimeInstance().format(new Date(timeout));
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }
    }
}
