package lorratec.service;

import com.lorratec.log.factory.LoggerFactory;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.awt.ViewerManager;
import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElBundle;
import lorratec.db.NoDBconnectionException;
import lorratec.db.NoUrlException;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.entity.tms.TmsMonitoring;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.RetrieveAndDisplayParameters;
import lorratec.momo.momo;
import lorratec.net.ConnectionInfo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.dm;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.viewer.ViewerType;
import lorratec.profile.profile;
import lorratec.profile.userProfile;
import lorratec.service.interfaces.DmIdentification;
import lorratec.service.interfaces.DmIdentificationList;
import lorratec.service.interfaces.GetHeaderMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.RetrieveDmMessage;
import lorratec.util.DicomUtilities;
import lorratec.util.StorageUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.StringVector;
import lorratec.util.VectorUtilities;

/**
 * implementation needed for RMI
 */

public class MomoRMIImpl extends ServiceImpl implements MomoRMI {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    protected profile owner = null;
    private int rateForThisDm;
    private ConnectionInfo currentConnection = null;

    private long downloadStartTime = 0L;
    private long currentlySentBytes = 0L;

    private LorratecSQL mLorratecSQL = null;

    private Hashtable<String, Integer> elIFromElId;
    private Hashtable<String, Integer> modeFromElId;
    private Hashtable<String, Long> posInCodedFromElId;
    private Hashtable<String, Long> elLengthFromElId;


