/*
 * Finds documents whose first element has a blank index name but a primary or backup URL, and runs
 * DICOM decompression on each study through a DecompressionListener. build loads headers in
 * batches and hands each matching document to process. In daily mode it instead gathers each
 * matching document's first patient and processes every document of that patient's history that
 * has no index name. decompressStudy first pulls the document from a remote server when only a
 * "SERVER:" backup URL exists. Error texts are merged into one set, and a static stop flag lets
 * another thread end the run between documents.
 */
package lorratec.om.image.mammo.builder.helper;

import com.google.common.collect.Lists;
import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.NoUrlException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.IControlable;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.RetrieveAndDisplayParameters;
import lorratec.momo.momo;
import lorratec.net.Message;
import lorratec.om.dm;
import lorratec.om.image.DecompressionControlable;
import lorratec.om.image.DicomInstantiationException;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.mammo.builder.DecompressionListener;
import lorratec.profile.entityProfile;
import lorratec.service.interfaces.GetHeaderMessage;
import lorratec.util.StringVector;
import lorratec.util.LorratecDBException;

public final class IndexNameHelper {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Upper bound of ids per header query: Lists.partition cuts 2500 ids into batches of 1000,
     * 1000 and 500.
     */
    private static final int MAX_NB_HEADERS_IN_A_TIME = 1000;

    /**
     * Static and reset at the start of each build call: once orderTheProcessToStop is called, the
     * running build skips the remaining documents. It is volatile, so a stop ordered from another
     * thread is seen at once.
     */
    private static volatile boolean stopTheProcess;

    private IndexNameHelper() {
        // Utility class
    }

    /**
     * Same as the three-argument build with daily mode off, so each matching document is processed
     * by itself.
     */
    public static Set<String> build(List<String> docIds, LorratecSQL lorratecSQL)
            throws NoDBconnectionException, LorratecDBException {
        return build(docIds, lorratecSQL, false);
    }

    /**
     * A null id list is only logged and yields an empty set, as does a batch whose header query
     * returns null. Messages go into a HashSet, so identical texts from several documents appear
     * once.
     */
    public static Set<String> build(List<String> docIds, LorratecSQL lorratecSQL, boolean launchedByDailyAction)
            throws NoDBconnectionException, LorratecDBException {
        // The flag is cleared at the start, so a stop ordered before this call has no effect on
        // this run.
        stopTheProcess = false;
        Set<String> errorMessages = new HashSet<>();
        if (docIds == null) {
            LOGGER.error("RetrieveDocumentsHeaders returned no answer (null) ==> no document to process");
        } else {

            // Batches are consecutive sublist views of docIds in their original order.
            List<List<String>> partitionedList = Lists.partition(docIds, MAX_NB_HEADERS_IN_A_TIME);

            for (List<String> partialDocIdList : partitionedList) {
                List<DocMM> docs = retrieveDocumentHeaders(partialDocIdList, lorratecSQL);
                if (docs != null) {
                    if (launchedByDailyAction) {
                        // Collected into a set, so equal patients found in one batch are processed
                        // once; only the first patient of each document is used.
                        Set<Patient> filteredPatients = docs.stream()
                                .filter(d -> StringUtils.isBlank(d.getFirstElement().getIndexName())
                                        && (!StringUtils.isBlank(d.getFirstElement().getUrl())
                                                || !StringUtils.isBlank(d.getFirstElement().getBackupURL())))
                                .map(element -> (Patient) element.getPatients().get(0)).collect(Collectors.toSet());
                        for (Patient patient : filteredPatients) {
                            errorMessages.addAll(processHistory(patient, lorratecSQL));
                        }
                    } else {
                        List<DocMM> filteredDocs = docs.stream()
                                .filter(d -> StringUtils.isBlank(d.getFirstElement().getIndexName())
                                        && (!StringUtils.isBlank(d.getFirstElement().getUrl())
                                                || !StringUtils.isBlank(d.getFirstElement().getBackupURL())))
                                .collect(Collectors.toList());

                        for (DocMM doc : filteredDocs) {
                            errorMessages.addAll(process(doc, lorratecSQL));
                        }
                    }
                }
            }
        }
        return errorMessages;
    }

