/*
 * Answers remote upgrade checks from client installations. registerRMIServer binds a handler for
 * CheckIfUpgradeNeededMessage in the shared RemoteServiceServerManager, and each message passes
 * through checkIfUpgradeNeeded into internalCheckIfUpgradeIsNeeded. That method parses the client
 * and server version strings, looks in the upgrade "lists" directory for instruction files that
 * match the client, and builds either the instruction lines or a single "OK". Before any
 * instructions go out, mustWeApplyUpgrade asks RestrictionInterpreter whether the client's address
 * is authorized. checkIfUpgradeNeeded then reduces the list to a boolean; the singleton holds no
 * mutable state.
 */
package lorratec.upgrade;

import com.lorratec.core.Version;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.entity.tms.remoteService.RemoteServiceHandler;
import lorratec.entity.tms.remoteService.RemoteServiceMessage;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.IpHostName;
import lorratec.upgrade.interpreter.RestrictionInterpreter;

/**
 *
 * UpgradeServer
 * every PACS can receive a request from client remote PACS to check if an upgrade has to be done.
 * Depending on the server configuration the answer is yes or no.
 *
 */
public final class UpgradeServer {

    /**
     * The debug level of LOGGER gates the detailed messages, which are written to UPGRADE_LOGGER
     * under the upgrade category.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger UPGRADE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_UPGRADE);
    // singleton
    private static final UpgradeServer INSTANCE = new UpgradeServer();

    private UpgradeServer() {
    }

    public static UpgradeServer getInstance() {
        return INSTANCE;
    }

    /**
     * Release decides first, and version only breaks ties. For example (5,3) against (5,2) is
     * true, (5,3) against (6,0) is false, and equal pairs are false.
     */
    private static boolean isNewer(int release, int version, int otherRelease, int otherVersion) {
        return release > otherRelease || (release == otherRelease && version > otherVersion);
    }

    /**
     * Thrown when an authorized client needs an upgrade but no instruction file can be found;
     * checkIfUpgradeNeeded turns it into a "no upgrade" answer.
     */
    public static class NoUpgradeFileException extends Exception {

        public NoUpgradeFileException(String msg) {
            super(msg);
        }
    }

    /**
     * The boolean returned by registerRMIServer is not checked here; a failure is only logged.
     */
    public void initialize() {
        registerRMIServer();
    }

    /**
     * Registers the handler for the upgrade check messages.
     *
     * @return true if the RMI server is correctly started<br>
     * false if any starting problem
     */
    public boolean registerRMIServer() {
        // Throwable is caught so that a registration failure is logged and reported as false
        // instead of propagating to the caller.
        try {
            RemoteServiceServerManager manager = RemoteServiceServerManager.getInstance();
            manager.registerRemoteServiceHandler(CheckIfUpgradeNeededMessage.class, new RemoteServiceHandler() {
                // The returned CheckIfUpgradeNeededResultMessage is the reply sent to the remote
                // caller.
                public Object handleMessage(RemoteServiceMessage message) throws Exception {
                    return checkIfUpgradeNeeded((CheckIfUpgradeNeededMessage) message);
                }
            });
            UPGRADE_LOGGER.info("server correctly started");
            return true;
        } catch (Throwable e) {
            UPGRADE_LOGGER.error("Error in registry start", e);
            return false;

        }
    }

    /**
     * @param message
     * @return a result telling whether we must upgrade the client or not
     */
    protected CheckIfUpgradeNeededResultMessage checkIfUpgradeNeeded(CheckIfUpgradeNeededMessage message) {
        // Any exception becomes "no upgrade". Otherwise only the first element decides: ["OK"]
        // gives false, and a list starting with a file name and its lines gives true.
        List<String> internalResult;
        try {
            internalResult = internalCheckIfUpgradeIsNeeded(message.getClientVersion(), message.getTMHome(),
                    new IpHostName(message.getClientIp(), message.getClientHostName()), message.getClientTmAddress());
        } catch (NoUpgradeFileException e) {
            UPGRADE_LOGGER.error("Problem while checking if upgrade is needed", e);
            // In this case we tell the client that we don't have upgrade sources
            return new CheckIfUpgradeNeededResultMessage(false);
        } catch (Exception e) {
            UPGRADE_LOGGER.error("Problem while checking if upgrade is needed", e);
            return new CheckIfUpgradeNeededResultMessage(false);
        }
        // If we receive a "we don't need upgrade message" we return false, else we return true
        if (internalResult == null || internalResult.isEmpty()) {
            return new CheckIfUpgradeNeededResultMessage(false);
        } else if ("OK".equals(internalResult.get(0))) {
            return new CheckIfUpgradeNeededResultMessage(false);
        } else {
            return new CheckIfUpgradeNeededResultMessage(true);
        }
    }

