package lorratec.profile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.List;
import java.util.StringTokenizer;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

/**
 * Abstraction of the Lorratec DNS Server
 *
 */
public class LorratecDnsClient extends DnsClient {

    /**
     * Holds the most recently built instance. The public constructor also overwrites it, which
     * replaces what getInstance returns.
     */
    private static DnsClient myInstance = null;

    /**
     * A missing dns.cfg leaves the client unconfigured with an empty server list, and getProfile
     * then returns null.
     */
    private LorratecDnsClient() {
        File dnsFile = new File(thisLorratecApplication.getProperties("localCfgPath"), "dns.cfg");

        //Parse the dns.cfg to get the list of dns servers
        if (dnsFile.exists()) {
            if (loadDnsFile(dnsFile)) {
                this.configured = true;
            }
        }

        myInstance = this;
    }

    public LorratecDnsClient(List<IpPortEntry> dnsEntries) {
        super(dnsEntries);

        myInstance = this;
    }

    /**
     * Accepts "host:port" or "host,port" per line; a comma takes precedence, so IPv6-style colons
     * are only usable with the comma form. Any other line is treated as a Lorratec address resolved
     * through the stored profiles. Bad lines are logged and skipped. Returns true even if no line
     * produced an entry.
     */
    private boolean loadDnsFile(File dnsFile) {
        BufferedReader bufr = null;
        int lineCounter = 0;

        try {
            bufr = new BufferedReader(new FileReader(dnsFile));

            while (bufr.ready()) {
                String line = bufr.readLine();
                lineCounter++;

                if (line == null) {
                    break;
                }

                //Ignore comment line or an empty line
                if ("".equals(line) || line.startsWith("#")) {
                    continue;
                }

                //Let's remove comment in the line - Not in the beginning
                int indexOfComment = line.indexOf("#");
                if (indexOfComment >= 0) {
                    line = line.substring(0, indexOfComment);
                }

                line = line.trim();

                try {
                    StringTokenizer st = null;

                    if (line.contains(",")) {
                        st = new StringTokenizer(line, ",");
                    } else {
                        st = new StringTokenizer(line, ":");
                    }

                    if (st.countTokens() == 2) {
                        this.dnsEntries.add(new IpPortEntry(st.nextToken().trim(),
                                Integer.parseInt(st.nextToken().trim())));
                    } else {
                        //The line contains a Lorratec Address, we need to get the IP and port of the DNS Server
                        entityProfile entity = (entityProfile) profile.readFromDBWithFallbackToDisk(line);
                        this.dnsEntries.add(new IpPortEntry(entity.getIp(), entity.getPort()));
                    }
                } catch (Throwable e) {
                    System_Out_Display
                            .addSaveError(e, "LorratecDnsClient: Impossible to parse line [" + line + "] at line " + lineCounter);
                }
            }

            return true;
        } catch (FileNotFoundException fnf) {
            System_Out_Display.addSaveMsg("LorratecDNSClient: dns.cfg file not defined. Using local profiles");
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "LorratecDNSClient: impossible to load the dns.cfg file");
        } finally {
            if (bufr != null) {
                try {
                    bufr.close();
                } catch (Throwable e) {
                }
            }
        }

        return false;
    }

    public synchronized static DnsClient getInstance() {
        if (myInstance == null) {
            myInstance = new LorratecDnsClient();
        }

        return myInstance;
    }
}
