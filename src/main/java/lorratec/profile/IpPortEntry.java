/*
 * Holds one DNS server endpoint as an address (IP or hostname) and a port, built directly or
 * parsed from "address:port" text by getIpPortEntry. When connecting or printing,
 * getConvertedAddress swaps the address through HostnameConvertTable, and toString shows both
 * forms when they differ. isValid only checks that the fields are in range.
 */
package lorratec.profile;

import com.lorratec.log.factory.LoggerFactory;

import java.util.StringTokenizer;

import org.slf4j.Logger;

import lorratec.net.HostnameConvertTable;
import lorratec.util.System_Out_Display;

public class IpPortEntry {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    //IP or Hostname
    String address = null;
    int port = 0;

    public IpPortEntry(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Returns the raw address when the table is not configured, or when it maps the address to
     * null or a blank string; e.g. a table entry "host-a" -> "host-b" makes this return "host-b".
     */
    public String getConvertedAddress() {
        String convertedHost = null;

        if (HostnameConvertTable.getInstance().isConfigured()) {
            String temp = HostnameConvertTable.getInstance().get(address);
            if (temp != null && temp.trim().compareTo("") != 0) {
                convertedHost = temp;

                if (LOGGER.isDebugEnabled()) {
                    System_Out_Display.addMsg("hostConverter.lorratec.cfg: convert " + address + " -> " + convertedHost);
                }
            }
        }

        if (convertedHost == null) {
            convertedHost = address;
        }

        return convertedHost;
    }

    public int getPort() {
        return port;
    }

    public boolean isValid() {
        //Trying to check if the ip address is valid - Port is a big int between 1 & 65535
        if (address == null || address.isEmpty() || this.port <= 0 || this.port > 0xFFFF) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        String convertedAddress = getConvertedAddress();

        if (!convertedAddress.equals(address)) {
            return "[" + address + "(" + convertedAddress + "):" + port + "]";
        }

        return "[" + address + ":" + port + "]";
    }

    /**
     * Create an IpPortEntry from an ip-port or hostname-port definition
     * separated by ':'
     *
     * @param ipPortDefinition ip:port or hostname:port
     * @return IpPortEntry instance or null whether the parsing has failed
     */
    public static IpPortEntry getIpPortEntry(String ipPortDefinition) {
        // StringTokenizer skips empty tokens, so "host::53" still gives two tokens, while a value
        // with more colons, such as an IPv6 literal, is rejected.
        StringTokenizer st = new StringTokenizer(ipPortDefinition, ":");
        if (st.countTokens() != 2) {
            System_Out_Display.addSaveError("Bad Ip-port or hostname-port definition [" + ipPortDefinition + "]");
            return null;
        }

        String address = st.nextToken();
        String portString = st.nextToken();

        int port = -1;
        try {
            // Integer.decode also accepts hex and signs, so "host:0x35" gives port 53; the port
            // range is only checked later by isValid.
            port = Integer.decode(portString);
        } catch (Throwable t) {
            System_Out_Display.addSaveError("Bad Ip-port or hostname-port definition [" + ipPortDefinition
                    + "] (port is not valid)");
            return null;
        }

        return new IpPortEntry(address, port);
    }
}
