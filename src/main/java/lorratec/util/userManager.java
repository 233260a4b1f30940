/*
 * Keeps a list of users, each an address and a name. The list comes from the userDatabaseProperty
 * property when it is defined, otherwise from the file named by localUserDB, and both stores hold
 * one 'address=name' line per user. One shared instance reloads whenever that property changes.
 * After each add or remove it writes the whole list back to the same store and notifies the Swing
 * list model, which reads the live list on every call.
 */
package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.UserParam;
import lorratec.generic.PropertiesChangeListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * userManager class is a simple user database, stored in a file or in a user property.
 */

public class userManager {

    //---- IExtraVariables ----
    /**
     * User property to set all users.
     */
    public final static String USER_PROPERTY_DATABASE = "userDatabaseProperty";
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    // Container for the Observer received when a property is modified
    private PropertiesChangeListener propertiesListener;

    private static userManager instance = null;

    /**
     * Created on the first call; the constructor already loads the data.
     */
    public static userManager getDefaultInstance() {
        if (instance == null) {
            instance = new userManager();
        }
        return instance;
    }
    private UsersComboBoxModel listModel = new UsersComboBoxModel();

    /**
     * Holds no copy: size and elements come from the current users list, so fire() after any
     * change or replacement keeps views in step.
     */
    public class UsersComboBoxModel extends AbstractListModel {

        @Override
        public Object getElementAt(int index) {
            return getUsers().get(index);
        }

        public void fire() {
            fireContentsChanged(this, 0, getSize());
        }

        @Override
        public int getSize() {
            return getUsers().size();
        }
    }
    private List<UserParam> users = null;
    private String baseFile = null;

    private userManager() {
        loadData();
        List<String> propertiesList = new ArrayList<String>();
        propertiesList.add(USER_PROPERTY_DATABASE);
        propertiesListener = new PropertiesChangeListener(propertiesList);
        
        // Each change of the watched property reloads from scratch, discarding the in-memory list.
        propertiesListener.addEventListener(new IEventListener() {
            @Override
            public void eventReceived(Event event) {
                loadData();
            }
        });
    }

    public void loadData() {
        // The list is replaced before reading, so a failed load leaves no users and the model is
        // not notified.
        users = new ArrayList<>();
        baseFile = thisLorratecApplication.getProperties("localUserDB");
        try {

            if (thisLorratecApplication.isPropertyDefined(USER_PROPERTY_DATABASE)) {
                LOGGER.info("Loading user from the user property instead of the old file '" + "users.db" + "'");
                String value = thisLorratecApplication.getProperties(USER_PROPERTY_DATABASE);
                try (DataInputStream inFile = new DataInputStream(new ByteArrayInputStream(value.getBytes()))) {
                    addUsers(inFile);
                }
            } else {
                try (DataInputStream inFile = new DataInputStream(new BufferedInputStream(new SentinelFileInputStream(baseFile), 128))) {
                    addUsers(inFile);
                }
            }
        } catch (Exception e) {
            LOGGER.error("userManager.userManager: source File Not Present " + e.toString(), e);
            return;
        }
        listModel.fire();
    }

    private void addUsers(DataInputStream inFile) {
        boolean done = false;
        String n = null;
        while (done == false) {
            try {
                // Reading stops at end of input or at the first read error; users read before that
                // are kept.
                n = inFile.readLine();
            } catch (Exception e) {
                done = true;
            }
            if (n == null) {
                done = true;
            }
            if (done == false){
        	// StringTokenizer skips empty tokens. 'a@x=bob' gives address a@x and name bob, '=bob'
        	// gives address bob with no name and is skipped, and anything after a second '=' is
        	// ignored.
        	StringTokenizer stringTokenizer = new StringTokenizer(n,
        			"=");
        	UserParam temp = new UserParam();
        	String adress = null;
        	String name = null;

        	if (stringTokenizer.hasMoreElements()) {
        		adress = stringTokenizer.nextToken();
        	}
        	if (stringTokenizer.hasMoreElements()) {
        		name = stringTokenizer.nextToken();
        	}

        	if (adress != null && name != null) {
        		temp.setTmAddress(adress);
        		temp.setName(name);
        		users.add(temp);
        	} else {
        		LOGGER.warn("Address and/or name not present [address = " + adress + ",  name = " + name + "]. Parameter not added.");

        	}
            }
        }
    }

    /**
     * Appends without checking for the name, so findUser and removeUser reach only the first of
     * any duplicates.
     */
    public void setUser(String name, String login) {
        UserParam u = new UserParam();
        u.setName(name);
        u.setTmAddress(login);
        users.add(u);

        persistForwardReceivers();
    }

    /**
     * Return null if not found
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Vector findUser(String name) {

        Vector result = new Vector();

        // Only the first case-insensitive name match is used, and an address with commas is split
        // into one entry per part. For example, 'a@x,b@x' for bob gives two entries named bob.
        // When no name matches, the method returns null rather than an empty Vector.
        for (UserParam user : users) {
            if (!StringUtils.equalsIgnoreCase(user.getName(), name)) {
                continue;
            }
            String theName = user.getName();
            if (!user.getTmAddress().contains(",")) {
                result.addElement(user);
            } else {
                StringTokenizer st = new StringTokenizer(user.getTmAddress(), ",");
                while (st.hasMoreTokens()) {
                    user = new UserParam();
                    user.setName(theName);
                    user.setTmAddress(st.nextToken());
                    result.addElement(user);
                }
            }
            break;
        }

        if (result.isEmpty()) {
            return null;
        }

        return result;
    }

    public void removeUser(String name) {
        // Removes only the first case-insensitive match and persists even when nothing matched.
        for (int i = 0; i < users.size(); i++) {
            UserParam up = users.get(i);
            if (StringUtils.equalsIgnoreCase(up.getName(), name)) {
                users.remove(i);
                break;
            }
        }
        persistForwardReceivers();
    }

    private void persistForwardReceivers() {

        // Writes the whole list in the line format loadData reads: to the property, then saved,
        // when it is defined; otherwise it overwrites the file. A file error is only logged, and
        // the model is notified either way.
        if (thisLorratecApplication.isPropertyDefined(USER_PROPERTY_DATABASE)) {
            StringBuilder sb = new StringBuilder();
            for (UserParam recv : users) {
                sb.append(recv.getTmAddress() + "=" + recv.getName() + "\n");
            }

            thisLorratecApplication.setProperty(USER_PROPERTY_DATABASE, sb.toString());
            thisLorratecApplication.saveThisUserParameter(null, USER_PROPERTY_DATABASE);

        } else {
            // write into the file system file
            try (FileOutputStream outputStream = new FileOutputStream(baseFile); DataOutputStream outFile = new DataOutputStream(new BufferedOutputStream(outputStream, 128));) {
                for (UserParam recv : users) {
                    outFile.writeBytes(recv.getTmAddress() + "=" + recv.getName() + "\n");
                }
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        listModel.fire();
    }

    public List getUsers() {
        // Returns the live list, not a copy; loadData swaps it for a new one.
        return users;
    }

    public ListModel getListModel() {
        return listModel;
    }
}
