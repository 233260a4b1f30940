package lorratec.profile;

import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.net.DnsMessage;
import lorratec.net.interfaces.LorratecDNSInterface;
import lorratec.service.interfaces.ErrorDnsMessage;
import lorratec.service.interfaces.GetProfileDnsMessage;
import lorratec.util.System_Out_Display;

/**
 * Abstraction of the Lorratec DNS Server
 *
 */
public class DnsClient {

    /**
     * Upper bound in milliseconds for one RMI registry lookup of a single DNS server, so a dead
     * host cannot block the caller for longer than this.
     */
    private static final int MAX_DNS_LOOKUP_DELAY = 10_000; // 10 sec max

    protected boolean configured = false;

    private LorratecDNSInterface currentLorratecDns = null;
    protected List<IpPortEntry> dnsEntries = new ArrayList<IpPortEntry>();
    private int currentDnsIndexUsed = 0;

    protected DnsClient() {
    }

    public DnsClient(List<IpPortEntry> dnsEntries) {
        this.dnsEntries = dnsEntries;
    }

    /**
     * Tries the current server first, then walks the list circularly until it is back at the
     * starting index, so each entry is tried at most once. On success the index is left pointing
     * at the server that answered, so later calls start from it. Returns false and clears the stub
     * when the list is null, empty or nothing answers.
     */
    private boolean reconnect() {
        int originalIndex = currentDnsIndexUsed;

        if (this.dnsEntries == null || this.dnsEntries.isEmpty()) {
            //There is no dns
            return false;
        }

        try {
            IpPortEntry dnsEntry = this.dnsEntries.get(currentDnsIndexUsed);
            if (connectToGivenDns(dnsEntry)) {
                //connected to the first dns
                return true;
            } else {
                //Loop through the other dns, try to connect to that :-)
                incrementDnsIndex();

                // Terminates because incrementDnsIndex wraps to 0, so the index must eventually
                // return to originalIndex.
                while (currentDnsIndexUsed != originalIndex) {
                    dnsEntry = this.dnsEntries.get(currentDnsIndexUsed);

                    if (connectToGivenDns(dnsEntry)) {
                        //connected to this other dns instead of first one
                        return true;
                    } else {
                        incrementDnsIndex();
                    }
                }
            }
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t);
        }

        //No dns is connected, so resetting currentLorratecDns
        this.currentLorratecDns = null;

