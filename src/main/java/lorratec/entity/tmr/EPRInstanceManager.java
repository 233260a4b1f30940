/*
 * Hands out a network port for this client: one fixed port, or a per-user port from a configured
 * range. In range mode each lookup opens a shared table file, reloads it into the in-memory maps,
 * and reuses the user's stored port or takes the lowest free one. It then rewrites the file with
 * that user stamped at the current time. Users are kept ordered by last connection, so when the
 * table outgrows the range the oldest are dropped and their ports freed. The OMPR port is derived
 * from the same port by an offset.
 */
package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileUtilities;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.IFunctionProperties;
import telvetro.epr.basic.EPRClientExtension;

/**
 * By example: if the key used is computerName and port range is 50001-55001 you
 * can have a maximum of 5000 Epr instances running simultaneously on one computer.
 *
 */
public class EPRInstanceManager implements IFunctionProperties {

    /**
     * Comma-separated sources tried in order to name the user, each PROP:name for a system
     * property or ENV:name for an environment variable.
     */
    private static final String EPR_TSE_KEY_PROPERTY = "epr.tse.key";
    private static final String EPR_TSE_KEY_DEFAULT_VALUE = "ENV:CLIENTNAME,PROP:user.name";
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static EPRInstanceManager instance;
    /**
     * Every value here counts as taken when getNewPort looks for a free port.
     */
    private Map<String, Integer> userToPort = new HashMap<String, Integer>();
    private Map<String, Calendar> userToDate = new HashMap<String, Calendar>();
    /**
     * Sorted by last connection date, oldest first; a rewrite keeps only the tail.
     */
    private List<String> orderedUsers = new ArrayList<String>();
    private File file;
    /**
     * Inclusive range bounds; a negative lastPort selects single-port mode everywhere.
     */
    private int firstPort = -1;
    private int lastPort = -1;
    private int offsetToOmprPort = 1000;
    private int uniquePort = -1;
    private Calendar firstRead = Calendar.getInstance();

    private EPRInstanceManager() {
        try {
            // Example: 50001-55001;1000 gives ports 50001 to 55001 and an OMPR offset of 1000; an
            // empty value selects single-port mode with EPRPortNumber.
            String properties = thisLorratecApplication.getProperties("EPRPortRange");
            if (properties.isEmpty()) {
                uniquePort = Integer.parseInt(thisLorratecApplication.getProperties("EPRPortNumber"));
            } else {
                // Only the parent directories are made here; the table file itself is not created
                // in this constructor.
                file = new File(thisLorratecApplication.getProperties("localCfgPath"), "eprInstances.cfg");
                if (!file.exists()) {
                    FileUtilities.createParentDirectories(file);
                }
                List<String> props = StringUtilities.getTokensList(properties, ";", false);
                List<String> range = StringUtilities.getTokensList(props.get(0), "-", false);
                if (range == null || range.size() != 2) {
                    throw new ConfigurationFileCommon.ParsingException("TMRInstances.init: property eprPortRange uncorrectly defined");
                }
                this.firstPort = Integer.parseInt(range.get(0));
                this.lastPort = Integer.parseInt(range.get(1));
                if (props.size() > 1) {
                    this.offsetToOmprPort = Integer.parseInt(props.get(1));
                }
            }
        } catch (Throwable e) {
            // Any failure ends here, such as a missing or non-numeric property or a malformed
            // range; resetting lastPort forces single-port mode even after a partly parsed range.
            LOGGER.info("EPRPortNumber and EPRPortRange not defined: using default port for this application: " + EPRClientExtension.DEFAULT_PORT);
            lastPort = -1;
            uniquePort = EPRClientExtension.DEFAULT_PORT;
        }
    }

    public static EPRInstanceManager getInstance() {
        if (instance == null) {
            instance = new EPRInstanceManager();
        }
        return instance;
    }

    @Override
    public String getCategory() {
        return "eprInstanceManager";
    }

    /**
     * Example: range port 50003 with the default offset gives 51003; single port 4000 gives 4001.
     */
    public int getPortForOMPR() {
        int port = getPort();
        if (lastPort < 0) {
            return port + 1;
        } else {
            return port + this.offsetToOmprPort;
        }
    }

    /**
     * Yields -1 in range mode when the lookup fails or the range is full.
     */
    public int getPort() {
        int port = -1;
        try {
            if (this.lastPort < 0) {
                port = this.uniquePort;
            } else {
                port = getPortFromRange();
            }
        } catch (Throwable e) {
            LOGGER.info("WARNING - SocketEPRClientExtension.findIPAndPort: EPRPortNumber not set; using default " + EPRClientExtension.DEFAULT_PORT);
            if (port < 0) {
                port = EPRClientExtension.DEFAULT_PORT;
            }
        }

        return port;
    }

