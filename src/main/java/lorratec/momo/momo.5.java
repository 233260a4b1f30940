package lorratec.momo;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.NoUrlException;
import lorratec.db.Patient;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.tmr;
import lorratec.entity.tmrhe.QrInfo;
import lorratec.entity.tmrhe.QueryRetrieve;
import lorratec.entity.tmrhe.qrPresetManager;
import lorratec.generic.IControlable;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.label.AddAndRemoveLabelCommand;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.service.interfaces.DmIdentification;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.OffLineDocumentMessage;
import lorratec.service.interfaces.RetrieveDmMessage;
import lorratec.service.interfaces.RetrieveEmMessage;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecInputDialog;

public
class momo {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    // Remote objects
    private MomoRMI mRmi;

    // local data

    private ClientSession thisSession;

    private MomoOfflineRetrieveOptimizer offlineRetrieveOptimizer = new MomoOfflineRetrieveOptimizer();

    private static String nameToContactForOffLineRetrieval;

    /**
     * Asks the server to prepare a document for retrieval and handles the server's off-line
     * policy. A non-null result holds two entries: the elements with no URL, then a replacement
     * document, which is null when none is proposed. Null means the answer could not be used.
     * InterruptedException means an off-line request was sent or cancelled, so the caller should
     * not go on with this retrieval.
     */
    private Vector retrieveDM_initiateRemoteConnection(DocMM dmToRetrieve,
            IControlable control, boolean background,
            UserIdentification userIdentification)
    throws NoUrlException, RemoteException, NoDBconnectionException,
    InterruptedException {
        Message answer = null;

        Vector<?> elementsWithoutUrl = null;
        Vector elementsOffLine = null;
        List<?> storagePathsNotFound = null;
        Vector<?> remoteServerBackupedDocuments = null;
        DocMM newDmToRetrieve = null;
        int rate = getMaxBitRate();

        // A missing login is reported through ManageRemoteError and raised as a RemoteException
        // before any server call is made.
        if (userIdentification == null) {
            throw new RemoteException(ManageRemoteError(
                    "momo.retrieveDM: error: application login == null",
                    control));
        }
        RetrieveDmMessage message = null;
        // The two messages differ only in the extra "background" argument.
        if (background) {
            message = new RetrieveDmMessage(thisSession.getSessionIdentifier(),
                    new DmIdentification(dmToRetrieve), rate,
                    userIdentification, "background");
        } else {
            message = new RetrieveDmMessage(thisSession.getSessionIdentifier(),
                    new DmIdentification(dmToRetrieve), rate,
                    userIdentification);
        }

        try {
            answer = mRmi.execute(message);

        } catch (final RemoteException re) {
            LOGGER.error(re.getMessage(), re);
            throw new RemoteException(ManageRemoteError(re.getMessage(),
                    control));
        } catch (final Throwable re) {
            LOGGER.error(re.getMessage(), re);
            return null;
        }

        // The answer is positional. Its entries are the elements without URL or an ErrorMessage,
        // then the off-line elements, the storage paths not found, and the backup document pair.
        // Only the first entry is required.
        final Iterator<?> answerIterator = answer.getImmutableIterator();
        final Object firstElement = answerIterator.next();
        if (firstElement instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) firstElement).getMessage());
            // An error text starting with "NO_DB:" is the one case raised as
            // NoDBconnectionException. Every other error becomes a RemoteException carrying the
            // server text.
            if ((((ErrorMessage) firstElement).getMessage() != null)
                    && ((ErrorMessage) firstElement).getMessage().startsWith(
                            "NO_DB:")) {
                throw new NoDBconnectionException(
                "Problem with the server: server has lost connection to the database");
            }
            throw new RemoteException(((ErrorMessage) firstElement)
                    .getMessage());
        }
        try {
            elementsWithoutUrl = (Vector<?>) firstElement;
        } catch (final Exception e) {
            LOGGER.error("Exception in retrieving Vector of ElementsWithoutUrl = "
                    + e.getMessage(), e);
            return null;
        }
        if (elementsWithoutUrl == null) {
            LOGGER.error("Invalid null Vector for ElementsWithoutUrl");
            return null;
        }

        // The next three entries may be absent. Each read that fails, from a short answer or a
        // wrong type, is only logged as a warning and leaves its field null, so later code must
        // treat null as "not sent".
        try {
            elementsOffLine = (Vector) answerIterator.next();
        } catch (final Throwable t) {
            LOGGER.warn("ElementsOffLine not implemented by the server", t);
        }

        try {
            storagePathsNotFound = (Vector<?>) answerIterator.next();
        } catch (final Throwable t) {
            LOGGER.warn("StoragePathsNotFound not implemented by the server",
                    t);
        }

        try {
            remoteServerBackupedDocuments = (Vector<?>) answerIterator.next();
        } catch (final Throwable t) {
            LOGGER.warn(
                    "RemoteServerBackupedDocuments not implemented by the server",
                    t);
        }

        // A non-empty list tells the user the data is gone. The dialog names the storage paths
        // when the server reports missing paths, and otherwise names the deleted elements.
        if (!elementsWithoutUrl.isEmpty()) {
            LOGGER.info("No more coded versions for ["
                    + elementsWithoutUrl
                    + "]. Login = ["
                    + thisLorratecApplication.getUserIdentification()
                    .getDisplayedUserIdentification() + "]");

            if ((storagePathsNotFound != null) && !storagePathsNotFound.isEmpty()) {
                LOGGER.info("following storagePath are not present anymore on the server: "
                        + storagePathsNotFound);
                LorratecDialog
                .dialog(Language
                        .translate("Storage paths not found on the server"),
                        Language.translate("Following storage paths are not attached to the server any more")
                        + ":\n"
                        + storagePathsNotFound
                        + "\n"
                        + Language.translate("Please contact your IT departement."),
                        Language.translate("OK"), null, thisLorratecApplication
                        .getReferenceFrame(),
                        LorratecDialog.ICON_INFORMATION);

            } else {
                LorratecDialog
                .dialog(Language
                        .translate("Elements deleted on the server"),
                        Language.translate("Following element(s) not present on the server any more")
                        + ":\n"
                        + elementsWithoutUrl
                        + "\n"
                        + Language.translate("The elements have probably been deleted because of a lack of storage space."),
                        Language.translate("OK"), null, thisLorratecApplication
                        .getReferenceFrame(),
                        LorratecDialog.ICON_INFORMATION);
            }
            // Retrieval is abandoned only when every element of the document lacks a URL. For
            // example, with 3 of 5 missing the method goes on with the other 2.
            if (elementsWithoutUrl.size() == dmToRetrieve.getNumberElements()) {
                throw new NoUrlException("DICOM_QR:" + elementsWithoutUrl);
            }
        }

        /*
         * if a backup document exists, the server suggests opening this
         * document
         */
        if ((remoteServerBackupedDocuments != null)
                && (remoteServerBackupedDocuments.size() > 1)
                && (remoteServerBackupedDocuments.firstElement() instanceof String)
                && (remoteServerBackupedDocuments.get(1) instanceof DocMM)) {
            // The replacement document applies only when the first entry of the pair matches this
            // document's id. It is at least two entries long: the id as a String, then the DocMM
            // to open instead.
            if (dmToRetrieve.getId().equals(remoteServerBackupedDocuments.firstElement())) {
                newDmToRetrieve = ((DocMM) remoteServerBackupedDocuments
                        .get(1));
            }

        }

        if ((elementsOffLine != null) && !elementsOffLine.isEmpty()) {
            // The first entry of the off-line vector is the policy text, and any other entries are
            // element names. The policy must be a String, or the cast fails.
            final String policy = (String) elementsOffLine.elementAt(0);
            // LOST only shows the missing elements, cut to 250 characters. It aborts with an empty
            // NoUrlException only when the listed names, which exclude the policy entry, match the
            // document's element count.
            if ("LOST".equals(policy)) {
                if (elementsOffLine.size() >= 2) {
                    final String elementsList = StringUtilities
                    .limitString(
                            StringUtilities
                            .concatenateStrings(
                                    elementsOffLine
                                    .subList(
                                            1,
                                            elementsOffLine
                                            .size()),
                                            ", "), 250);
                    LorratecDialog
                    .errorDialog(
                            thisLorratecApplication.getReferenceFrame(),
                            Language.translate("Elements deleted on the server"),
                            Language.translate("Following element(s) not present on the server any more")
                            + ":\n"
                            + elementsList
                            + "\n"
                            + Language.translate("The elements have probably been deleted because of a lack of storage space."));
                    // The size is reduced by 1 because the entry at index 0 is the policy, not an
                    // element.
                    if ((elementsOffLine.size() - 1) == dmToRetrieve
                            .getNumberElements()) {
                        throw new NoUrlException("");
                    }
                }
            } else if (policy.startsWith("MANUAL_IT_GUY")) {
                LorratecDialog dialog = new LorratecDialog(Language
                        .translate("off-line documents"),
                        Language.translate("This series of images is currently off-line on the server.")
                        + "\n"
                        + Language.translate("Via this dialog box, you have the possibility to request your IT to put them on-line again.")
                        + "\n"
                        + Language.translate("Do you want to retrieve this series / this study / this patient or nothing ?"),
                        thisLorratecApplication.getReferenceFrame(), true);
                Vector<String> buttons = new Vector<String>();
                buttons.addElement(Language.translate("Series"));
                buttons.addElement(Language.translate("Study"));
                buttons.addElement(Language.translate("Patient"));
                buttons.addElement(Language.translate("Cancel"));
                dialog.setButtons(buttons);
                dialog.setIcon(LorratecDialog.ICON_QUESTION);
                dialog.setVisible(true);
                final OffLineDocumentMessage msg2 = new OffLineDocumentMessage(
                        thisSession.getSessionIdentifier());
                // The button index follows the button order above: 0 is Series, 1 Study, 2
                // Patient, 3 Cancel. A refused level falls back to the next narrower one by
                // rewriting result, so the checks below must keep their order of 2, then 1, then
                // 0.
                int result = dialog.getResult();
                if (result == 2) { // ask for patient's offline retrieval
                    boolean done = false;
                    // Only ElMM elements are used. The first patient with a primary identifier
                    // wins.
                    for (basicElHeader bel : dmToRetrieve.getElementsVector()) {
                        if (!(bel instanceof ElMM)) {
                            continue;
                        }
                        final Patient pat = bel.getPatient();
                        if ((pat != null)
                                && (pat.getPrimaryIdentifierValue() != null)) {
                            msg2.putPatientID(pat
                                    .getPrimaryIdentifierValue());
                            done = true;
                            break;
                        }
                    }
                    if (!done) {
                        if (LorratecDialog
                                .dialog(Language
                                        .translate("off-line documents"),
                                        Language.translate("Impossible to retrieve this patient: his identification number is not present in the images.")
                                        + "\n"
                                        + Language
                                        .translate("Retrieve the study ?"),
                                        Language.translate("OK"), Language
                                        .translate("Cancel"),
                                        thisLorratecApplication
                                        .getReferenceFrame(),
                                        LorratecDialog.ICON_QUESTION) == 0) {
                            result = 1;
                        } else {
                            result = 3; // exit
                        }
                    }
                }
                if (result == 1) { // ask for study's offline retrieval
                    boolean done = false;
                    for (basicElHeader bel : dmToRetrieve.getElementsVector()) {
                        if (!(bel instanceof ElMM)) {
                            continue;
                        }
                        // At study level the exam index is preferred. The study instance UID is
                        // used only when the exam index of the same element is empty.
                        final String ei = ((ElMM) bel).getExamIndex();
                        if ((ei != null) && !ei.isEmpty()) {
                            msg2.putExamIndex(ei);
                            done = true;
                            break;
                        } else {
                            final String studyIUID = ((ElMM) bel)
                            .getStudyInstanceUID();

                            if ((studyIUID != null) && !studyIUID.isEmpty()) {
                                msg2.putStudyIUID(studyIUID);
                                done = true;
                                break;
                            }
                        }
                    }
                    if (!done) {
                        if (LorratecDialog
                                .dialog(Language
                                        .translate("off-line documents"),
                                        Language.translate("Impossible to retrieve this study: neither the studyIUID nor the accession number are present in the images.")
                                        + "\n"
                                        + Language
                                        .translate("Retrieve the series ?"),
                                        Language.translate("OK"), Language
                                        .translate("Cancel"),
                                        thisLorratecApplication
                                        .getReferenceFrame(),
                                        LorratecDialog.ICON_QUESTION) == 0) {
                            result = 0;
                        } else {
                            result = 3; // exit
                        }
                    }
                }
                if (result == 0) { // ask for document reference
                    msg2.putDocID(dmToRetrieve.getId());
                }
                // Every branch that sends a request here ends with InterruptedException, whatever
                // the server replies. A cancel (3) skips the request and the method goes on to
                // return normally.
                if (result != 3) {
                    final LorratecInputDialog input = new LorratecInputDialog(
                            Language.translate("Coordinates"),
                            Language.translate("Enter your coordinates (name, phone number) to be contacted when the document(s) will be on-line again."),
                            thisLorratecApplication.getReferenceFrame(),
                            nameToContactForOffLineRetrieval, true);
                    input.setButton(Language.translate("OK"));
                    input.setVisible(true);
                    // The contact text is kept in a static field, so it is pre-filled the next
                    // time any instance asks.
                    nameToContactForOffLineRetrieval = input.getInputText();
                    msg2.putCoordinatesOfRequester(nameToContactForOffLineRetrieval);
                    Message answer2 = null; // first element == Boolean
                    try {
                        answer2 = mRmi.execute(msg2);

                    } catch (final RemoteException re) {
                        LOGGER.error(re.getMessage(), re);
                        throw new RemoteException(ManageRemoteError(re
                                .getMessage(), control));
                    } catch (final Throwable re) {
                        LOGGER.error(re.getMessage(), re);
                        return null;
                    }
                    // Unlike the first call, an error other than NO_DB gives a null result here
                    // instead of a RemoteException.
                    if (answer2.first() instanceof ErrorMessage) {
                        LOGGER.error(((ErrorMessage) answer2.first()).getMessage());
                        if ((((ErrorMessage) answer2.first()).getMessage() != null)
                                && ((ErrorMessage) answer2.first()).getMessage()
                                .startsWith("NO_DB:")) {
                            throw new NoDBconnectionException(
                            "Problem with the server: server has lost connection to the database");
                        }
                        return null;
                    }
                    boolean ok = false;
                    try {
                        ok = ((Boolean) answer2.first()).booleanValue();
                    } catch (final Exception e) {
                        LOGGER.error("Exception in retrieving Boolean of OffLineDocumentRetrieve = " + e.getMessage(), e);
                        return null;
                    }
                    if (ok) {
                        LorratecDialog
                        .dialog(Language
                                .translate("off-line documents"),
                                Language.translate("The request has been successfully transfered to the server.")
                                + "\n"
                                + Language
                                .translate("You will be contacted as soon as they are available again."),
                                Language.translate("OK"), null,
                                thisLorratecApplication.getReferenceFrame(),
                                LorratecDialog.ICON_INFORMATION);
                    } else {
                        LorratecDialog.dialog(Language
                                .translate("off-line documents"), Language
                                .translate("Impossible to retrieve those off-line documents"),
                                Language.translate("OK"), null,
                                thisLorratecApplication.getReferenceFrame(),
                                LorratecDialog.ICON_ERROR);
                    }

                    throw new InterruptedException();
                }
            } else if ("DICOM_QR".equals(policy) && tmr.isTmrHE()) {

                // The retrieve needs the defaultDicomRetrieveDestination preset name. Without it,
                // only an error is logged and the method returns normally.
                if (!thisLorratecApplication
                        .getProperties("defaultDicomRetrieveDestination")
                        .isEmpty()) {
                    final LorratecDialog dialog = new LorratecDialog(Language
                            .translate("off-line documents"), Language
                            .translate("This series of images is currently off-line on the server.")
                            + "\n"
                            + Language
                            .translate("Via this dialog box, you have the possibility to query the external DICOM archive in order to have them on-line again.")
                            + "\n"
                            + Language
                            .translate("Do you want to retrieve this series / this study / this patient or nothing ?"),
                            thisLorratecApplication.getReferenceFrame(), true);
                    final Vector<String> buttons = new Vector<String>();
                    buttons.addElement(Language.translate("Series"));
                    buttons.addElement(Language.translate("Study"));
                    buttons.addElement(Language.translate("Patient"));
                    buttons.addElement(Language.translate("Cancel"));
                    dialog.setButtons(buttons);
                    dialog.setIcon(LorratecDialog.ICON_QUESTION);
                    dialog.setVisible(true);
                    final OffLineDocumentMessage msg2 = new OffLineDocumentMessage(
                            thisSession.getSessionIdentifier());
                    int result = dialog.getResult();
                    // Here a cancel aborts at once. This differs from MANUAL_IT_GUY, where a
                    // cancel lets the retrieval go on.
                    if (result == 3) {
                        throw new InterruptedException();
                    }
                    if (result == 2) { // ask for patient's offline retrieval
                        boolean done = false;
                        for (basicElHeader bel : dmToRetrieve.getElementsVector()) {
                            if (!(bel instanceof ElMM)) {
                                continue;
                            }
                            final Patient pat = bel.getPatient();
                            if ((pat != null)
                                    && (pat.getPrimaryIdentifierValue() != null)) {
                                msg2.putPatientID(pat
                                        .getPrimaryIdentifierValue());
                                done = true;
                                break;
                            }
                        }
                        if (!done) {
                            if (LorratecDialog
                                    .dialog(Language
                                            .translate("off-line documents"),
                                            Language.translate("Impossible to retrieve this patient: his identification number is not present in the images.")
                                            + "\n"
                                            + Language
                                            .translate("Retrieve the study ?"),
                                            Language.translate("OK"),
                                            Language
                                            .translate("Cancel"),
                                            thisLorratecApplication
                                            .getReferenceFrame(),
                                            LorratecDialog.ICON_QUESTION) == 0) {
                                result = 1;
                            } else {
                                result = 3; // exit
                            }
                        }
                    }
                    // Unlike MANUAL_IT_GUY, this study level uses only the study instance UID,
                    // because the DICOM query is keyed on it.
                    if (result == 1) { // ask for study's offline retrieval
                        boolean done = false;
                        for (basicElHeader bel : dmToRetrieve.getElementsVector()) {
                            if (!(bel instanceof ElMM)) {
                                continue;
                            }
                            final String studyIUID = ((ElMM) bel)
                            .getStudyInstanceUID();

                            if ((studyIUID != null) && !studyIUID.isEmpty()) {
                                msg2.putStudyIUID(studyIUID);
                                done = true;
                                break;
                            }

                        }
                        if (!done) {
                            if (LorratecDialog
                                    .dialog(Language
                                            .translate("off-line documents"),
                                            Language.translate("Impossible to retrieve this study: the studyIUID is not present in the images.")
                                            + "\n"
                                            + Language
                                            .translate("Retrieve the series ?"),
                                            Language.translate("OK"),
                                            Language
                                            .translate("Cancel"),
                                            thisLorratecApplication
                                            .getReferenceFrame(),
                                            LorratecDialog.ICON_QUESTION) == 0) {
                                result = 0;
                            } else {
                                result = 3; // exit
                            }
                        }
                    }
                    // The series level needs both UIDs from the same element, because a series
                    // query is set inside its study.
                    if (result == 0) { // ask for series's offline retrieval
                        boolean done = false;
                        for (basicElHeader bel : dmToRetrieve.getElementsVector()) {
                            if (!(bel instanceof ElMM)) {
                                continue;
                            }
                            final String ei = ((ElMM) bel)
                            .getSeriesInstanceUID();
                            final String studyIUID = ((ElMM) bel)
                            .getStudyInstanceUID();
                            if ((ei != null) && !ei.isEmpty() && (studyIUID != null)
                                    && !studyIUID.isEmpty()) {
                                msg2.putSeriesIUID(ei);
                                msg2.putStudyIUID(studyIUID);
                                done = true;
                                break;
                            }
                        }
                        if (!done) {
                            // This dialog has no cancel button. A 0 result keeps result at 0, so
                            // the query window still opens with whatever msg2 already holds.
                            if (LorratecDialog
                                    .dialog(Language
                                            .translate("off-line documents"),
                                            Language.translate("Impossible to retrieve this series: the seriesIUID is not present in the images.")
                                            + "\n"
                                            + Language
                                            .translate("You will have to manually query/retrieve the external DICOM Archive"),
                                            Language.translate("OK"), null,
                                            thisLorratecApplication
                                            .getReferenceFrame(),
                                            LorratecDialog.ICON_QUESTION) == 0) {
                                result = 0;
                            } else {
                                result = 3; // exit
                            }
                        }
                    }
                    if (result != 3) {
                        qrPresetManager qrpm = qrPresetManager
                        .getPresetManager();
                        final QrInfo qrPreset = (QrInfo) qrpm
                        .getPreset(thisLorratecApplication
                                .getProperties("defaultDicomRetrieveDestination"));
                        // A preset name that is set but not found is shown to the user. Both paths
                        // then abort the retrieval.
                        if (qrPreset == null) {
                            LorratecDialog
                            .dialog(
                                    Language
                                    .translate("DICOM Retrieve"),
                                    (Language
                                            .translate("Impossible to find the DICOM retrieve preset") + " [" + thisLorratecApplication
                                            .getProperties("defaultDicomRetrieveDestination")
                                            + "]"),
                                            Language.translate("OK"), null,
                                            thisLorratecApplication
                                            .getReferenceFrame(),
                                            LorratecDialog.ICON_ERROR);
                        } else {
                            final QueryRetrieve qr = new QueryRetrieve(qrPreset);
                            qr.setRetrieveData(msg2);
                            qr
                            .setCorrespondingElement(dmToRetrieve
                                    .getFirstElement());
                            qr.setVisible(true);
                        }
                        qrpm = null;
                        throw new InterruptedException();
                    }
                } else {
                    LOGGER.error("OfflineRetrieval DICOM_QR impossible because configuration variable 'defaultDicomRetrieveDestination' is missing or empty");
                }
            } else if (policy.startsWith("LABEL")) {
                // The policy takes the form "LABEL:<name>". The name is everything after the first
                // colon and must not be empty, and only a public label is accepted.
                if (policy.contains(":") && !policy.substring(policy
                        .indexOf(":") + 1).isEmpty()) {
                    final String labelName = policy.substring(policy
                            .indexOf(":") + 1);

                    final LabelList labels = ClientLabelManager
                    .getInstance().getAvailableLabels();
                    final Label label = labels.getPublicLabelFromName(labelName);
                    if (label != null) {
                        manageOfflineLabelPolicy(dmToRetrieve, label);
                    } else {
                        LOGGER.error("OfflineRetrieval LABEL impossible because the label ["
                                + labelName
                                + "] doesn't exist or is not public");
                    }
                } else {
                    LOGGER.error("OfflineRetrieval LABEL impossible because no label defined (LABEL:<labelName>)");
                }

                // The LABEL policy always aborts the retrieval, even when the label is missing or
                // the request is only queued.
                throw new InterruptedException();
            }
        }

        final Vector<Object> result = new Vector<Object>();
        result.addElement(elementsWithoutUrl);
        result.addElement(newDmToRetrieve);
        return result;
    }

    /**
     * Queues the adding of the off-line label to the chosen documents. It is synchronized so that
     * the check and update on offlineRetrieveOptimizer run as one step across threads. When the
     * optimizer decides not to ask, the label goes on this document only and no dialog is shown.
     */
    private synchronized void manageOfflineLabelPolicy(DocMM dmToRetrieve, Label label) throws InterruptedException {
        final List<DocMM> docmms = new ArrayList<DocMM>();
        boolean interactWithUser = false;
        if (offlineRetrieveOptimizer.shouldAskUser(dmToRetrieve.getFirstElement())) {
            interactWithUser = true;
            final LorratecDialog dialog = new LorratecDialog(Language
                    .translate("off-line documents"),
                    Language.translate("This series of images is currently off-line on the server.")
                    + "\n"
                    + Language
                    .translate("Via this dialog box, you have the possibility to query the external DICOM archive in order to have them on-line again.")
                    + "\n"
                    + Language
                    .translate("Do you want to retrieve this series / this study or nothing ?"),
                    thisLorratecApplication.getReferenceFrame(), true);
            final Vector<String> buttons = new Vector<String>();
            buttons.addElement(Language.translate("Series"));
            buttons.addElement(Language.translate("Study"));
            buttons.addElement(Language.translate("Cancel"));
            dialog.setButtons(buttons);
            dialog.setIcon(LorratecDialog.ICON_QUESTION);
            dialog.setVisible(true);
            // The button indices here are 0 for Series, 1 for Study, 2 for Cancel. A closed
            // dialog, or any other value, falls to the default case and queues nothing.
            final int result = dialog.getResult();
            switch (result) {
            case 0: // ask for series's offline retrieval
                docmms.add(dmToRetrieve);
                offlineRetrieveOptimizer
                .addElementSeriesLevel(dmToRetrieve.getFirstElement());
                break;
            case 1: // ask for study's offline retrieval
                boolean done = false;

                // Study level collects sibling documents only when the reference frame is a
                // BorneGUI. Otherwise docmms stays empty and no command is sent, though the study
                // is still recorded in the optimizer.
                if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
                    docmms.addAll(((BorneGUI) thisLorratecApplication
                            .getReferenceFrame())
                            .getAllDocsFromSameStudyAs(dmToRetrieve));
                }
                offlineRetrieveOptimizer
                .addElementStudyLevel(dmToRetrieve.getFirstElement());
                break;
            case 2: // exit
                throw new InterruptedException();
            default:
                break;
            }
        } else {
            docmms.add(dmToRetrieve);
        }
        if (!docmms.isEmpty()) {
            final DMManager manager = DMManager.getBrowserDMManager();
            // With no browser DMManager, the request is dropped without any notice to the user.
            if (manager != null) {
                manager.setCommand(new AddAndRemoveLabelCommand(true, label, docmms), CommandPriority.PRIORITY_NORMAL);
                if (interactWithUser) {
                    LorratecDialog.infoDialog(thisLorratecApplication
                            .getReferenceFrame(),
                            Language.translate("Informations"),
                            Language.translate("The system is processing your request. Please, try again in a few minutes"));
                }
            }
        }
    }

    /*
     * Calls the server in order to start the retrieval of one element
     *
     * @param elId id of the element to be retrieved
     *
     * @throws RemoteException
     */
    private int retrieveDM_initiateRemoteElement(String elId, String server,
            IControlable control) throws RemoteException {

        Message answer = null;
        try {
            final RetrieveEmMessage msg = new RetrieveEmMessage(thisSession
                    .getSessionIdentifier(), elId, server);
            msg.setSecurityLevel(7);
            answer = mRmi.execute(msg);

        } catch (final RemoteException re) {
            LOGGER.error(re.getMessage(), re);
            throw new RemoteException(ManageRemoteError(re.getMessage(),
                    control));

        } catch (final Exception re) {
            LOGGER
            .error(
                    "There's been a network error. momoRMIImpl.retrieveEM : "
                    + re.toString(), re);
            return -1;
        }

        if (answer.first() instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            return -1;
        }

        return ((Integer) answer.first()).intValue();
    }

    /**
     * The disk-full dialog appears only when a reference browser exists, and a null frame falls
     * back to the application frame. The error is always logged.
     */
    private void outOfDiskSpace(Frame refFrame) {
        LOGGER.error("DISK FULL");
        if (ViewerManager.getReferenceBrowser() != null) {
            if (refFrame == null) {
                refFrame = thisLorratecApplication.getReferenceFrame();
            }
            LorratecDialog.diskFullDialog(refFrame);
        }
    }

}
