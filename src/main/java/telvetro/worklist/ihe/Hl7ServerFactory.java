package telvetro.worklist.ihe;

import java.util.Enumeration;
import java.util.Hashtable;

import lorratec.util.System_Out_Display;

/**
 * The Class Hl7ServerFactory.
 */
public class Hl7ServerFactory {

    /** The hl7 server factory instance. */
    private static Hl7ServerFactory instance = null;

    /**
     * Returns the only instance of Hl7ServerFactory a method has access too.
     *
     * @return instance - the only Hl7ServerFactory instance, used as a singleton
     */
    public static Hl7ServerFactory getInstance() {
        // Locking the class object makes the null check and the creation one step, so concurrent
        // first callers all get the same instance.
        synchronized (Hl7ServerFactory.class) {
            if (instance == null)
                instance = new Hl7ServerFactory();
            return instance;
        }
    }

    /** The hl7 server list. */
    private Hashtable hl7ServerList = new Hashtable();

    /**
     * constructor of Hl7ServerFactory, only called inside this class.
     */
    private Hl7ServerFactory() {
    }

    /**
     * add a hl7server when started.
     *
     * @param port the port
     * @param server the server
     */
    protected synchronized void addHl7server(int port, Hl7Server server) {
        System_Out_Display.addSaveMsg("HL7ServerFactory: added a server for port " + port + " , " + server);
        // Putting a second server on the same port replaces the first entry, which is then no
        // longer found by port.
        hl7ServerList.put(port, server);
    }

    /**
     * remove a running hl7 server.
     *
     * @param server the server
     */
    protected synchronized void removeHl7server(Hl7Server server) {
        System_Out_Display.addSaveMsg("HL7ServerFactory: removing server " + server);
        Enumeration keys = hl7ServerList.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            // Only the first key mapped to this server is removed, so a server registered under
            // two ports keeps its second entry; an unregistered server leaves the table unchanged.
            if (hl7ServerList.get(key).equals(server)) {
                hl7ServerList.remove(key);
                System_Out_Display.addSaveMsg("HL7ServerFactory: removed.");
                return;
            }
        }
    }

    /**
     * returns the registered hl7server for a particular port, or a new one if none is registered.
     *
     * @param port the port
     * @return the hl7 server
     */
    public synchronized Hl7Server getHl7Server(int port) {
        Hl7Server server = null;
        // The int port is autoboxed to Integer, matching the keys stored by addHl7server.
        server = (Hl7Server) hl7ServerList.get(port);
        if (server != null)
            return server;
        // The new server is returned without being stored here; it appears in the table only once
        // addHl7server is called for it.
        return new Hl7Server(port);
    }
}