    private int getPortFromRange() {
        String key = null;
        String portKeyProperty = thisLorratecApplication.getProperties(EPR_TSE_KEY_PROPERTY, EPR_TSE_KEY_DEFAULT_VALUE);

        String[] keyDefinitions = portKeyProperty.split(",");


        for (String portKeyDef : keyDefinitions) {
            // The first definition resolving to non-null wins; entries without either prefix are
            // skipped, and if none resolves key stays null and is still used as the table key.
            portKeyDef = portKeyDef.trim();
            if (portKeyDef.startsWith("PROP:")) {
                key = System.getProperty(portKeyDef.substring(5));
            } else if (portKeyDef.startsWith("ENV:")) {
                key = System.getenv(portKeyDef.substring(4));
            }

            if (key != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Key used for port range is " + portKeyDef + ", value [" + key + "]");
                }
                break;
            }
        }
        return getPort(key);
    }

    private int getPort(final String user) {
        RandomAccessFile raf = null;
        try {
            // The file is opened before the table is reloaded, so the lookup starts from the
            // file's current contents; any failure is logged and turned into -1.
            raf = lockFile();
            loadTable();
            int port = getPortFromTable(user, raf);
            LOGGER.info("Found port " + port + " for user " + user);
            return port;
        } catch (Throwable t) {
            LOGGER.error(String.valueOf(t));
            return -1;
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                LOGGER.error("Could not close file " + this.file.getAbsolutePath() + " : {}", e);
            }
        }

    }

    /**
     * Retries every 500 ms and returns only once opening succeeds.
     */
    private RandomAccessFile lockFile() {
        while (true) {
            try {
                return new SentinelRandomAccessFile(this.file, "rw");
            } catch (Throwable t) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    LOGGER.error("Could not sleep : {}", e);
                }
            }
        }
    }

    private void loadTable() {
        this.userToPort.clear();
        this.userToDate.clear();
        this.orderedUsers.clear();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(this.file));
            String line = null;
            // Lines are user, port and optional date, tab-separated; reading stops at end of file
            // or the first empty line. A bad port or date throws, ending the read but keeping
            // users already added.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                List<String> values = StringUtilities.getTokensList(line, "\t");
                if (values.size() >= 2) {
                    String user = values.get(0);
                    Integer port = Integer.valueOf(values.get(1));
                    // Lines without a date take firstRead, the time this manager was created.
                    Calendar lastConnection = this.firstRead;
                    if (values.size() >= 3) {
                        lastConnection = util_2.getCalendarFromDicomDateTime(values.get(2));
                    }
                    addUser(user, port, lastConnection);
                }
            }
            reader.close();
        } catch (Throwable t) {
            LOGGER.error(String.valueOf(t));
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOGGER.error("Could not close reader : {}", e);
                }
            }
        }
    }

    private void addUser(String user, Integer port, Calendar lastConnection) {
        this.userToPort.put(user, port);
        this.userToDate.put(user, lastConnection);
        // Removing first keeps each user listed once; userToDate must already hold the new date
        // because the comparator reads it during insertion.
        this.orderedUsers.remove(user);
        VectorUtilities.addInSortedVector(this.orderedUsers, user, new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {
                return userToDate.get(o1).compareTo(userToDate.get(o2));
            }
        });
    }

    private int getPortFromTable(final String user, final RandomAccessFile raf) {
        Integer port = this.userToPort.get(user);
        if (port == null) {
            port = getNewPort();
        }
        // -1 means the range is full: nothing is written and -1 is returned.
        if (port.intValue() > 0) {
            updateUser(user, port, raf);
        }
        return port;
    }

    private void updateUser(String user, int newPort, RandomAccessFile raf) {
        addUser(user, newPort, Calendar.getInstance());
        // Example: range 50001-55001 gives maxLines 5000; with 5002 users startIndex is 2, so the
        // two oldest are not written and their ports are free on the next load.
        int maxLines = this.lastPort - this.firstPort;
        try {
            // The file is rebuilt from scratch: the lockFile handle is closed, the file deleted
            // and reopened through a new local handle.
            raf.close();
            this.file.delete();
            raf = new SentinelRandomAccessFile(this.file, "rw");
            int startIndex = 0;
            if (this.orderedUsers.size() > maxLines) {
                startIndex = this.orderedUsers.size() - maxLines;
            }
            for (int i = startIndex; i < this.orderedUsers.size(); i++) {
                String userI = this.orderedUsers.get(i);
                raf.writeBytes(userI + "\t" + this.userToPort.get(userI) + "\t" + util_2.getDicomStringFromDateAndTimeCalendar(this.userToDate.get(userI), 0) + "\n");
            }
        } catch (Throwable t) {
            LOGGER.error(String.valueOf(t));
        } finally {
            try {
                raf.close();
            } catch (Throwable t) {
                LOGGER.error("Could not close file : {}", t);
            }
        }
    }

    private int getNewPort() {
        // Scans up from firstPort; with 50001 and 50002 taken it returns 50003, and past lastPort
        // it gives -1.
        int firstAvailablePort = this.firstPort - 1;
        do {
            firstAvailablePort++;
            if (firstAvailablePort > this.lastPort) {
                LOGGER.error("TMRInstances.getNewPort: all ports are in use (" + this.firstPort + "-" + this.lastPort + ")");
                return -1;
            }
        } while (this.userToPort.containsValue(firstAvailablePort));
        return firstAvailablePort;
    }
}
