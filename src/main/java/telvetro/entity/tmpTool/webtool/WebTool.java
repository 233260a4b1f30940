/*
 * Runs web publication sessions and answers remote requests that push patient id updates and
 * series deletions to the web. Each session is wrapped in a CdSession. With a WebCopyDevice the
 * session is queued on one of two single-thread executors, chosen by total image size when the
 * huge-image thread is enabled; with any other device it starts directly. Each queued session gets
 * a fresh one-count latch, and recomputeStatus reads those latches to tell whether the executors
 * are busy. The remote handlers registered at construction each build one data file, publish it
 * through the device's publication strategy and then delete the generated folder.
 */
package telvetro.entity.tmpTool.webtool;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.entity.tmpTool.IExportable;
import lorratec.entity.tmpTool.Session;
import lorratec.entity.tms.remoteService.RemoteServiceHandler;
import lorratec.entity.tms.remoteService.RemoteServiceMessage;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.LorratecProperties;

import telvetro.entity.tmpTool.cdtool.BurnException;
import telvetro.entity.tmpTool.cdtool.CDTool;
import telvetro.entity.tmpTool.cdtool.CdSession;
import telvetro.entity.tmpTool.cdtool.ICdDevice;
import telvetro.entity.tmpTool.cdtool.ImageGenerator;

public class WebTool extends CDTool {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Bytes per megabyte (1024 * 1024), used to turn blob sizes into megabytes.
     */
    private static final long TO_MEGABYTES = 1_048_576;
    private static final String WEB_PUBLICATION_HUGE_THREAD_ACTIVATED_PROPERTY_NAME = "web.publication.huge.thread.activated";
    private static final String WEB_PUBLICATION_HUGE_THREAD_LIMIT_PROPERTY_NAME = "web.publication.huge.thread.limit";

    /**
     * Each executor has a single thread, so sessions queued on it run one after another in
     * submission order.
     */
    private ExecutorService normalImagesExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Only the latch of the last session queued on this executor is kept, so availability reflects
     * that session alone.
     */
    private CountDownLatch normalImagesExecutorServiceLatch;
    private ExecutorService hugeImagesExecutorService = Executors.newSingleThreadExecutor();
    private CountDownLatch hugeImagesExecutorServiceLatch;

    public WebTool() {
        // Registers the remote message handlers once per instance, at construction.
        registerWebDeviceRemoteMessageHandlers();
    }

    @Override
    public void treatSession(Session session) {
        CdSession cdSession = new CdSession(session);
        addSession(cdSession);
        ICdDevice cdDevice = getCdDevice();
        ImageGenerator imageGenerator = new ImageGenerator(cdSession);
        cdSession.registerListener(this);
        // Only a WebCopyDevice goes through the executors; any other device starts the session
        // directly with the image generator.
        if (cdDevice instanceof WebCopyDevice) {
            cdSession.setCdDevice(cdDevice);
            cdSession.setImageGenerator(imageGenerator);
            // If the images to publish are bigger than the defined limit (in megabytes)
            if (thisLorratecApplication.getBooleanProperty(WEB_PUBLICATION_HUGE_THREAD_ACTIVATED_PROPERTY_NAME, false) && computeSizeOfImagesToPublish(session) > thisLorratecApplication.getLongProperty(
                    WEB_PUBLICATION_HUGE_THREAD_LIMIT_PROPERTY_NAME, 256)) {
                // A new latch replaces the previous one for this executor before the session is
                // queued.
                hugeImagesExecutorServiceLatch = new CountDownLatch(1);
                cdSession.setLatch(hugeImagesExecutorServiceLatch);
                hugeImagesExecutorService.execute(cdSession);
            } else {
                normalImagesExecutorServiceLatch = new CountDownLatch(1);
                cdSession.setLatch(normalImagesExecutorServiceLatch);
                normalImagesExecutorService.execute(cdSession);
            }
        } else {
            cdSession.start(cdDevice, imageGenerator);
        }
    }

    /**
     * Sums the blob size of only the first element of each DocMM document; other documents, and
     * DocMMs without a first element, add nothing.
     */
    public long computeSizeOfImagesToPublish(Session session) {
        // The final division is integral, e.g. 315,097,088 bytes (300.5 MB) gives 300, and a total
        // of zero or less gives 0.
        long totalSize = 0;
        List<IExportable> documents = session.getDocuments();
        for (IExportable exportable : documents) {
            if (exportable instanceof DocMM && ((DocMM) exportable).getFirstElement() != null) {
                totalSize += ((DocMM) exportable).getFirstElement().getFinalBlobSize();
            }
        }
        // returned value in Megabytes
        return (totalSize > 0) ? totalSize / WebTool.TO_MEGABYTES : 0;
    }

    private boolean isNormalImageThreadAvailable() {
        // Free when no session was ever queued here or the latest latch has counted down to zero.
        return this.normalImagesExecutorServiceLatch == null || this.normalImagesExecutorServiceLatch.getCount() <= 0;
    }

    public boolean isHugeImageThreadAvailable() {
        return this.hugeImagesExecutorServiceLatch == null || this.hugeImagesExecutorServiceLatch.getCount() <= 0;
    }