    /**
     * @param address
     * @return should we perform the upgrade ?
     */
    public static boolean mustWeApplyUpgrade(IpHostName address, Version targetVersion) {
        // Callers in this class always build the Version with sub-version 0, so only release and
        // version take part in the restriction check.
        final boolean authorizedToUpgrade = RestrictionInterpreter.getInstance().isAuthorizedToUpgrade(address, targetVersion);
        UPGRADE_LOGGER.info("[" + address + "] is " + (authorizedToUpgrade ? "" : "not") + " authorized to upgrade to version "
                + targetVersion);
        return authorizedToUpgrade;
    }

    /**
     * Decides if the candidate list of instruction must be sent or only an "OK" instruction list according to Restricted clients list.
     * We make the assumption that the upgrade is needed.
     *
     * @param instructionsToSend
     * @param TMHome
     * @param client
     * @param server_release
     * @param server_version
     * @param address
     * @param clientTmAddress
     * @return the instructions to send, or a list containing only "OK"
     */

    public static List<String> returnInstructionsOrOKAccordingToRestrictedClientsList(List<String> instructionsToSend, boolean TMHome, String client, int server_release, int server_version,
            IpHostName address, String clientTmAddress) {
        // Instructions are copied into a new list. The target version passed in may already have
        // been replaced by the instruction file's target version.
        List<String> result = new ArrayList<>();
        final boolean applyUpgrade = mustWeApplyUpgrade(address, new Version(server_release, server_version, 0));
        if (applyUpgrade) {
            UPGRADE_LOGGER.info("Upgrade needed for [address = " + address + ", profile = " + clientTmAddress + "] (TMHome = " + TMHome + "), from version " + client + " to " + server_release
                    + "." + server_version);
            for (String instruction : instructionsToSend) {
                result.add(instruction);
            }
        } else {
            UPGRADE_LOGGER.info("Upgrade needed but not performed for [address = " + address + ", profile = " + clientTmAddress + "] (TMHome = " + TMHome + "), from version " + client + " to "
                    + server_release + "." + server_version + ". His address is not in the restricted address list.");
            result.add("OK");
        }
        return result;
    }

