/*
 * Answers a DICOM storage commitment request that is read from a request file. Each instance in
 * the request's Referenced SOP Sequence is looked up on the configured servers, and each item is
 * sorted into a success sequence or a failed sequence that carries a failure reason.
 * generateResponse gets this header from buildRefSOPHeader, copies some identifying attributes
 * from the request into it, and passes it to sendResult. sendResult writes the header to a temp
 * file and runs an external send command on that file. If any item failed, nothing is sent and
 * false is returned, unless sendIfFailures has been set.
 */
package lorratec.entity.tms;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.entity.tmaa.DMManagerProvider;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomUidList;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.ExecuteCommand;
import lorratec.util.FileUtilities;
import lorratec.util.StringUtilities;

public class StorageCommitRspGenerator extends QueryRetrieveRspGenerator {

    private final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private final Logger SC_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_STORAGE_COMMIT);

    /**
     * When false, a single failed item makes generateResponse return false without sending
     * anything; it is changed through setSendIfFailures.
     */
    private boolean sendIfFailures = false;


    public StorageCommitRspGenerator(String requestFile) {
        super(requestFile);
    }

    @Override
    public boolean generateResponse() throws ServiceClassRspGenerator.ServiceClassRspException {
        // Parses the file path given to the constructor; requestFile is held by the superclass.
        dicomFileManager dfm = new dicomFileManager(requestFile);
        dicomHeader requestKeys = dfm.getDicomHeader();
        // Null means no server could be configured; otherwise the header holds only those result
        // sequences that have at least one item.
        dicomHeader dh = buildRefSOPHeader(requestKeys);
        if (dh != null) {
            String[] s = dh.toStrings();
            for(String value : s) {
                SC_LOGGER.info("dicomHeader dump: {}", value);
            }
        }
        // (0008,1198) Failed SOP Sequence
        if (dh == null || (!sendIfFailures && dh.findATLV(0x00081198) != null)) {
            return false;
        } else {
            // Carries these request attributes over into the response, including the Transaction
            // UID, which ties the result to its request.
            dh.transferTLV(requestKeys, 0x00080042);
            dh.transferTLV(requestKeys, 0x00081000);
            dh.transferTLV(requestKeys, 0x00082110);
            // (0008,1195) Transaction UID
            dh.transferTLV(requestKeys, 0x00081195);
            // sendResult throws when sending fails, so true is returned only after the send
            // command has exited with 0.
            sendResult(dh);
            return true;
        }
    }

    /**
     * Builds the success and failed sequences. Servers come from the comma-separated
     * storageCommitServers property; if that is empty, defaultServer is used, and null is returned
     * when that is not defined either. Every referenced instance is queried on every server, and
     * an item counts as a success when any server's answer contains its instance UID. Any error
     * during the lookup is logged and rethrown as ServiceClassRspException.
     */
    private dicomHeader buildRefSOPHeader(dicomHeader requestKeys) throws ServiceClassRspGenerator.ServiceClassRspException {
        String serversProperty = thisLorratecApplication.getProperties("storageCommitServers");
        List<String>servers = StringUtilities.getTokensList(serversProperty, ",");
        if (servers.isEmpty()) {
            if (!thisLorratecApplication.isPropertyDefined("defaultServer")) {
                LOGGER.error("No servers defined in property storageCommitServers");
                return null;
            }
            LOGGER.warn("No servers defined in property storageCommitServers, using default server " + thisLorratecApplication.getProperties("defaultServer"));
            servers.add(thisLorratecApplication.getProperties("defaultServer"));
        }
        // (0008,1199) Referenced SOP Sequence
        dicomTLV refSeq = requestKeys.findATLV(0x00081199);
        // Both sequences start with no items and are filled by addSuccessItem and addFailedItem;
        // an empty one is left out of the final header.
        dicomTLV successSeq = new dicomTLV(0x00081199, new byte[]{});
        successSeq.relatedTLV = new Vector<Vector<dicomTLV>>();
        // (0008,1198) Failed SOP Sequence
        dicomTLV failedSeq = new dicomTLV(0x00081198, new byte[]{});
        failedSeq.relatedTLV = new Vector<Vector<dicomTLV>>();
        // If the request has no Referenced SOP Sequence, no server is queried and an empty header
        // is returned.
        Vector<Vector<dicomTLV>> related = refSeq != null ? refSeq.getRelatedTLV() : null;
        if (related != null) {
            try {
                DicomUidList uidsToSearchFor = new DicomUidList();
                for (List<dicomTLV> relatedForSearch : related) {
                    Vector<dicomTLV> item = (Vector<dicomTLV>) relatedForSearch;
                    // (0008,1155) Referenced SOP Instance UID, (0008,1150) Referenced SOP Class UID
                    String instUID = ((String)dicomHeader.getTlvValue(0x00081155, item)).trim();
                    String classUID = ((String)dicomHeader.getTlvValue(0x00081150, item)).trim();
                    uidsToSearchFor.addDicomSopUid(new DicomUidList.DicomSopUid(instUID, classUID, -1));
                }
                // Servers are queried only when at least one UID was collected.
                if (!uidsToSearchFor.getUids().isEmpty()) {
                    List<DicomUidList> allUidsFound = new ArrayList<DicomUidList>();
                    for (String server : servers) {
                        SC_LOGGER.info("Querying server " + server);
                        DicomUidList uidsFound = null;

                        // A server with no open DMManager is skipped; its instances count as
                        // missing unless another server reports them.
                        DMManager dmm = DMManagerProvider.getInstance().getOpenDMManager(server);
                        if (dmm != null) {
                            SC_LOGGER.info("Found DMManager for server " + server);
                            try {
                                uidsFound = dmm.getDicomUidList(uidsToSearchFor);
                                SC_LOGGER.info("Received answer from " + server + ": found " + (uidsFound != null ? uidsFound.getUids().size() : 0) + " on " + (uidsToSearchFor != null ? uidsToSearchFor.getUids().size() : 0) + " images");
                            } catch (Throwable e) {
                                LOGGER.error("Failed to get Dicom UID list", e);
                                if (dmm.restartMomo())
                                    uidsFound = dmm.getDicomUidList(uidsToSearchFor);
                            }
                            if (uidsFound != null)
                                allUidsFound.add(uidsFound);
                        } else
                            SC_LOGGER.info("Could not find DMManager for server " + server);
                    }
                    // Second pass over the same items, matching on instance UID only. For example,
                    // with two servers where only the second returns the UID, found becomes true
                    // on that list and the item goes to the success sequence. When no list holds
                    // the UID, the item goes to the failed sequence with reason 0x0119.
                    for (List<dicomTLV> relatedForResult : related) {
                        Vector<dicomTLV> item = (Vector<dicomTLV>) relatedForResult;
                        String instUID = ((String)dicomHeader.getTlvValue(0x00081155, item)).trim();
                        boolean found = false;
                        for (DicomUidList dicomUidList : allUidsFound) {
                            if (dicomUidList.getDicomSopUid(instUID) != null) {
                                found = true;
                                break;
                            }
                        }
                        if (found)
                            addSuccessItem(item, successSeq);
                        else {
                            SC_LOGGER.error("No study found with SOP Instance UID {}", instUID);
                            addFailedItem(item, failedSeq, (short)0x0119);
                        }
                    }
                }
            } catch (Throwable t) {
                LOGGER.error("Failed to build answer sequence", t);
                throw new ServiceClassRspGenerator.ServiceClassRspException();
            }
        }
        // A sequence is added only if it has items, so a request whose items all succeed carries
        // no Failed SOP Sequence, which is the test generateResponse relies on.
        dicomHeader dh = new dicomHeader();
        if (!successSeq.relatedTLV.isEmpty())
            dh.addATLV(successSeq);
        if (!failedSeq.relatedTLV.isEmpty()) {
            dh.addATLV(failedSeq);
            SC_LOGGER.warn(failedSeq.relatedTLV.size() + " images are missing: " + (sendIfFailures ? "sending anyway" : "waiting"));
        }
        return dh;
    }

    /**
     * Vector.clone makes a shallow copy: the item's dicomTLV elements are shared, but the Failure
     * Reason is added to the copy only, so the request item keeps its original element list.
     */
    private void addFailedItem(Vector origItem, dicomTLV failedSeq, short reason) {
        Vector<dicomTLV> failedItem = (Vector<dicomTLV>) origItem.clone();
        dicomTLV failureReason = new dicomTLV();
        // (0008,1197) Failure Reason
        failureReason.createFromShort(0x00081197, reason);
        dicomHeader.addATLV(failureReason, failedItem);
        failedSeq.relatedTLV.add(failedItem);
    }

    /**
     * Appends an unchanged shallow copy of the request item to the success sequence.
     */
    private void addSuccessItem(Vector origItem, dicomTLV successSeq) {
        Vector<dicomTLV> successItem = (Vector<dicomTLV>) origItem.clone();
        successSeq.relatedTLV.add(successItem);
    }

    /**
     * Writes the header to a temp file under localTempPath, named after the request file. It then
     * runs storageCommitSendCommand from localToolPath, with the quoted file path as its one
     * argument. The finally block deletes the written file whether or not the send worked; if
     * writing failed, rspPath stays null and nothing is deleted.
     */
    private void sendResult(dicomHeader dh) throws ServiceClassRspGenerator.ServiceClassRspException {
        File rsp = FileUtilities.getTempFileName(new File(thisLorratecApplication.getProperties("localTempPath")), new File(requestFile).getName(), "");
        String rspPath = null;
        try {
            rspPath = writeResult(dh, rsp.getAbsolutePath());
            String commandProperty = thisLorratecApplication.getProperties("storageCommitSendCommand");
            String sendCommand = FileUtilities.quotePath(new File(thisLorratecApplication.getProperties("localToolPath"), commandProperty));
            String command = sendCommand + " " + FileUtilities.quotePath(rspPath);
            try {
                ExecuteCommand exec = new ExecuteCommand(command);
                exec.run();
                // A nonzero exit is logged and reported as a failure.
                if (exec.getExitCode() != 0) {
                    LOGGER.error("Failed to execute command: " + exec.getOutput());
                    throw new ServiceClassRspGenerator.ServiceClassRspException();
                }
                LOGGER.info("Command executed: " + exec.getOutput());
            } catch (Throwable t) {
                LOGGER.error("Failed to send send response", t);
                throw new ServiceClassRspGenerator.ServiceClassRspException();
            }
        } finally {
            if (rspPath != null)
                new File(rspPath).delete();
        }
    }

    /**
     * The argument is stored as it is; true makes generateResponse send even when instances are
     * missing.
     */
    public void setSendIfFailures(boolean waitUntilSuccess) {
        this.sendIfFailures = waitUntilSuccess;
    }

}