    /**
     * Looks up every document id linked to the patient's identifiers that has no index name. A
     * null patient or a blank primary identifier skips the lookup, and a failing lookup is only
     * logged. In both cases the list stays empty and nothing is processed. The stop flag is
     * checked only once, before the lookup.
     */
    private static Collection<String> processHistory(Patient patient, LorratecSQL lorratecSQL)
            throws NoDBconnectionException, LorratecDBException {
        Collection<String> historicDocIds = new ArrayList<>();
        Collection<String> errorMessages = new HashSet<>();
        if (shouldTheProcessStop()) {
            return errorMessages;
        }
        try {
            if ((patient != null) && (StringUtils.isNotBlank(patient.getPrimaryIdentifierValue()))) {
                historicDocIds.addAll(
                        lorratecSQL.getAllMammoDocIdsWithoutIndexnameLinkedToPatient(patient.getPersonIdentifiers()));
            }
        } catch (Exception e) {
            LOGGER.error("Problem while computing index name for history of patient " + patient.getName(), e);
        }

        // Keeps the text before the last dot, so "1234.5" becomes "1234", the form the header
        // query is given.
        List<String> cleanedhistoricDocIds = historicDocIds.stream()
                .map(d -> d.substring(0, d.lastIndexOf(".")))
                .collect(Collectors.toList());

        // The whole history is fetched in one header query, without the batching used by build.
        List<DocMM> historicDocs = retrieveDocumentHeaders(cleanedhistoricDocIds, lorratecSQL);
        if (historicDocs != null) {
            for (DocMM historicDoc : historicDocs) {
                errorMessages.addAll(process(historicDoc, lorratecSQL));
            }
        }
        return errorMessages;
    }

    /**
     * Only documents whose first element is a dicomStudy are decompressed; any other document
     * yields an empty set. The same errorMessages set is handed to the listener, so it can add to
     * what is returned.
     */
    private static Collection<String> process(DocMM filteredDoc, LorratecSQL lorratecSQL) {
        Set<String> errorMessages = new HashSet<>();
        if (shouldTheProcessStop()) {
            return errorMessages;
        }
        dm theDoc = new dm(filteredDoc);
        if (theDoc.getFirstElement() instanceof dicomStudy) {
            dicomStudy study = (dicomStudy) theDoc.getFirstElement();
            DecompressionListener decompressionListener = new DecompressionListener(study, lorratecSQL,
                    errorMessages);
            IControlable control = new DecompressionControlable(decompressionListener);
            // Listener and control refer to each other, so the control is attached after both
            // exist.
            decompressionListener.setControl(control);

            Set<String> errorMessage = decompressStudy(study, control);
            if (!errorMessage.isEmpty()) {
                // Failures on CR studies are only logged as a warning and never returned to the
                // caller.
                if ((study != null) && !"CR".equals(study.getModality())) {
                    errorMessages.addAll(errorMessage);
                } else {
                    LOGGER.warn("PROBLEM WITH CR EXAM : " + errorMessage);
                }
            }
        }
        return errorMessages;
    }

    /**
     * The flag is read at the start of each process and processHistory call, so a decompression
     * already running finishes before the run stops.
     */
    public static void orderTheProcessToStop() {
        LOGGER.info("The process has been ordered to stop");
        stopTheProcess = true;
    }

    private static boolean shouldTheProcessStop() {
        if (stopTheProcess) {
            LOGGER.info("The process should stop");
        }
        return stopTheProcess;
    }

