package lorratec.entity.tmr;

import java.io.BufferedReader;
import java.io.BufferedWriter;

import lorratec.om.image.Info;

/**
 * Contains the information about a server.
 */

public class serverInfo extends Info {

    /*
     * name of the server
     */
    private String serverName;
    /**
     * Constructs a serverInfo with the specified server name and name
     * @param serverNameP name of the server
     * @param nameP name of this info
     */
    public serverInfo(String serverNameP, String nameP)
    {
        // Sets name again after the superclass constructor so this class's value is the one kept.
        super(nameP);
        serverName = serverNameP;
        name = nameP;
    }

    /**
     * No-argument form, with both names left unset until read fills them.
     */
    public serverInfo() {
    }

    /**
     * Gets the name of the server
     * @return name of the server
     */
    public String getServerName() {
        return serverName; }

    /**
     * Reads the server information from a file
     * @param inFile the file to read from
     * @exception Exception
     */
    @Override
    protected void read(BufferedReader inFile)
        throws Exception
    {
        // Line order must match write: info name first, then server name.
        name = inFile.readLine();
        serverName = inFile.readLine();
    }

    /**
     * Generates a string containing all the server info
     * @return a string describing all the server info
     */
    @Override
    public String toString() {
        return("Server info " + getName() + " " + serverName ) ;
    }

    @Override
    protected void write(BufferedWriter raf) throws Exception
    {
        raf.write(getName()+"\n");
        // No trailing newline after the server name; read takes the second line up to end of
        // input.
        raf.write(serverName);
    }
}