    /**
     * Returns the instruction lines for the client, or a list holding only "OK". A malformed
     * version, an unreadable file or a missing file for an authorized client ends in an exception.
     * client is split at its first dot: for "X.5.3", clientEntity is "X" and "5.3" goes to the
     * Upgrade parsers.
     */
    public static List<String> internalCheckIfUpgradeIsNeeded(String client, boolean TMHome, IpHostName address, String clientTmAddress) throws Exception {
        List<String> result = new ArrayList<>();

        // get server and client versions
        String server = thisLorratecApplication.getProperties("version");
        int i = client.indexOf(".");
        if (i == -1) {
            // A plain Exception is used here, and checkIfUpgradeNeeded answers it with "no
            // upgrade".
            throw new Exception("Error in client version format [" + client + "]");
        }
        String clientEntity = client.substring(0, i);
        String clientV = client.substring(i + 1);

        if (LOGGER.isDebugEnabled()) {
            UPGRADE_LOGGER.info("Server = [" + server + "] - client = [" + clientV + "]");
        }
        int client_release = Upgrade.getRelease(clientV);
        int client_version = Upgrade.getVersionAsInt(clientV);
        int client_sub_version = Upgrade.getSubversion(clientV);

        // A release of 0 or a version of -1 from the Upgrade parsers is treated as a parse
        // failure.
        if (client_release == 0 || client_version == -1) {
            throw new Exception("Error in client version format [" + client + "]");
        }

        i = server.indexOf(".");
        if (i == -1) {
            throw new Exception("Error in server version format [" + server + "]");
        }

        // The server's "version" property also loses everything up to its first dot, so both sides
        // are compared in the same format.
        server = server.substring(i + 1);
        int server_release = Upgrade.getRelease(server);
        int server_version = Upgrade.getVersionAsInt(server);
        float server_release_float = 0;

        if (server_release == 0 || server_version == -1) {
            throw new Exception("Error in server version format [" + server + "]");
        }

        // compare versions
        boolean entity_different_version = true;
        // Release is compared first, then version; the sub-version is not compared.
        try {
            server_release_float = new Float(server_release + "." + server_version);
            float client_release_float = new Float(client_release + "." + client_version);
            // Server 5.3 against client 5.2 gives true, but against client 5.4 it gives false, so
            // a client newer than the server is treated like an equal one.
            entity_different_version = isNewer(server_release, server_version, client_release, client_version);
        } catch (NumberFormatException nfe) {
            UPGRADE_LOGGER.error("Error while reading version number as a long ", nfe);
            // old method compare
            entity_different_version = !((client_release == server_release) && (client_version == server_version));
        }

        if (LOGGER.isDebugEnabled()) {
            UPGRADE_LOGGER.info("Server = [" + server_release + " - " + server_version + "], client = [" + client_release + " - " + client_version + " - " + client_sub_version + "] : "
                    + (entity_different_version ? "different versions" : "same version"));
        }

        // instructions to send to the client
        List instructionsToSend = new ArrayList();

        // first search if there are available files

        String filepath = thisLorratecApplication.getProperties("localUpgradePath");
        // An empty localUpgradePath falls back to prgPath plus "upgrade". Either way "lists" is
        // appended, so "P" becomes "P/upgrade/lists" with the platform separator.
        if (filepath.compareTo("") == 0) {
            filepath = thisLorratecApplication.getProperties("prgPath") + File.separator + "upgrade";
        }
        filepath += File.separator + "lists";
        if (LOGGER.isDebugEnabled()) {
            UPGRADE_LOGGER.info("Looking for upgrade files in [" + filepath + "]");
        }
        // The search uses the client's exact sub-version. A null result means no files, which
        // leads to the latest-file path below; an empty list still takes this branch.
        List availableFiles = Upgrade.getAvailableUpgradeInstructionFiles(filepath, clientEntity, client_release, client_version, client_sub_version);
        if (LOGGER.isDebugEnabled()) {
            UPGRADE_LOGGER.info("Available files = [" + availableFiles + "]");
        }
        // This branch runs whatever entity_different_version says, so a client at the server's
        // version still gets instructions when matching files exist.
        if (availableFiles != null) {

            // we do have some instruction files : let's apply them
            String filename = null;
            String targetUpgradeVersion = null;
            if (!availableFiles.isEmpty()) {
                // Only the first file's target version is checked. If it is newer than the server,
                // for example target 5.4 on server 5.3, the client gets "OK" so that it is not
                // moved past the server's own version.
                filename = (String) availableFiles.get(0);
                targetUpgradeVersion = PerformUpgrade.getTargetVersionFromInstructionFileName(filename);

                float targetVersion = new Float(Upgrade.getRelease(targetUpgradeVersion) + "." + Upgrade.getVersionAsInt(targetUpgradeVersion));
                UPGRADE_LOGGER.info("TargetUpgradeVersion = [" + targetUpgradeVersion + "], float =" + targetVersion + ", server_release_float = " + server_release_float);
                if (isNewer(Upgrade.getRelease(targetUpgradeVersion), Upgrade.getVersionAsInt(targetUpgradeVersion), server_release, server_version)) {
                    UPGRADE_LOGGER.warn("Server = [" + server_release + " - " + server_version + "], client = [" + client_release + " - " + client_version + " - " + client_sub_version
                            + "]. Target upgrade version found = [" + filename + "] is bigger than my current version ==> do NOT upgrade");
                    filename = null;
                    result.add("OK");
                    return result;
                }

            }
            // The instruction lines of every available file are joined into one list.
            List<String> instructions = Upgrade.concatenate(filepath, availableFiles);
            if (LOGGER.isDebugEnabled()) {
                UPGRADE_LOGGER.info("Instructions contains " + (instructions != null ? "" + (instructions.size() - 1) : " NULL") + " lines");
            }

            // we must send the instructions to the client
            for (i = 0; i < instructions.size(); i++) {
                instructionsToSend.add(instructions.get(i));
            }
            if (targetUpgradeVersion != null) {
                // The target version replaces the server version for the restriction check and the
                // log. "5.4.2" yields release 5 and version 4; a non-numeric part throws
                // NumberFormatException, which checkIfUpgradeNeeded answers with "no upgrade".
                server_release = Integer.valueOf(StringUtils.substringBefore(targetUpgradeVersion, "."));
                server_version = Integer.valueOf(StringUtils.substringBefore(StringUtils.substringAfter(targetUpgradeVersion, "."), "."));
            }
            return returnInstructionsOrOKAccordingToRestrictedClientsList(instructionsToSend, TMHome, client, server_release, server_version, address, clientTmAddress);
        }

        // Having no matching files and the same version is the normal "up to date" answer.
        if (!entity_different_version) {
            result.add("OK");
            return result;
        }
        // we send the latest instruction file
        UPGRADE_LOGGER.info("Upgrade needed for [address = " + address + ", profile = " + clientTmAddress + "] (TMHome = " + TMHome + "), from version " + client + " to " + server_release + "."
                + server_version);
        String filename = null;
        try {
            // Open the file
            String filepath1 = thisLorratecApplication.getProperties("localUpgradePath");
            if (filepath1.compareTo("") == 0) {
                filepath1 = thisLorratecApplication.getProperties("prgPath") + File.separator + "upgrade";
            }
            filepath1 += File.separator + "lists";
            // This second search passes -1 as the sub-version, and getLastUpgradeFile then picks a
            // single file from the result.
            List availableFiles2 = Upgrade.getAvailableUpgradeInstructionFiles(filepath1, clientEntity, client_release, client_version, -1);
            // search the maximum subversion
            if (availableFiles2 != null) {
                filename = Upgrade.getLastUpgradeFile(availableFiles2);
                String targetUpgradeVersion = PerformUpgrade.getTargetVersionFromInstructionFileName(filename);
                float targetVersion = new Float(Upgrade.getRelease(targetUpgradeVersion) + "." + Upgrade.getVersionAsInt(targetUpgradeVersion));
                // The same guard as in the first branch applies, so a target newer than the server
                // still yields "OK".
                if (isNewer(Upgrade.getRelease(targetUpgradeVersion), Upgrade.getVersionAsInt(targetUpgradeVersion), server_release, server_version)) {
                    UPGRADE_LOGGER.warn("Server = [" + server_release + " - " + server_version + "], client = [" + client_release + " - " + client_version + " - " + client_sub_version
                            + "]. Target upgrade version found = [" + filename + "] is bigger than my current version ==> do NOT upgrade");
                    filename = null;
                    result.add("OK");
                    return result;

                }
                // The file name is the first element and the file's lines follow in order, so
                // checkIfUpgradeNeeded sees a non-"OK" head and answers true.
                instructionsToSend.add(filename);

                BufferedReader bufr = null;
                try {
                    bufr = new BufferedReader(new FileReader(filepath1 + File.separator + filename));
                    while (bufr.ready()) {
                        String st = bufr.readLine();
                        instructionsToSend.add(st);
                    }
                } finally {
                    if (bufr != null) {
                        try {
                            bufr.close();
                        } catch (Throwable t) {
                            UPGRADE_LOGGER.error("Not able to close file", t);
                        }
                    }
                }
                if (targetUpgradeVersion != null) {
                    server_release = Integer.valueOf(StringUtils.substringBefore(targetUpgradeVersion, "."));
                    server_version = Integer.valueOf(StringUtils.substringBefore(StringUtils.substringAfter(targetUpgradeVersion, "."), "."));
                }
            } // availableFiles2 != null
            else {
                // With no file found, an authorized client leads to an error, and a client
                // rejected by the restriction list simply gets "OK". filename is still null at
                // this point, so the message shows null.
                if (mustWeApplyUpgrade(address, new Version(server_release, server_version, 0))) {
                    throw new NoUpgradeFileException("SessionImpl_3.checkIfToUpgade: Impossible to locate the upgrade instruction file [" + filename + "] for client [" + clientEntity + ", "
                            + client_release + ", " + client_version + "]");
                } else {
                    UPGRADE_LOGGER.info("Impossible to locate the upgrade instruction file [" + filename + "] for client [" + clientEntity + ", " + client_release + ", " + client_version
                            + "] but client rejected by restrictedUpgradeClient.upgrade");
                    result.add("OK");
                    return result;
                }
            }
            return returnInstructionsOrOKAccordingToRestrictedClientsList(instructionsToSend, TMHome, client, server_release, server_version, address, clientTmAddress);
        } catch (IOException ioe) {
            // Opening or reading the chosen file failed. As in the missing-file case, authorized
            // clients get an exception and rejected ones get "OK".
            if (mustWeApplyUpgrade(address, new Version(server_release, server_version, 0))) {
                throw new Exception("SessionImpl_3.checkIfToUpgade: Impossible to locate the upgrade instruction file [" + filename + "]  for client [" + clientEntity + ", " + client_release + ", "
                        + client_version + "]: " + ioe.toString());
            } else {
                UPGRADE_LOGGER.info("Impossible to locate the upgrade instruction file [" + filename + "] for client [" + clientEntity + ", " + client_release + ", " + client_version
                        + "] but client rejected by restrictedUpgradeClient.upgrade");
                result.add("OK");
                return result;
            }
        }
    }

}