    private static Set<String> decompressStudy(ElMM element, IControlable control) {
        Set<String> errorMessages = new HashSet<>();
        try {
            DocMM doc = element.getDmRef();
            dm elementDm = new dm(doc);
            // Replaces the element's document reference with a dm built from its current DocMM
            // before decompression.
            element.setDmRef(elementDm);
            // Remote case: empty primary URL and a backup URL starting with "SERVER:", whose
            // server name is taken from the backup URL. The element is swapped for the retrieved
            // first element only when that element is an ElMM; otherwise the local element is
            // kept.
            if (((element.getUrl() == null) || element.getUrl().isEmpty()) && ((element.getBackupURL() != null)
                    && element.getBackupURL().startsWith("SERVER:"))) {
                elementDm = new dm(retrieveDocFromRemoteServer(elementDm,
                        basicElHeader.getServerFromBackupUrl(element.getBackupURL())));
                if ((elementDm.getFirstElement() != null) && (elementDm.getFirstElement() instanceof ElMM)) {
                    element = (ElMM) elementDm.getFirstElement();
                }
            }
            if (element != null) {
                ((DicomOriginated) element).getCompressor().instantiate(control, true, false,
                        true, null, null);
            }
        } catch (DicomInstantiationException e) {
            // Only DicomInstantiationException is caught here. For a known patient, a message is
            // returned only when both URL and backup URL are non-blank; otherwise the failure is
            // just logged. An unknown patient always produces a message.
            if ((element != null) && (element.getPatient() != null)) {
                Patient patient = element.getPatient();
                LOGGER.error("Problem during DICOM instanciation for patient " + patient.getName(), e.getMessage());

                if (StringUtils.isNotBlank(element.getUrl()) && StringUtils.isNotBlank(element.getBackupURL())) {
                    String message =
                            "Not able to build the indexname for patient " + patient.getName() + " (id = '"
                                    + patient.getPrimaryIdentifierValue()
                                    + "') "
                                    + "for the study " + element.getExamIndex()
                                    + " with elId " + element.getId();
                    errorMessages.add(message + " -> problem during DICOM instanciation : " + e.getMessage());
                }
            } else {
                LOGGER.error("Problem during DICOM instanciation for unknown patient", e.getMessage());
                errorMessages.add("Problem during DICOM instanciation for unknown patient" + " "
                        + "-> problem during DICOM instanciation : " + e.getMessage());
            }
        }
        return errorMessages;
    }

