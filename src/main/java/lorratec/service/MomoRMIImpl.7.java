package lorratec.service;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.time.LocalTime;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.Timer;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.community.ack.AcknowledgementManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.LorratecSQL;
import lorratec.db.basicElHeader;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.momo.MomoRMIException;
import lorratec.momo.splitter;
import lorratec.net.ConnectionInfo;
import lorratec.net.Message;
import lorratec.om.routingDm.routingDm;
import lorratec.profile.profile;
import lorratec.service.interfaces.FinishSendMessage;
import lorratec.service.interfaces.IReportStatusListener;
import lorratec.service.interfaces.MomoRMI;
import lorratec.util.FileLock;
import lorratec.util.FileUtilities;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;

public class MomoRMIImpl extends ServiceImpl implements MomoRMI
{
    private static final Logger LOGGER= LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger TRANSFER_LOGGER= LoggerFactory.getInstance().getLogger(LoggerCategory.TM_TRANSFER);
    private static final Logger PERF_LOGGER= LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

    private HashMap<String, UploadInfo> uploadInfos;
    protected profile owner;
    RemoteMomoWallet momoWallet= null;
    private ConnectionInfo currentConnection;



private static class UploadInfo
{
                private FileOutputStream fileEmOutput;
                private File fileEmOutputFile;
                private dmInfo currentDm;
                private long announcedFileSize= -1;
                private LocalTime timeStamp;
                private String forwardHopSender="";



                public String toString()
                {
                    return "UploadInfo: file = " +
                            fileEmOutputFile + ", announcedFileSize = " +
                            announcedFileSize + ", " +
                            currentDm;
    }
}

private static ReportStatusListenerList reportStatusListeners;



private IReportStatusListener thisReportStatusListener;



    private LorratecSQL mLorratecSQL;

    private Hashtable<String, Integer> modeFromElId;
    private Hashtable<String, Long> posInCodedFromElId;
    private Hashtable<String, basicElHeader> EmFromElId;
    private Hashtable<String, splitter> SplitterFromElId;
    private Hashtable<String, FileInputStream> currentStreamFromElId;
    private Hashtable<String, Long> elLengthFromElId;