        return false;
    }

    /**
     * Keeps the index in the range 0 to size minus one; with a single entry it stays at 0 and the
     * loop in reconnect ends at once.
     */
    private void incrementDnsIndex() {
        currentDnsIndexUsed++;
        if (currentDnsIndexUsed >= this.dnsEntries.size()) {
            currentDnsIndexUsed = 0;
        }
    }

    /**
     * Runs the lookup on a throwaway thread so it can be bounded by MAX_DNS_LOOKUP_DELAY. On
     * success it assigns the field currentLorratecDns as a side effect. Invalid or null entries are
     * rejected before any thread is created.
     */
    private boolean connectToGivenDns(IpPortEntry dns) {
        if (dns == null || !dns.isValid()) {
            System_Out_Display.addSaveError(
                    "LorratecDnsClient.connectToGivenDns: invalid Lorratec DNS server [" + dns + "]");
            return false;
        }

        Future<LorratecDNSInterface> execution = null;
        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();

        try {
            final String url = "//" + dns.getConvertedAddress() + ":" + dns.getPort() + "/LorratecDNS";

            //Create the lookup Callable
            Callable<LorratecDNSInterface> callable = new Callable<LorratecDNSInterface>() {

                @Override
                public LorratecDNSInterface call() throws Exception {
                    // Called on the worker thread before the lookup, so the socket factories are
                    // in place for the thread that opens the connection.
                    RemoteServiceServerManager.installSocketFactories();
                    System_Out_Display.addSaveMsg("LorratecDnsClient: lookup " + url + " - " + this.hashCode());
                    LorratecDNSInterface currentLorratecDns = (LorratecDNSInterface) Naming.lookup(url);
                    System_Out_Display.addSaveMsg("LorratecDnsClient: lookup success " + url + " - " + this.hashCode());
                    return currentLorratecDns;
                }
            };

            System_Out_Display.addSaveMsg("LorratecDnsClient: connecting to " + dns + " - 0x"
                    + Integer.toHexString(callable.hashCode()).toUpperCase());

            //Launch the callable
            execution = executor.submit(callable);

            //And block 10 sec maximum
            currentLorratecDns = execution.get(MAX_DNS_LOOKUP_DELAY, TimeUnit.MILLISECONDS);

            System_Out_Display.addSaveMsg("LorratecDnsClient: successfully connected to " + dns + " - 0x"
                    + Integer.toHexString(callable.hashCode()).toUpperCase());

            return true;
        } catch (TimeoutException ex) {
            System_Out_Display.addSaveError("LorratecDnsClient.connectToGivenDns(" + dns
                    + "): Impossible to connect the DNS server in less than " + MAX_DNS_LOOKUP_DELAY / 1000 + " sec");

            //We want to stop the thread waiting in RMI process...
            execution.cancel(true);
            // The thread is interrupted just above, because the lookup may stay blocked in RMI
            // after the timeout.
            return false;
        } catch (Throwable t) {
            System_Out_Display.addSaveError("LorratecDnsClient.connectToGivenDns(" + dns + "): " + t.toString());
            return false;
        } finally {
            // Always releases the worker thread, including on success and on a timeout, so one
            // executor never outlives a single attempt.
            executor.shutdownNow();
        }
    }

    /**
     * Returns null when no server is reachable or the address is null or empty. Synchronized
     * because the stub field and the server index are shared across calls.
     */
    public synchronized entityProfile getProfile(String tmAddress) {
        entityProfile profile = null;
        DnsMessage answer = null;

        //For failover, force to reconnect when not available...
        configured = true;
        // configured is set just above, so this reconnects whenever no stub is held.
        if (currentLorratecDns == null && configured) {
            reconnect();
        }

        if (currentLorratecDns == null) {
            return null;
        }

        if (tmAddress == null || tmAddress.isEmpty()) {
            return null;
        }

        try {
            // At most two attempts. The second happens only after a connection-type failure on the
            // first attempt followed by a successful reconnect.
            REQUEST: for (int retry = 1; retry <= 2; retry++) {
                //Send just one time if there is no fail over or fail the 1st time because not connected
                try {
                    GetProfileDnsMessage message = new GetProfileDnsMessage(tmAddress);
                    answer = currentLorratecDns.execute(message);

                    //Request is executed without exception
                    if (answer instanceof ErrorDnsMessage) {
                        //Let's retry to query the DnsServer...
                        throw new Exception(answer.toString());
                    }

                    // An empty answer leaves the profile null and the loop moves on to the second
                    // attempt, which sends the request again.
                    if (!(answer instanceof ErrorDnsMessage) && !answer.isEmpty()) {
                        profile = entityProfile.getProfileFromProperties((Map<String, String>) answer.firstElement());
                        System_Out_Display.addSaveMsg("LorratecDnsClient: retrieved profile = " + profile);
                        break REQUEST;
                    }
                } catch (Exception e) {
                    System_Out_Display.addSaveError(e.getMessage()
                            + ": failed to retrieve the profile from the DNS. Trying with another DNS server.");

                    if (retry == 1) {
                        //First Time, failing maybe because DNS server is not connected
                        //Retry by reconnecting to another DNS server once ?
                        if (e instanceof ConnectException || e instanceof NoSuchObjectException) {
                            if (reconnect()) {
                                //re-trying the request
                                continue;
                            } else {
                                System_Out_Display.addSaveError(
                                        "LorratecDnsClient: impossible to connect any DNS server " + this.dnsEntries);
                            }

                            //Caught below, so a null profile is returned
                            throw new ConnectException("LorratecDnsClient: impossible to connect any DNS server");
                        } else {
                            //Other exception like MalformedUrlException...
                            if (e instanceof RemoteException) {
                                //Drop the stub so the next call reconnects and can fail over
                                this.currentLorratecDns = null;
                            }
                            throw e;
                        }
                    } else {
                        //Already retried 1 time? then, rethrow the exception
                        throw e;
                    }
                }
            }
        } catch (Throwable t) {
            // Every failure ends here and is logged, so callers get a null profile instead of an
            // exception.
            System_Out_Display.addSaveError(t, "Error querying the Lorratec DNS server for profile [" + tmAddress + "]");
        }

        return profile;
    }

    /**
     * Marks the client as configured without loading any server list.
     */
    public void forceConfigured() {
        this.configured = true;
    }
}
