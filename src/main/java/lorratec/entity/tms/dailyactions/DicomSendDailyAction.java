/*
 * Sends each selected document to every configured DICOM destination preset and records the
 * outcome in the status of the document's elements. The constructor reads one destination per
 * "dicom_send_destination_preset" tag, resolving each preset by name, and fills in the user
 * identification when it is still unset. perform collects document ids, loads their headers in
 * batches of up to 1000, and for each document runs one DicomStore per destination, waiting for
 * each to finish before starting the next. perform has a single return, which gives true, so a
 * failed store shows only in element statuses and logs.
 */
package lorratec.entity.tms.dailyactions;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.DBmaintenance;
import lorratec.db.DocMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.DicomStore;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

public class DicomSendDailyAction extends DailyActionOnDocument {

    /**
     * One destination: the preset used to send and the status flags to write, which default to
     * DCMST and NODCM when the configuration gives none.
     */
    private static class DicomSendDAInfo {
        String successFlag = "DCMST";
        String errorFlag = "NODCM";
        DicomSendInfo ci = null;
    }

    Vector<DicomSendDAInfo> dicomSendDefs = new Vector<DicomSendDAInfo>();
    /**
     * Counts store attempts on this instance and is never reset, so the number keeps growing
     * across perform calls; it appears only in log messages.
     */
    private int nombreSend = 0;

    public DicomSendDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException {
        super(xml);
        Element actionNode = (Element) findActionNode(xml);
        // Try to grab the actions definitions
        Vector<Node> dicomSendXMLDefs = xml.GetChildNodesByTagName(actionNode, "dicom_send_destination_preset");

        // extract the DicomSendDADefs
        for (int i = 0; i < dicomSendXMLDefs.size(); i++) {
            DicomSendDAInfo info = new DicomSendDAInfo();
            Element dicomSendXMLDef = (Element) dicomSendXMLDefs.elementAt(i);
            String successFlag = dicomSendXMLDef.getAttribute("success_flag");
            // Strips one leading "[" and one trailing "]", so "[SENT]" and "SENT" both give SENT;
            // the brackets are added back when the flag is written into a status, and an empty
            // attribute keeps the default.
            if (successFlag != null && !successFlag.isEmpty()) {
                if (successFlag.startsWith("[")) {
                    successFlag = successFlag.substring(1);
                }
                if (successFlag.endsWith("]")) {
                    successFlag = successFlag.substring(0, successFlag.length() - 1);
                }
                info.successFlag = successFlag;
            }
            String errorFlag = dicomSendXMLDef.getAttribute("error_flag");
            if (errorFlag != null && !errorFlag.isEmpty()) {
                if (errorFlag.startsWith("[")) {
                    errorFlag = errorFlag.substring(1);
                }
                if (errorFlag.endsWith("]")) {
                    errorFlag = errorFlag.substring(0, errorFlag.length() - 1);
                }
                info.errorFlag = errorFlag;
            }
            // The preset name is the trimmed text of the tag's first child node; an unknown name
            // aborts construction with a parsing exception.
            String dicomSendPresetName = dicomSendXMLDef.getChildNodes().item(0).getNodeValue().trim();
            DicomSendPresetManager cipm = DicomSendPresetManager.getPresetManager();
            DicomSendInfo ci = (DicomSendInfo) cipm.getPreset(dicomSendPresetName);
            if (ci == null) {
                throw new XmlUtilities.XMLParsingException(
                        "DicomSendDailyAction: impossible to find the dicomSend preset [" + dicomSendPresetName + "]");
            }
            info.ci = ci;
            dicomSendDefs.addElement(info);
        }

        // try to find tmAddress
        if (userIdentification == null) {
            String tmAddress = null;
            // With the optional flag set, an absent tmAddress gives null, while an empty one
            // throws; that exception is logged and the admin identification is then used, just as
            // for an absent field.
            try {
                tmAddress = xml.getElementCData(actionNode, "tmAddress", true);
            } catch (XmlUtilities.XMLParsingException xpe) {
                // Empty tmAddress field, the admin user identification is used
                System_Out_Display.addSaveMsg("Action(" + getName()
                        + "): [tmAddress] field should be either filled or absent but not empty."
                );
            }
            if (tmAddress == null || tmAddress.isEmpty()) {
                userIdentification = UserIdentification.getAdminUserIdentification();
            } else {
                userIdentification = new UserIdentification(tmAddress);
            }
        }
    }