    private void registerWebDeviceRemoteMessageHandlers() {
        // Socket factories are installed before the handlers are registered on the shared server
        // manager.
        RemoteServiceServerManager.installSocketFactories();
        RemoteServiceServerManager remoteServiceServerManager = RemoteServiceServerManager.getInstance();
        // Each handler casts the message to the type it was registered for and returns the boolean
        // result to the remote caller; exceptions leave handleMessage unchanged.
        remoteServiceServerManager.registerRemoteServiceHandler(DeleteSeriesRemoteMessage.class, new RemoteServiceHandler() {
            @Override
            public Object handleMessage(RemoteServiceMessage message) throws Exception {
                return deleteSeries(((DeleteSeriesRemoteMessage) message).getSeries(), ((DeleteSeriesRemoteMessage) message).getUserName());
            }
        });
        remoteServiceServerManager.registerRemoteServiceHandler(MultiplePatientIdUpdateMessage.class, new RemoteServiceHandler() {
            @Override
            public Object handleMessage(RemoteServiceMessage message) throws Exception {
                return patientIdUpdate(((MultiplePatientIdUpdateMessage) message).getPersonIdentifiers());
            }
        });
    }

    private boolean patientIdUpdate(List<PersonIdentifier> personIdentifiers) throws FileTemplateException, BurnException {
        // A null or empty list publishes nothing and still returns true.
        if (CollectionUtils.isNotEmpty(personIdentifiers)) {
            try {
                // The cast requires the tool's current device to be a WebCopyDevice. The data file
                // is generated in the strategy's folder for the '.' subdirectory and published as
                // a one-file list.
                WebCopyDevice webCopyDevice = (WebCopyDevice) getCDTool().getCdDevice();
                IWebPublicationStrategy publicationStrategy = webCopyDevice.getPublicationStrategy();
                MultiplePatientIdWebPublicationData multiplePatientIdWebPublicationData = new MultiplePatientIdWebPublicationData(personIdentifiers);
                File generatedDirectory = publicationStrategy.getDirectoryWhereFilesMustBeGenerated(multiplePatientIdWebPublicationData, ".");
                File generatedFile = multiplePatientIdWebPublicationData.generateData(generatedDirectory);
                try {
                    publicationStrategy.publish(multiplePatientIdWebPublicationData, Collections.singletonList(generatedFile));
                } finally {
                    try {
                        // The generated folder is deleted, with retries, whether or not publishing
                        // succeeded; a delete error is only logged so it cannot hide a publish
                        // error.
                        FileUtilities.deleteDirAndRetry(generatedDirectory.getPath(), true, false, 300, 3);
                    } catch (Exception e) {
                        LOGGER.error("Problem while deleting directory", e);
                    }
                }
            } catch (LorratecProperties.NoSuchPropertyException | FileTemplateException | BurnException e) {
                // Errors are logged, then rethrown unchanged to the remote caller.
                LOGGER.error("Problem while notifying a patient ids update", e);
                throw e;
            }
        }
        // A failed publication is thrown back to the remote caller, so true means published.
        return true;
    }

    private boolean deleteSeries(Collection<DocMM> docMMS, String userName) throws FileTemplateException, BurnException {

        if (CollectionUtils.isNotEmpty(docMMS)) {

            // Null entries are dropped; if none remain, nothing is published and true is returned.
            List<DocMM> filteredDocMMS = docMMS.stream().filter(docMM -> docMM != null).collect(Collectors.toList());
            if (!filteredDocMMS.isEmpty()) {
                try {
                    WebCopyDevice webCopyDevice = (WebCopyDevice) getCDTool().getCdDevice();
                    IWebPublicationStrategy publicationStrategy = webCopyDevice.getPublicationStrategy();
                    DeleteSeriesWebPublicationData deleteSeriesWebPublicationData = new DeleteSeriesWebPublicationData(filteredDocMMS, userName);
                    File generatedDirectory = publicationStrategy.getDirectoryWhereFilesMustBeGenerated(deleteSeriesWebPublicationData, ".");
                    File generatedFile = deleteSeriesWebPublicationData.generateData(generatedDirectory);
                    try {
                        publicationStrategy.publish(deleteSeriesWebPublicationData, Collections.singletonList(generatedFile));
                    } finally {
                        try {
                            // Same retrying cleanup as for patient id updates, run even when
                            // publishing threw.
                            FileUtilities.deleteDirAndRetry(generatedDirectory.getPath(), true, false, 300, 3);
                        } catch (Exception e) {
                            LOGGER.error("Problem while deleting directory", e);
                        }
                    }
                } catch (LorratecProperties.NoSuchPropertyException | FileTemplateException | BurnException e) {
                    LOGGER.error("Problem while deleting series", e);
                    throw e;
                }
            }
        }
        return true;
    }

    /**
     * Synchronized so that concurrent recomputations cannot interleave between reading the old
     * status and setting the new one.
     */
    @Override
    public synchronized void recomputeStatus() {
        int oldStatus = getStatus();
        int newStatus = 0;

        if (thisLorratecApplication.getBooleanProperty(WEB_PUBLICATION_HUGE_THREAD_ACTIVATED_PROPERTY_NAME, false)) {
            // Status 1 when the executors are busy: with the huge thread enabled both must be
            // busy, otherwise the normal one alone decides.
            if (!isNormalImageThreadAvailable() && !isHugeImageThreadAvailable()) {
                newStatus = 1;
            }
        } else {
            if (!isNormalImageThreadAvailable()) {
                newStatus = 1;
            }
        }

        // The device status counts only when the executors are not busy: a device status of 3
        // yields 2, and anything else leaves 0.
        if (newStatus == 0) {
            int cdDeviceStatus = getCdDevice().getStatus();
            if (cdDeviceStatus == 3) {
                newStatus = 2;
            }
        }
        setStatus(newStatus);
        // Listeners are notified only when the status actually changed.
        if (getStatus() != oldStatus) {
            OnStatusChanged();
        }
    }

}