    /**
     * Moves the received upload file to its destination, unless an identical file is already there
     * or the existing file is still awaited by a forward manager.
     */
    private void copyOrDeleteFile(UploadInfo uploadInfo, File destinationFile, String transferKey, basicElHeader bel)
            throws IOException, InterruptedException
    {
        boolean copyFile= false;
        TRANSFER_LOGGER.debug("About to move doc \"{}\" to \"{}\"", uploadInfo.fileEmOutputFile, destinationFile);
        if (uploadInfo.fileEmOutputFile != null && destinationFile != null && destinationFile.exists())
        {
            TRANSFER_LOGGER.debug("Destination file \"{}\" already exist", destinationFile);
            if (FileUtils.contentEquals(destinationFile, uploadInfo.fileEmOutputFile))
            {
                uploadInfo.fileEmOutputFile.delete();
                uploadInfo.fileEmOutputFile= null;
                TRANSFER_LOGGER.info("SendNextPacket(" + Thread.currentThread().getName() + " - " + transferKey
                        + "): file already exist and is the same ==> discarding the last file arrived");
            }
            else
            {
                // A document still queued in one of the forward managers keeps its existing file:
                // the forward reads that file, so replacing it mid-forward would send different
                // content than the one announced.
                boolean thereIsARimForThisDoc= uploadInfo.currentDm != null && uploadInfo.currentDm.theDocument != null
                        && routingDm.isDocumentInOneOfTheManagersForForward(uploadInfo.currentDm.theDocument.getId());
                if (thereIsARimForThisDoc)
                {
                    TRANSFER_LOGGER.info("SendNextPacket(" + Thread.currentThread().getName() + " - " + transferKey
                            + "): file already exist with different file size but there is a .rim for the existing file ==> deleting the file newly transfered and aborting the transfer");
                    uploadInfo.fileEmOutputFile.delete();
                    uploadInfo.fileEmOutputFile= null;
                }
                else
                {
                    TRANSFER_LOGGER.info("SendNextPacket(" + Thread.currentThread().getName() + " - " + transferKey
                            + "): file already exist with different file size but there is NO .rim for the existing file ==> deleting the existing file");
                    // The old file is deleted before the move so that the move does not meet an
                    // existing target; if the move later fails, the destination has neither the
                    // old nor the new content.
                    destinationFile.delete();
                    copyFile= true;
                }
            }
        }
        else
        {
            copyFile= true;
        }
        if (copyFile)
        {
            try
            {
                TRANSFER_LOGGER.info("sendNextPacket (" + transferKey + "): locking files ["
                        + uploadInfo.fileEmOutputFile + "] and [" + destinationFile + "]");
                // A parent directory that is missing and cannot be created aborts before any lock
                // is taken, so the finally block only unlocks files that were never locked.
                if (destinationFile.getParentFile() != null && !destinationFile.getParentFile().exists()
                        && !destinationFile.getParentFile().mkdirs())
                {
                    LOGGER.error("Impossible to create directory [" + destinationFile.getParentFile() + "] for file ["
                            + destinationFile + "]");
                    throw new RemoteException("Impossible to create directory [" + destinationFile.getParentFile()
                            + "] for file [" + destinationFile + "]");
                }
                // Both the source and the destination are locked across the move, and the finally
                // block always releases both, even when the move throws.
                FileLock.getInstance().lockFile(uploadInfo.fileEmOutputFile);
                FileLock.getInstance().lockFile(destinationFile);
                if (!FileUtilities.moveFile(uploadInfo.fileEmOutputFile.getPath(), destinationFile.getPath(), true))
                {
                    throw new IOException("Impossible to rename [" + uploadInfo.fileEmOutputFile + "] to ["
                            + destinationFile + "]");
                }
                // The size is logged from the element's own URL, which may differ from
                // destinationFile; a missing file there is only logged, not treated as a failure.
                File f= StorageUtilities.getFileFromUrl(bel.getUrl());
                if (f != null && f.exists())
                {
                    TRANSFER_LOGGER.info("sendNextPacket(" + Thread.currentThread().getName() + " - " + transferKey
                            + "): total size = " + f.length());
                }
                else
                {
                    TRANSFER_LOGGER.info("sendNextPacket(" + Thread.currentThread().getName() + " - " + transferKey
                            + "): no file received");
                }
            }
            finally
            {
                TRANSFER_LOGGER.info("sendNextPacket (last packet, " + transferKey + "): unlocking files ["
                        + uploadInfo.fileEmOutputFile + "] and [" + destinationFile + "] for doc " + bel.getId());
                FileLock.getInstance().unlockFile(uploadInfo.fileEmOutputFile);
                FileLock.getInstance().unlockFile(destinationFile);
            }
        }
    }