    @Override
    protected boolean perform() throws Exception {
        Vector docIds = retrieveDocumentIds();      // compute the list of Ids that should receive the Action
        System_Out_Display.addSaveMsg("Number of documents selected: " + (docIds != null ? docIds.size() : 0));
        // foreach, send to every destination
        if (docIds != null && !docIds.isEmpty()) {
            // Fails before any document is touched when no database connection is available.
            if (DBmaintenance.getInstance() == null || DBmaintenance.getInstance().getLorratecSQL() == null) {
                throw new NoDBconnectionException();
            }
            LorratecSQL mLorratecSQL = DailyActionManager.getLorratecSQL();
            int positionInDocIDList = 0;
            // documents are processed in batches
            final int MAX_NB_HEADERS_IN_A_TIME = 1000;
            // Walks the ids in slices of 1000: with 2500 ids the slices are 0–999, 1000–1999 and
            // 2000–2499, and the logged upper bound is exclusive.
            while (positionInDocIDList < docIds.size()) {
                Vector partialDocIdList = new Vector();
                for (int split = positionInDocIDList; split < Math.min(docIds.size(), positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME); split++) {
                    partialDocIdList.addElement(docIds.elementAt(split));
                }

                System_Out_Display.addSaveMsg("DicomSendDailyAction: SQL DOC (" + positionInDocIDList + " to " + Math.min(docIds.size(), positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME) + ")");
                // The position moves forward before the headers are fetched, so the loop condition
                // is already set for the next slice.
                positionInDocIDList += MAX_NB_HEADERS_IN_A_TIME;

                Vector documents = retrieveDocumentHeaders(partialDocIdList);// compute the list of headers that should be checked
                for (int i = 0; documents != null && i < documents.size(); i++) {
                    DocMM doc = (DocMM) documents.elementAt(i);
                    System_Out_Display.addSaveMsg("DicomSendDailyAction: DocMM(" + i + "): id = [" + doc.getId() + "], name = [" + doc.getName() + "]");
                    // DicomStore takes a vector of documents; wrapping a single one makes each
                    // store and its outcome concern exactly one document.
                    Vector<DocMM> header = new Vector<DocMM>();
                    header.addElement(doc);
                    for (DicomSendDAInfo dicomDest : dicomSendDefs) {
                        DicomStore dstore = new DicomStore(dicomDest.ci, header, false);
                        // Starting and then joining the thread makes the send synchronous, so
                        // isCorrect is read only once the store has ended.
                        dstore.start();
                        dstore.join();
                        nombreSend++;
                        // TODO : find a way to return false if the dicom store has failed !!!
                        if (dstore.isCorrect()) { // add the success flag to the status
                            System_Out_Display.addSaveMsg("DicomSendDailyAction (" + nombreSend + ": OK ==> status += [" + dicomDest.successFlag + "]");
                            Vector<basicElHeader> elements = doc.getElementsVector();
                            for (basicElHeader bel : elements) {
                                // The success flag is added only to elements that have a status
                                // and do not already hold it, so rerunning on the same document
                                // does not repeat it; each element is updated in the database by
                                // its own identifier.
                                if (bel.getStatus() != null && bel.getStatus().contains("[" + dicomDest.successFlag + "]") == false) {
                                    Vector el = new Vector();
                                    el.addElement(bel.getI());
                                    bel.addStatus("[" + dicomDest.successFlag + "]");
                                    mLorratecSQL.updateMMelStatus(el, bel.getStatus());
                                }
                            }
                            // label process
                            this.processLabelManagementOnDocument(doc.getId());
                        } else {
                            System_Out_Display.addSaveError("DicomSendDailyAction (" + nombreSend + ". KO for document [" + doc.getId() + "] [" + doc.getName() + "]");
                            Vector<basicElHeader> elements = doc.getElementsVector();
                            // On failure the error flag is added to every element with no
                            // duplicate check, so each failed run appends it again.
                            for (basicElHeader bel : elements) {
                                Vector el = new Vector();
                                el.addElement(bel.getI());
                                bel.addStatus("[" + dicomDest.errorFlag + "]");
                                mLorratecSQL.updateMMelStatus(el, bel.getStatus());
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
}