    /**
     * Makes at most two attempts and returns the remote header with every URL reset to its default
     * and its container set to the server, or null on any failure. The current connection is
     * closed in the finally block on every exit path.
     */
    private static DocMM retrieveDocFromRemoteServer(DocMM docmm, String remoteServerName) {
        momo remoteServer = null;
        try {
            // try twice
            boolean retried = false;
            while (true) {
                // retrieve this remote server
                if (remoteServer == null) {
                    remoteServer = getRemoteServer(remoteServerName);
                }

                docmm.setContainerTms(remoteServerName);

                try {
                    // load doc from remote source
                    UserIdentification localAdminUser = new UserIdentification("admin");
                    localAdminUser.setIsAdmin(true);
                    UserIdentification remoteUser = RemoteServersList.getInstance()
                            .computeRemoteServerUser(localAdminUser, remoteServerName);
                    StringVector stringV = new StringVector();
                    stringV.addElement(docmm.getId());
                    Message answer = remoteServer.sendMessage(
                            new GetHeaderMessage(remoteServer.getClientSession().getSessionIdentifier(),
                                    stringV, remoteUser, remoteServerName, false));
                    // The first item of the answer is taken as the header list; any count other
                    // than exactly one returns null.
                    List<DocMM> headers = (List<DocMM>) answer.get(0);

                    if (headers.size() == 1) {
                        docmm = headers.get(0);
                        RetrieveAndDisplayParameters params = new RetrieveAndDisplayParameters(true, false,
                                false, true, null, null, true, UserIdentification
                                .getAdminUserIdentification());
                        // A null result throws an exception whose text is matched below as
                        // "impossible to load the document", so it returns null without a retry.
                        dm resultDm = remoteServer.retrieveDM(docmm, params, null);
                        if (resultDm == null) {
                            throw new Exception("resulting dm==null: impossible to load the document");
                        }
                        // The retrieved header and each of its elements get their default URL and
                        // this server as container.
                        docmm.setUrl(docmm.getDefaultUrl());
                        for (basicElHeader bel : docmm.getElementsVector()) {
                            bel.setUrl(bel.getDefaultUrl());
                            bel.setContainerTms(remoteServerName);
                        }
                    } else {
                        return null;
                    }
                    return docmm;
                } catch (NoUrlException nue) {
                    LOGGER.warn("no url for [" + docmm.getId() + "] on server [" + remoteServerName + "]");
                    return null;
                } catch (Throwable e) {
                    // Errors are sorted by their lowercased text: document not present, or bad
                    // user or server not running (unless the session is closed), return null at
                    // once. A second failure of any other kind returns null. A first failure of
                    // another kind reconnects and loops once more.
                    String err = e.toString().toLowerCase();

                    if (err.contains("impossible to load the document")) {
                        LOGGER.info("[" + docmm + "] not present on server [" + remoteServerName + "]");
                        return null;
                    } else if (!err.contains("session is closed") && (err.contains("probably bad user")
                            || err.contains("probably not running"))) {
                        LOGGER.info(
                                "[" + docmm.getId() + "], server [" + remoteServerName + "] : " + e.toString());
                        return null;
                    } else if (retried) {
                        LOGGER.error(
                                "trying to retrieve [" + docmm.getId() + "] from [" + remoteServerName + "]", e);
                        return null;
                    } else {
                        LOGGER.error("for [" + docmm.getId() + "] on server [" + remoteServerName + "]: ", e);
                        retried = true;
                        // restart momo
                        try {
                            // The replacement connection is opened before the old one is closed.
                            // If restarting throws, the old connection stays in use for the retry.
                            momo previousServer = remoteServer;
                            remoteServer = restartRemoteServer(remoteServerName);
                            closeRemoteServer(previousServer);
                        } catch (Throwable t) {
                            LOGGER.error("impossible to restart momo", e);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Error:", t);
            return null;
        } finally {
            closeRemoteServer(remoteServer);
        }
    }

    /**
     * Errors while closing are logged and swallowed, so cleanup never stops the caller.
     */
    private static void closeRemoteServer(momo remoteServer) {
        if (remoteServer != null) {
            try {
                remoteServer.close();
            } catch (Throwable t) {
                LOGGER.error("impossible to close momo", t);
            }
        }
    }

    /**
     * Opens a fresh connection and closes it, then returns another new connection to the same
     * server.
     */
    private static momo restartRemoteServer(String server) throws Exception {
        momo remoteServer = getRemoteServer(server);
        if (remoteServer != null) {
            remoteServer.close();
        }
        return getRemoteServer(server);
    }

    /**
     * Builds a new connection from the server profile's IP, port and login, with the application's
     * "lorratecName" property.
     */
    private static momo getRemoteServer(String server) throws Exception {
        entityProfile destProfile = entityProfile.findProfile(server);
        return new momo(thisLorratecApplication.getProperties("lorratecName"), null,
                destProfile.getIp(), destProfile.getPort(), destProfile.getLogin());
    }

    /**
     * A null SQL handle throws NoDBconnectionException. Headers are fetched with the admin
     * identity.
     */
    private static List<DocMM> retrieveDocumentHeaders(List<String> docIds, LorratecSQL lorratecSQL)
            throws LorratecDBException, NoDBconnectionException {

        if (lorratecSQL == null) {
            throw new NoDBconnectionException();
        }

        return lorratecSQL.getDocHeaders(docIds, UserIdentification.getAdminUserIdentification(), false, false);
    }

}