    private Message finishSend(final FinishSendMessage msg) throws Exception
    {
        int i;
        String url;
        boolean optimizeWithTms= msg.getOptimizeWithTms();
        // Uploads are keyed by transfer key, with the session as a fallback. Each entry is removed
        // as soon as it is read, so a second finishSend with the same key fails with a
        // RemoteException.
        UploadInfo uploadInfo= uploadInfos.get(msg.getTransferKey());
        // This log line reads currentDm without a null check, so it assumes every registered
        // upload carries a dm.
        PERF_LOGGER.info("End receive document"
            + (uploadInfo != null && uploadInfo.currentDm.theDocument != null
            ? uploadInfo.currentDm.theDocument.getId() + ", seriesIUID: "
            + uploadInfo.currentDm.theDocument.getFirstSeriesIUID() + ", studyIUID: "
            + uploadInfo.currentDm.theDocument.getFirstStudyIUID()
            : ""));
        uploadInfos.remove(msg.getTransferKey());
        if (uploadInfo == null)
        {
            //try to use session
            uploadInfo= uploadInfos.get(msg.getSession());
            uploadInfos.remove(msg.getSession());
            if (uploadInfo == null)
            {
                String s= "The transfer of the next packet for transaction key '" + msg.getTransferKey()
                        + "' hasn't been initialized or has been reset. Impossible to continue the transfer of this document";
                LOGGER.error(s);
                throw new RemoteException(s);
            }
        }
        // The time stamp records when the upload was last touched. Because the entry has already
        // been removed from the map, this only affects the local object.
        uploadInfo.timeStamp= LocalTime.now();
        LOGGER.info("MomoRMIImpl.finishSend doc {} from {}",
            uploadInfo.currentDm != null
                    ? uploadInfo.currentDm.getTheDocument().getId() + ", seriesIUID: "
                        + uploadInfo.currentDm.theDocument.getFirstSeriesIUID() + ", studyIUID: "
                        + uploadInfo.currentDm.theDocument.getFirstStudyIUID() : "null)",
            (owner != null) ? owner.getLogin() : "null");
        // With the TMS optimisation, each element is pointed at its default URL, but only when
        // that file exists. Missing files are only logged, and the element keeps its previous URL.
        if (optimizeWithTms)
            for (i= 0; i < uploadInfo.currentDm.getTheDocument().getNumberElements(); i++)
            {
                basicElHeader bel= (basicElHeader) uploadInfo.currentDm.getTheDocument().getElementsVector().elementAt(i);
                url= bel.getDefaultUrl();
                if (new File(url).exists())
                {
                    bel.setUrl(url);
                }
                else
                {
                    LOGGER.error("momoRmiImpl.FinishSend: TMAA declared with optimised with TMS but file " + url + " does not exist. Verify TMAA property: localEmPath");
                }
            }
        Message message= new Message(sessionIdentifier);
        try
        {
            // A document whose URLs check out against files on disk is saved in full. Otherwise
            // only the header is written, with the final blob size taken from the copy already on
            // disk when one loads.
            boolean hasCodedVersion= (uploadInfo.currentDm.getTheDocument().checkURLandFileOnDisk() > 0);
            if (hasCodedVersion && !optimizeWithTms)
            {
                uploadInfo.currentDm.getTheDocument().saveToDisk();
            }
            else
            {
                DocMM d= new DocMM();
                boolean ok= d.loadHeaderOnlyFromDisk(uploadInfo.currentDm.getTheDocument().getId());
                if (ok)
                {
                    uploadInfo.currentDm.getTheDocument().getFirstElement().setFinalBlobSize(d.getFirstElement().getFinalBlobSize());
                }
                uploadInfo.currentDm.getTheDocument().saveHeaderOnlyToDisk();
            }
        }
        catch (IOException ioe)
        {
            String s;
            // An IOException is blamed on a full disk unless the first element's volume still has
            // more free space than the announced size. In that case the file size is reported as
            // wrong instead. With no announced size (-1), any volume that resolves counts as
            // having room.
            if (uploadInfo.currentDm.getTheDocument().getFirstElement() != null
                    && uploadInfo.currentDm.getTheDocument().getFirstElement().getUrl() != null
                    && StorageUtilities.getFileFromUrl(uploadInfo.currentDm.getTheDocument().getFirstElement().getUrl()) != null
                    && StorageUtilities.getFileFromUrl(uploadInfo.currentDm.getTheDocument().getFirstElement().getUrl()).getFreeSpace() > uploadInfo.announcedFileSize)
            {
                s= "Invalid URL for " + uploadInfo.currentDm.getTheDocument().getId() + ": invalid file size on disk <> announced file size";
            }
            else
            {
                s= "Probably DISK FULL when storing " + uploadInfo.currentDm.getTheDocument().getId();
            }
            Exception e= new MomoRMIException(s);
            // The failure goes to the watchdog when one is enabled and otherwise to the emergency
            // display; in both cases the exception is rethrown, so no forward happens.
            if (WatchdogManager.getInstance().isEnabled())
            {
                LOGGER.error(s);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "routing_dm", "finish-send", s);
            }
            else
            {
                System_Out_Display.addEmergency(s);
            }
            throw e;
        }
        //if use IPIA and its a community and this Tms will outside of community then :container = this tms name
        Vector<String> allRecipients= uploadInfo.currentDm.getTheDocument().recipientsStillToDeliver;
        String defaultServer= thisLorratecApplication.getProperties("defaultServer");
        // A recipient counts as external when its name contains "external" in any letter case.
        // isReceiver matches only the exact "external@" + defaultServer entry.
        List<String> externalRecipients= allRecipients.stream().filter(recipient -> StringUtils.containsIgnoreCase(recipient, "external")).collect(Collectors.toList());
        boolean isCloudServer= thisLorratecApplication.getBooleanProperty("tm.community.cloud.server", false);
        // from another serveur and the doc was received for the current serveur then don't change the container name
        boolean isReceiver= uploadInfo.currentDm.getTheDocument().recipientsStillToDeliver.contains("external@" + defaultServer);
        // The container is set to this TMS only for a document created by a local TMAA that has no
        // container yet, has external recipients, and is neither addressed to this server nor
        // handled on a cloud server.
        if (uploadInfo.currentDm.getTheDocument().getCreator().startsWith("TMAA")
                && uploadInfo.currentDm.getTheDocument().getCreator().contains(thisLorratecApplication.getLorratecSiteName())
                && uploadInfo.currentDm.getTheDocument().getContainerTms() == null // not to add if this is a reception
                && !isCloudServer
                && !isReceiver
                && !externalRecipients.isEmpty() // external outside
        )
        {
            uploadInfo.currentDm.getTheDocument().setContainerTms(thisLorratecApplication.getLorratecName());
        }
        String forwardHopSender= msg.getForwardHopSender();
        //  send doc outside the community => update the hop host
        // or send doc to an external server via the community
        if (!isCloudServer
                // add hop to only on direction
                && StringUtils.isEmpty(forwardHopSender)
                //send doc to external not from external server
                && !defaultServer.equals(uploadInfo.currentDm.getTheDocument().getContainerTms())
                // send doc to an external from remote server
                && uploadInfo.forwardHopSender.isEmpty()

                && !externalRecipients.isEmpty()
                && !isReceiver)
            forwardHopSender= defaultServer;
        String sitename= thisLorratecApplication.getProperties("siteName", "not defined");
        //from local serveur to outside => send ack to community first then forward to outside
        if (defaultServer.equals(uploadInfo.currentDm.getTheDocument().getContainerTms())
                && !externalRecipients.isEmpty() // external outside
                && !isReceiver
                && !isCloudServer)
        {
            AcknowledgementManager.getInstance().documentSent(uploadInfo.currentDm.getTheDocument(), sitename, externalRecipients, ServerUserInstancesManager.getInstance().getUserInstanceFromLogin("tm-community"));
            routingDm.getDefaultRoutingDm().forwardDm(uploadInfo.currentDm.getTheDocument(),
                    true,
                    msg.getIsNewDocument(),
                    uploadInfo.currentDm.getReplacedDocId(),
                    uploadInfo.currentDm.getStorageDestinations(),
                    true,
                    forwardHopSender);
        }
        else
        {
            routingDm.getDefaultRoutingDm().forwardDm(uploadInfo.currentDm.getTheDocument(),
                    true,
                    msg.getIsNewDocument(),
                    uploadInfo.currentDm.getReplacedDocId(),
                    uploadInfo.currentDm.getStorageDestinations(),
                    msg.isViaCommunity(),
                    forwardHopSender);
        }
        // An audit failure is only logged, so it never undoes a forward that has already run.
        try
        {
            AuditorBuilder auditorBuilder= AuditorBuilderHelper.generateServerSideBuilder(currentConnection, (ElMM) uploadInfo.currentDm.getTheDocument().getFirstElement(), owner)
                    .withSerieInstance(StringUtils.trim(((ElMM) uploadInfo.currentDm.getTheDocument().getFirstElement()).getSeriesInstanceUID()), uploadInfo.currentDm.getTheDocument().getId())
                    .withAuditorEventType(AuditorEventType.AUDIT_END_FORWARD);
            Auditor.audit(auditorBuilder);
        }
        catch (Exception e)
        {
            LOGGER.error("Impossible to construct the audit element", e);
        }
        //send ack to reception after retreive doc from community
        if (owner != null
                && msg.isViaCommunity() // comming from communoity
                && isReceiver)
        {
            String originalSender= (String) msg.getRecipients()
                    .stream()
                    .findFirst()
                    .orElse(null);
            AcknowledgementManager.getInstance().sendAcknowledgement(getRemoteServerMomo(owner.getLogin()),
                    msg.getElID(),
                    Collections.singletonList(uploadInfo.currentDm.getTheDocument().getContainerTms()),
                    originalSender,
                    forwardHopSender);
        }
        // The dm is dropped only after a successful forward; any exception above leaves it on the
        // upload object.
        uploadInfo.currentDm= null;
        return message;
    }

    public int getStatus() throws RemoteException
    {
        return servState;
    }

    /**
     * The names follow the servState values set by open (1) and close (2).
     */
    public String getStatusName()
    {
        String s;
        try
        {
            switch (this.getStatus())
            {
            case 0:
                s= "Idle";
                break;
            case 1:
                s= "Opened";
                break;
            case 2:
                s= "Closed";
                break;
            default:
                s= "Other";
            }
        }
        catch (RemoteException e)
        {
            s= "Internal Error";
            LOGGER.error(e.getMessage(), e);
        }
        return s;
    }

    public void open() throws RemoteException, SecurityException
    {
        servState= 1;
    }


    public void close() throws RemoteException
    {
        this.close(false);
    }

    /**
     * State 2 marks the service as already closed. A second close skips the logging, the deferred
     * SQL close and the unexport, but it still clears the maps and calls closeAll on the wallet.
     */
    private void close(boolean forceClosingResources) throws RemoteException
    {
        Enumeration enumeration;

        // owner is dereferenced here and below without a null check, so a first close requires an
        // owner.
        if (this.servState != 2)
            LOGGER.info("Closing connection (force = " + forceClosingResources + "):" + owner.getLogin() + " from connection: " + currentConnection + ", current thread = " + Thread.currentThread());
        if (this.thisReportStatusListener != null)
            reportStatusListeners.removeListener(this.thisReportStatusListener);
        // The SQL connection is closed only when idle or when forced, and even then the close is
        // delayed by a one-shot 5-minute timer (300,000 ms). The timer runs on the Swing event
        // thread and reads the field when it fires, not at scheduling time.
        if (this.servState != 2 && this.mLorratecSQL != null && (forceClosingResources || this.mLorratecSQL.isIdle()))
        {
            final ConnectionInfo connection= this.currentConnection;
            final String login= owner.getLogin();
            Timer timer= new Timer(5 * 60 * 1000, new ActionListener()
            {
                public void actionPerformed(ActionEvent arg0)
                {
                    LOGGER.info("Really Closing MySQL connection:" + login + " from connection: " + connection);
                    if (mLorratecSQL != null)
                        mLorratecSQL.closeDataBaseConnection();
                    mLorratecSQL= null;
                }
            });
            timer.setRepeats(false);
            timer.start();

            LOGGER.info("MySQL connection closing programmed (in 5 minutes) :" + login + " from connection: " + connection);
        }

        // Uploads still in progress are abandoned: each open output stream is closed and its
        // partial file deleted. A file whose stream was already null is left in place.
        for( UploadInfo uploadInfo : this.uploadInfos.values())
        {
            if (uploadInfo.fileEmOutput != null)
            {
                try
                {
                    uploadInfo.fileEmOutput.close();
                }
                catch (Exception e)
                {
                    LOGGER.error(e.getMessage(), e);
                }
                uploadInfo.fileEmOutput= null;
                if (uploadInfo.fileEmOutputFile != null && uploadInfo.fileEmOutputFile.exists())
                    uploadInfo.fileEmOutputFile.delete();
            }
        }
        this.uploadInfos.clear();

        if (this.currentStreamFromElId != null)
        {
            try
            {
                // Each stream is closed in its own try, so one failing close does not prevent the
                // others from closing.
                enumeration= this.currentStreamFromElId.elements();
                if (enumeration != null)
                {
                    while (enumeration.hasMoreElements())
                    {
                        try
                        {
                            FileInputStream currentStream= (FileInputStream) enumeration.nextElement();
                            currentStream.close();
                        }
                        catch (Exception e)
                        {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.error(e.getMessage(), e);
            }
            // The per-element maps are nulled after clearing. Any later use of this instance after
            // close must handle null maps.
            this.currentStreamFromElId.clear();
            this.currentStreamFromElId= null;
        }
        if (this.SplitterFromElId != null)
        {
            try
            {
                enumeration= this.SplitterFromElId.elements();
                if (enumeration != null)
                {
                    while (enumeration.hasMoreElements())
                    {
                        try
                        {
                            splitter mySplitter= (splitter) enumeration.nextElement();
                            mySplitter.abort();
                        }
                        catch (Exception e)
                        {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.error(e.getMessage(), e);
            }
            this.SplitterFromElId.clear();
            this.SplitterFromElId= null;
        }
        if (this.modeFromElId != null)
        {
            this.modeFromElId.clear();
            this.modeFromElId= null;
        }
        if (this.posInCodedFromElId != null)
        {
            this.posInCodedFromElId.clear();
            this.posInCodedFromElId= null;
        }
        if (this.EmFromElId != null)
        {
            this.EmFromElId.clear();
            this.EmFromElId= null;
        }
        if (this.elLengthFromElId != null)
        {
            this.elLengthFromElId.clear();
            this.elLengthFromElId= null;
        }
        if (this.servState != 2)
        {
            try
            {
                // Unexport is forced, so calls already in progress are cut off; an object that is
                // not exported is only logged.
                UnicastRemoteObject.unexportObject(this, true);
            }
            catch (NoSuchObjectException e)
            {
                LOGGER.error(e.getMessage(), e);
            }
            this.servState= 2;

        }
        // momoWallet is called without a null check, so it must be set before any close.
        this.momoWallet.closeAll();
        try
        {
            MomoRmiImplOnlineInfo.getInstance().onClose(this);
        }
        catch (RuntimeException e)
        {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