    @SuppressWarnings("unchecked")
    private Message retrieveDM(RetrieveDmMessage msg) throws RemoteException {
        int i = 0;
        Message message = new Message(sessionIdentifier);

        // State 2 means the session is closed. No lookup is done and only an error is returned.
        if (servState == 2) {
            LOGGER.warn("session closed");
            message.put(new ErrorMessage("Document can't be loaded by the server (session closed)"));
            return message;
        }

        DocMM toSend = null;
        DmIdentificationList ids = msg.getDocIds();
        rateForThisDm = msg.getRate();
        UserIdentification userIdentification = msg.getUserIdentification();
        LOGGER.info("dmIds = [" + ids + "], rate=" + rateForThisDm + ", user=[" + userIdentification + "]");
        Vector elementsNullUrl = new Vector();
        Vector elementsOffLine = new Vector();   // off-line elements cannot be retrieved now
        Vector storagePathsNotFound = new Vector();
        Vector remoteServerBackupedDocuments = new Vector();
        String typeOfDownload = msg.getTypeOfDownload();
        boolean mednucOptimize = "MednucOptimize".equals(typeOfDownload) || "background".equals(typeOfDownload);

        // classify doc requests per remote server. Docs of this server are under the empty key
        HashMap<String, List<String>> docIdsPerServer = classifyDmIdentificationList(ids);

        // Local documents sit under the empty key. They are removed from the map so that only
        // remote servers are left for the remote loop, and backup servers found later are added to
        // the same map.
        List<String> localDocIds = docIdsPerServer.get("");
        docIdsPerServer.remove("");

        Vector<DocMM> docsToSend = null;

        // The vector is pre-filled with nulls so that slot i always matches localDocIds entry i.
        if (localDocIds != null) {
            docsToSend = VectorUtilities.createAndFill(localDocIds.size(), null);
        }

        // retrieve local documents
        if (localDocIds != null) {
            String id = null;
            try {
                // On a TM server, viewer and disk lookups are skipped, so every local document is
                // looked up in the DB.
                if (!thisLorratecApplication.isCurrentInstanceTMServer()) {
                    for (int doc = 0;
                         (localDocIds != null) && (doc < localDocIds.size());
                         doc++) {
                        id = localDocIds.get(doc);

                        // take the DocMM held by the viewers, if any,
                        // otherwise load its header from disk
                        toSend = ViewerManager.retrieveDm(id, ViewerType.VIEWER_UNKNOWN);

                        // Without a database, a document held by no viewer has its header loaded
                        // from disk, and a failure ends the whole request. With a database, the
                        // slot is left null here and filled from the DB below.
                        if ((toSend == null) && (mLorratecSQL == null)) {
                            toSend = new DocMM();

                            boolean res = false;

                            res = toSend.loadHeaderOnlyFromDisk(id, true);

                            if (!res) {
                                LOGGER.error("Impossible to deliver the document " + id);
                                message.put(new ErrorMessage("Document can't be loaded by the server (impossible to load document from disk)"));
                                return message;
                            }
                        }
                        docsToSend.setElementAt(toSend, doc);
                        if (LOGGER.isDebugEnabled())
                            LOGGER.debug("loaded from disk doc [" + toSend + "]");
                    }
                }

                // now look the not found DocMM in DB
                Vector missingDocs = new Vector();
                for (int doc = 0;
                     (localDocIds != null) && (doc < localDocIds.size());
                     doc++) {
                    id = localDocIds.get(doc);
                    if (docsToSend.elementAt(doc) == null) {
                        missingDocs.addElement(id);
                    }

                }
                try {
                    // the hostname of current tms can be added to the user (delegated information)
                    userIdentification = userIdentification.getNormalized(mLorratecSQL.getTmsAddress());

                    // Now reload these headers from the DB
                    missingDocs = mLorratecSQL.getDocHeaders(missingDocs, userIdentification, false, false);

                    if (missingDocs != null) {
                        for (int doc = 0; doc < missingDocs.size(); doc++) {
                            toSend = (DocMM) missingDocs.elementAt(doc);
                            // The DB may return headers in any order, so each header is placed by
                            // its id in the request order. Ids not requested are ignored.
                            int index = localDocIds.indexOf(toSend.getId());
                            if (index >= 0) {
                                if (index < docsToSend.size()) {
                                    docsToSend.setElementAt(toSend, index);
                                    if (LOGGER.isDebugEnabled())
                                        LOGGER.debug("loaded from DB doc [" + toSend + "]");
                                }
                            }
                        }
                    }

                } catch (NoDBconnectionException ne) {
                    LOGGER.error("NO_DB: Server has lost connection to database", ne);
                    message.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
                    return message;

                } catch (Exception e) {
                    LOGGER.error("Impossible to deliver the document " + id + " : " + e.getMessage(), e);
                    // The error text is matched to tell a user-list failure apart from other DB
                    // failures. The resulting "probably bad user" text is itself matched by
                    // callers of remote servers.
                    if (e.toString().contains("Unable to read the users list")) {
                        message.put(new ErrorMessage("Document can't be loaded by the server (probably bad user [" + userIdentification + "])"));
                        return message;
                    } else {
                        message.put(new ErrorMessage("Document can't be loaded by the server (impossible to load the document from DB)"));
                        return message;
                    }
                }

                // now we have all the headers or all have failed
                for (int doc = 0; doc < docsToSend.size(); doc++) {
                    if (docsToSend.elementAt(doc) == null) {
                        LOGGER.error("impossible to load document [" + (String) localDocIds.get(doc) + "]");
                        message.put(new ErrorMessage("Document " + (String) localDocIds.get(doc) + " can't be loaded by the server (impossible to load the document)"));
                        return message;
                    }
                }

                for (i = 0; i < docsToSend.size(); i++) {
                    DocMM doc = (DocMM) (docsToSend.elementAt(i));
                    basicElHeader el = doc.getFirstElement();
                    // A first element counts as unreachable when its URL is null or empty or, with
                    // a database present, when the URL maps to no file or to a missing file. Only
                    // then, and only with a backup URL starting with "SERVER:", is the whole
                    // document redirected to the backup server.
                    if (((el.getUrl() == null)
                            || ((el.getUrl() != null) && (el.getUrl().isEmpty() || (mLorratecSQL != null) && ((StorageUtilities.getFileFromUrl(el.getUrl()) == null) || (!StorageUtilities.getFileFromUrl(el.getUrl()).exists())))))
                            && (el.getBackupURL() != null) &&
                            el.getBackupURL().startsWith("SERVER:")) {
                        String server = basicElHeader.getServerFromBackupUrl(el.getBackupURL());

                        if (server != null) {
                            // move the document to the list of its backup server
                            List<String> serverDocIds = docIdsPerServer.get(server);
                            if (serverDocIds == null) {
                                serverDocIds = new ArrayList<String>();
                                docIdsPerServer.put(server, serverDocIds);
                            }
                            String newDocId = basicElHeader.getDocIdFromBackupUrl(el.getBackupURL());

                            if (newDocId != null) {
                                serverDocIds.add(newDocId);
                                // Removing the header shifts the later entries down one place, so
                                // the index is stepped back to examine the entry that now sits at
                                // position i.
                                docsToSend.remove(doc);
                                i--;
                                // The ids are recorded in pairs, local document id then backup
                                // document id. The client receives this vector as the fourth entry
                                // of the answer.
                                remoteServerBackupedDocuments.addElement(doc.getId());
                                remoteServerBackupedDocuments.addElement(newDocId);
                            }
                        }
                    }
                }

                for (int doc = 0; doc < docsToSend.size(); doc++) {
                    toSend = (DocMM) (docsToSend.elementAt(doc));
                    basicElHeader firstElement = toSend.getFirstElement();
                    // A 2D first element is replaced by a dicomStudy copy of itself before
                    // elements are prepared, so clients receive a study-level header.
                    if (firstElement instanceof El2D) {
                        dicomStudy ds = new dicomStudy();
                        ds.copyFrom(firstElement);
                        toSend.getElementsVector().set(0, ds);
                        firstElement = ds;
                    }

                    for (basicElHeader bel : toSend.getElementsVector()) {
                        boolean noUrl = false;
                        if ((bel.getUrl() == null)
                                || ((bel.getUrl() != null) && (bel.getUrl().isEmpty() ||
                                ((mLorratecSQL != null) && ((StorageUtilities.getFileFromUrl(bel.getUrl()) == null) || (!StorageUtilities.getFileFromUrl(bel.getUrl()).exists()))))))
                            noUrl = true;
                        if (noUrl && (bel.getBackupURL() != null) && (!bel.getBackupURL().isEmpty()) && (mLorratecSQL != null)) {
                            if (StorageUtilities.getFileFromUrl(bel.getBackupURL()) != null) {
                                File fileBackup = StorageUtilities.getFileFromUrl(bel.getBackupURL());
                                if (fileBackup.exists()) {
                                    LOGGER.warn("Element [" + bel.getId() + "]: URL [" + bel.getUrl() + "] not found or unreachable: using urlbackup instead [" + bel.getBackupURL() + "]");
                                    bel.setUrl(bel.getBackupURL());
                                    noUrl = false;
                                } else if (fileBackup.getParentFile().exists()) {
                                    LOGGER.warn("Element [" + bel.getId() + "]: URL [" + bel.getUrl() + "] not found or unreachable: urlbackup [" + bel.getBackupURL() + "] unreachable probably off-line");
                                    bel.setUrl(bel.getBackupURL());
                                    noUrl = false;
                                    elementsOffLine.addElement(bel.getId());
                                }
                            }

                        }
                        boolean isOffLine = false;
                        if (noUrl) {
                            profile p = null;
                            if (LOGGER.isDebugEnabled())
                                LOGGER.debug("noUrl: offlineRetrievalPolicy = " + thisLorratecApplication.getProperties("offLineRetrievalPolicy", "") + ", userInstance = " + currentConnection.getUserInstance() + ", key name = " + currentConnection.getKeyName());
                            // Under a DICOM_QR or LABEL policy, an element with no reachable URL
                            // is treated as off-line, not as lost. This needs a user instance on
                            // the connection or a user profile found for the key name.
                            if ((((thisLorratecApplication.getProperties("offLineRetrievalPolicy", "").startsWith("DICOM_QR") || thisLorratecApplication.getProperties("offLineRetrievalPolicy", "").startsWith("LABEL")))
                                    && (currentConnection.getUserInstance() != null ||
                                    ((p = profile.findUserProfile(currentConnection.getKeyName())) != null)))) {
                                LOGGER.warn("Element [" + bel.getId() + "]: URL [" + bel.getUrl() + "] not found or unreachable, probably off-line because 'offLineRetrievalPolicy'=DICOM_QR or LABEL");
                                noUrl = false;
                                // A fetch from the remote search servers is tried only when the
                                // profile found is a userProfile. If that fetch is not tried or
                                // does not succeed, the element stays off-line and takes no
                                // transfer state.
                                if (!(p instanceof userProfile && retrieveDocFromRemoteServers(toSend, userIdentification))) {
                                    elementsOffLine.addElement(bel.getId());
                                    isOffLine = true;
                                }
                            } else {
                                LOGGER.warn("Adding null Url for element ID [" + bel.getId() + "] for user [" + userIdentification + "]");
                                elementsNullUrl.addElement(bel.getId());
                            }
                        }
                        // noUrl is still true only for elements that went to the null-URL list. A
                        // directory that cannot be found is recorded once per path so the client
                        // can report missing storage.
                        if (noUrl) {
                            File file = StorageUtilities.getFileFromUrl(bel.getUrl());
                            if ((file != null) && (file.getParentFile() != null)) {
                                if (!file.getParentFile().exists())
                                    VectorUtilities.addElementUnique(storagePathsNotFound, file.getParent());
                            }
                        }

                        // Only deliverable elements get transfer state. Each starts at offset 0 of
                        // its coded data, with its length taken from the final blob size.
                        if (!isOffLine && !noUrl) {
                            elIFromElId.put(bel.getId(), bel.getI());
                            // Mode 2 is LLMRzip and mode 3 is JPEG 2000. Mode 0 is for bundles and
                            // video-free non-2D data. Mode 4 is for video, or for 2D data between
                            // 4.20+ backends and clients whose entity name starts with one of the
                            // listed product prefixes. Mode 1 covers the remaining 2D data. With
                            // the MednucOptimize or background download type, 2D compression modes
                            // are skipped.
                            if (!mednucOptimize && bel instanceof El2D) {
                                int compr = bel.getCompressionVersion();
                                if (compr == Correspondancies.getIFromCompressionVersion("LLMRzip 1.0")) {
                                    modeFromElId.put(bel.getId(), Integer.valueOf(2));
                                } else if (compr == Correspondancies.getIFromCompressionVersion("JPEG 2000")) {
                                    modeFromElId.put(bel.getId(), Integer.valueOf(3));
                                } else if (bel instanceof ElBundle) {
                                    modeFromElId.put(bel.getId(), Integer.valueOf(0));
                                } else if (("4.20".compareTo(thisLorratecApplication.getVersionNumber()) <= 0) &&
                                        thisLorratecApplication.isCurrentInstanceABackend() &&
                                        (currentConnection.getClientEntity() != null) &&
                                        (StringUtilities.indexOfFirst(currentConnection.getClientEntity().toLowerCase(), new String[]{"tmr", "tms", "tmp", "tmis", "tmzfp"}) == 0) &&
                                        ("4.20".compareTo(currentConnection.getClientVersion()) <= 0))
                                    modeFromElId.put(bel.getId(), Integer.valueOf(4));
                                else
                                    modeFromElId.put(bel.getId(), Integer.valueOf(1));
                            } else if (DicomUtilities.isVideoPhotometricInterpretation(bel)) {
                                modeFromElId.put(bel.getId(), Integer.valueOf(4));
                            } else
                                modeFromElId.put(bel.getId(), Integer.valueOf(0));

                            posInCodedFromElId.put(bel.getId(), Long.valueOf(0));
                            elLengthFromElId.put(bel.getId(), bel.getFinalBlobSize());

                            prepareElement(bel);
                        }

                        if (LOGGER.isDebugEnabled())
                            LOGGER.debug("momoRMIimpl.retrieveDM: el [" + bel.getId() + "]: mode = " + modeFromElId.get(bel.getId()) + ", elLength = " + posInCodedFromElId.get(bel.getId()));
                    }

                    downloadStartTime = System.currentTimeMillis();
                    currentlySentBytes = 0L;
                    // getProperties without a default is compared directly, so the traceMailbox
                    // property must be defined. Download monitoring records -1 as the size.
                    if (thisLorratecApplication.getProperties("traceMailbox").compareTo("yes") == 0)
                        TmsMonitoring.addDownload(owner.getLogin(), currentConnection.getAddress().toString(), toSend.getId(), -1L);
                }
            } catch (Throwable e) {
                LOGGER.error("impossible to load document [" + id + "] : " + e.toString(), e);
                message.put(new ErrorMessage("Document can't be loaded by the server (Server error : " + e.toString() + ")"));
                return message;
            }
        }

        // then interrogate all remote DB for other documents
        Iterator<String> enumeration = docIdsPerServer.keySet().iterator();
        while (enumeration.hasNext()) {
            try {
                String server = (String) enumeration.next();
                List<String> docIds = docIdsPerServer.get(server);
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Doc [" + docIds + "] on remote server [" + server + "]");
                profile.findEntityProfile(server);

                DmIdentificationList l = new DmIdentificationList();
                for (Iterator iterator = docIds.iterator(); iterator.hasNext(); ) {
                    String docId = (String) iterator.next();
                    l.addElement(new DmIdentification(docId, null));
                }

                UserIdentification remoteUser = RemoteServersList.getInstance().computeRemoteServerUser(userIdentification, server);

                boolean retried = false;
                // Each remote server is tried at most twice. After the first RemoteException its
                // momo is restarted, and a second failure propagates and ends the request with an
                // error.
                while (true) {
                    momo m = getRemoteServerMomo(server);

                    try {
                        // Headers are fetched from the remote server only when some local document
                        // was redirected to a backup server. Each header whose id is one of the
                        // recorded ids is inserted into remoteServerBackupedDocuments just before
                        // the first occurrence of that id.
                        if (!remoteServerBackupedDocuments.isEmpty()) {
                            Message answer = m.sendMessage(new GetHeaderMessage(m.getClientSession().getSessionIdentifier(),
                                    new StringVector(VectorUtilities.toVector(docIds)), remoteUser, server, false));
                            Vector<DocMM> headers = (Vector<DocMM>) answer.get(0);
                            for (DocMM doc : headers) {
                                if (remoteServerBackupedDocuments.contains(doc.getId())) {
                                    remoteServerBackupedDocuments.add(remoteServerBackupedDocuments.indexOf(doc.getId()), doc);
                                }
                            }
                        }
                        Message answer = m.sendMessage(new RetrieveDmMessage(m.getClientSession().getSessionIdentifier(), l,
                                rateForThisDm, remoteUser));
                        Vector serverNoUrlDocs = (Vector) answer.get(0);
                        // add to general list of no Url
                        elementsNullUrl.addAll(serverNoUrlDocs);
                        Vector serverOffLineDocs = null;
                        if (answer.size() > 1) {
                            serverOffLineDocs = (Vector) answer.get(1);
                        }
                        // The first entry of a remote off-line list is that server's retrieval
                        // policy and is skipped. The ids are filed by this server's own policy.
                        if (serverOffLineDocs != null) {
                            // the first entry is the remote retrieval policy; the element ids follow
                            if (thisLorratecApplication.getProperties("offLineRetrievalPolicy", "").startsWith("DICOM_QR") ||
                                    thisLorratecApplication.getProperties("offLineRetrievalPolicy", "").startsWith("LABEL")) {
                                for (int o = 1; o < serverOffLineDocs.size(); o++)
                                    elementsOffLine.addElement(serverOffLineDocs.elementAt(o));
                            } else {
                                for (int o = 1; o < serverOffLineDocs.size(); o++)
                                    elementsNullUrl.addElement(serverOffLineDocs.elementAt(o));
                            }

                        }

                        // Success leaves the retry loop. Only a RemoteException leads to a retry.
                        break;
                    } catch (RemoteException ex) {
                        if (retried) {
                            throw ex;
                        } else {
                            // restart momo and try once more
                            retried = true;
                            restartRemoteServerMomo(server);
                            LOGGER.error(ex.getMessage(), ex);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                message.put(new ErrorMessage("Error in MomoRMIimpl.getHeader(): " + e.toString()));
                message.setSecurityLevel(4);
                return message;
            }
        }

        // Answer layout: null-URL ids, off-line ids headed by the policy when there are any,
        // unreachable storage paths, then backup pairs and headers.
        message.put(elementsNullUrl);

        // The policy defaults to LOST here, while elsewhere it defaults to an empty string.
        if (!elementsOffLine.isEmpty())
            elementsOffLine.insertElementAt(thisLorratecApplication.getProperties("offLineRetrievalPolicy", "LOST"), 0);
        message.put(elementsOffLine);

        message.put(storagePathsNotFound);

        message.put(remoteServerBackupedDocuments);
        message.setSecurityLevel(4);
        return message;
    }

    /**
     * @return true if the document has been retrieve somewhere
     */
    private boolean retrieveDocFromRemoteServers(DocMM dmDoc, UserIdentification userID) {

        // A null document counts as not retrieved. A document that is local or cached counts as
        // already available.
        if (dmDoc == null)
            return false;

        if (dmDoc.isLocalOrCache()) {
            return true;
        }

        String originalContainerTMS = dmDoc.getContainerTms();

        Vector remoteServers = RemoteServersList.getInstance().getRemoteSearchServers();
        for (int i = 0; i < remoteServers.size(); i++) {

            try {
                boolean retried = false;
                while (true) {
                    String server = ((RemoteServer) remoteServers.elementAt(i)).getLorratecName();
                    momo m = getRemoteServerMomo(server);
                    UserIdentification remoteUser = (RemoteServersList.getInstance().computeRemoteServerUser(userID, server));
                    dm resultDm;
                    // The container TMS is switched so the remote momo loads from that server. It
                    // is restored both on success and after all servers have been tried.
                    dmDoc.setContainerTms(server);  //set the server for remote loading
                    try {
                        LOGGER.info("Trying to retrieve [" + dmDoc.getId() + "] from server [" + server + "] with login [" + userID + "] for doc [" + dmDoc + "]");
                        RetrieveAndDisplayParameters params = new RetrieveAndDisplayParameters(true,
                                false, false,
                                true, null, null,
                                true, remoteUser);
                        resultDm = m.retrieveDM(dmDoc, params, null);
                        if (resultDm == null)
                            throw new Exception("resulting dm==null: impossible to load the document");
                        dmDoc.setUrl(dmDoc.getDefaultUrl());
                        Iterator<basicElHeader> elems = dmDoc.getElementsVector().iterator();
                        while (elems.hasNext()) {
                            basicElHeader bel = elems.next();
                            // Clearing the flag marks coded versions as available again before the
                            // content is stored locally.
                            bel.setNoMoreCodedVersion(false);
                        }
                        dmDoc.setContainerTms(originalContainerTMS);
                        // store the retrieved document content
                        mLorratecSQL.storeDocContentOnly(dmDoc, true, false);
                        LOGGER.info("Server [" + server + "] has delivered " + dmDoc);
                        return true;
                    } catch (NoUrlException nue) {
                        LOGGER.warn("No url for [" + dmDoc.getId() + "] on server [" + server + "]", nue);
                        // A missing URL, a document not present on that server, or a bad user
                        // moves on to the next server without a retry.
                        break;
                    } catch (Throwable t) {
                        if (t.toString().contains("impossible to load the document")) {
                            LOGGER.info("[" + dmDoc + "] not present on server [" + server + "]", t);
                            break;
                        }
                        if (t.toString().contains("probably bad user")) {
                            LOGGER.info("[" + dmDoc.getId() + "], server [" + server + "] : " + t.toString(), t);
                            break;
                        }
                        // Other failures get one retry after the momo is restarted. A second
                        // failure moves on to the next server.
                        if (retried) {
                            LOGGER.error("Trying to retrieve [" + dmDoc.getId() + "] from [" + server + "]", t);
                            break;
                        } else {
                            LOGGER.error("for [" + dmDoc.getId() + "] on server [" + server + "]: " + t.getMessage(), t);
                            // restart momo and try once more
                            retried = true;
                            restartRemoteServerMomo(server);
                        }
                    }
                }
            } catch (Throwable t2) {
                LOGGER.error(t2.getMessage(), t2);
            }
        }

        LOGGER.error("no remote server has given a positive answer for doc[" + dmDoc.getId() + "]...");
        dmDoc.setContainerTms(originalContainerTMS);
        return false;
    }
}
