package lorratec.entity.tmr;

import com.lorratec.model.core.enums.IdType;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.ElUserAccess;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.util.Language;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

/** Browser object containing a patient list. The Browser hashtable data are Patient element and values are hashtables containing all elements attached to this
 * patient. */
public class BrowserPatientList extends BrowserTableCompoundObject<BrowserPatient, BrowserTableCompoundObject> implements IProperties {

    /**
     * This list is the root of the tree, so it has no key of its own.
     */
    @Override
    public String getKey() {
        return null;
    }

    /** Fill the patient list with the elements of the given documents. Only elements whose id is in the filter are kept. If the filter is missing (providing a
     * <code>null</code> value) every element is kept. @param docmms The documents holding the elements. @param filter The element ids to keep */
    public boolean fillFromDocMMs(List<DocMM> docmms, Map filter) {

        for (DocMM docmm : docmms) {
            Vector<basicElHeader> elements = docmm.getElementsVector();

            for (basicElHeader basicElementHeader : elements) {
                if (basicElementHeader instanceof ElMM) {
                    // A null filter keeps every element; otherwise the element id must be a key of
                    // the filter map.
                    if ((filter == null) || ((filter != null) && filter.containsKey(basicElementHeader.getId()))) {
                        Patient patient = basicElementHeader.getPatient();
                        // An element without a patient gets a placeholder patient, which is also
                        // stored on the element so later passes see the same patient.
                        if (patient == null) {
                            patient = new Patient(
                                    Language.translate("No name"),
                                    new PersonIdentifier(IdType.PRIMARY, Language.translate("No identification"), IssuerManager.getInstance().getLocal()),
                                    null);
                            ((ElMM) basicElementHeader).setPatient(patient);
                        }
                        BrowserPatient browserPatient = new BrowserPatient(patient);
                        // A patient already in the list is reused; a new one is added only when no
                        // existing entry matches it through its MPID.
                        if (containsKey(browserPatient.getKey()) == false) {
                            String key = null;
                            if (Patient.usedMPIDKey()) {
                                // When the key without the MPID matches an existing entry with
                                // matching identifiers, that entry's key is adopted and nothing
                                // new is put.
                                key = findCorrectKeyWithMPIDProperty(browserPatient);
                                if (key != null) {
                                    browserPatient.setKey(key);
                                }
                            }
                            if (key == null) {
                                put(browserPatient);
                            }
                        }
                        // The lookup always succeeds here, because the key either was already
                        // present, was just put, or was taken from an existing entry.
                        browserPatient = get(browserPatient.getKey());
                        BrowserExam exam = new BrowserExam(browserPatient.getPatient(), basicElementHeader);
                        String key = exam.getKey();
                        // Exams are deduplicated by key, so elements of the same exam end up under
                        // one exam object.
                        if (browserPatient.containsKey(key) == false) {
                            browserPatient.put(exam);
                        }
                        else {
                            exam = browserPatient.get(key);
                        }
                        BrowserElement element = new BrowserElement(docmm, basicElementHeader);
                        // The same element seen in another document is merged into the stored
                        // instance rather than added twice.
                        if (exam.containsKey(element.getKey())) {
                            BrowserElement oldEl = exam.get(element.getKey());
                            completeTheElementFromNewOne(oldEl, element);
                        }
                        else {
                            exam.put(element);

                            // The read state is computed only for newly inserted elements; a state
                            // of 0 means unread.
                            int thisElementReadState = basicElHeader.thisElementReadState(basicElementHeader);
                            element.setReadStatus(thisElementReadState == 0 ? false : true);
                        }
                    }
                }
            }
        }
        // Always returns true.
        return true;
    }
    /** Fill the patient list with the elements of the given documents, grouping exams by study instance uid. Only elements whose id is in the filter are kept.
     * If the filter is missing (providing a <code>null</code> value) every element is kept. @param docmms The documents holding the elements. @param filter
     * The element ids to keep */

    public boolean fillFromDocMMsBasedOnStudyiuid(List<DocMM> docmms, Map filter) {

        for (DocMM docmm : docmms) {
            Vector<basicElHeader> elements = docmm.getElementsVector();
            for (basicElHeader basicElementHeader : elements) {
                if (basicElementHeader instanceof ElMM) {
                    // This method has the same rules as fillFromDocMMs; only the exam grouping
                    // differs.
                    if ((filter == null) || ((filter != null) && filter.containsKey(basicElementHeader.getId()))) {
                        Patient patient = basicElementHeader.getPatient();
                        if (patient == null) {
                            patient = new Patient(
                                    Language.translate("No name"),
                                    new PersonIdentifier(IdType.PRIMARY, Language.translate("No identification"), IssuerManager.getInstance().getLocal()),
                                    null);
                            ((ElMM) basicElementHeader).setPatient(patient);
                        }
                        BrowserPatient browserPatient = new BrowserPatient(patient);
                        if (containsKey(browserPatient.getKey()) == false) {
                            String key = null;
                            if (Patient.usedMPIDKey()) {
                                key = findCorrectKeyWithMPIDProperty(browserPatient);
                                if (key != null) {
                                    browserPatient.setKey(key);
                                }
                            }
                            if (key == null) {
                                put(browserPatient);
                            }
                        }
                        browserPatient = get(browserPatient.getKey());
                        // Exams here are keyed by study instance uid, so elements of one study
                        // share an exam.
                        BrowserExam exam = new BrowserExamWithStudyiuid(browserPatient.getPatient(), basicElementHeader);
                        String keyBasedOnStudyiuid = exam.getKey();
                        if (browserPatient.containsKey(keyBasedOnStudyiuid) == false) {
                            browserPatient.put(exam);
                        }
                        else {
                            exam = browserPatient.get(keyBasedOnStudyiuid);
                        }
                        BrowserElement element = new BrowserElement(docmm, basicElementHeader);
                        if (exam.containsKey(element.getKey())) {
                            BrowserElement oldEl = exam.get(element.getKey());
                            completeTheElementFromNewOne(oldEl, element);
                        }
                        else {
                            exam.put(element);

                            int thisElementReadState = basicElHeader.thisElementReadState(basicElementHeader);
                            element.setReadStatus(thisElementReadState == 0 ? false : true);
                        }
                    }
                }
            }
        }
        // Always returns true.
        return true;
    }
    /** This members will complete the first element with data from the second element (read status, recipients and findings) @param el1 The element to
     * complete (already inserted in the table) @param el2 A new instance provided */
    private static void completeTheElementFromNewOne(BrowserElement el1, BrowserElement el2) {
        boolean firstElementHasNoRecipients = false;
        basicElHeader element1 = el1.getElement();
        basicElHeader element2 = el2.getElement();
        List<ElUserAccess> euas1 = element1.getRecipients();
        List<ElUserAccess> euas2 = element2.getRecipients();

        // A new instance without recipients brings no recipients to merge, but its findings are
        // still considered.
        if (euas2 == null) {
            euas2 = new Vector<ElUserAccess>();
        }

        boolean found = false;
        //update read status if necessary and check if we need to completed recipients
        if (euas1 != null) {
            // For each recipient address present in both lists, the first element keeps the
            // highest state, the latest access date and the largest access count.
            for (ElUserAccess eua1 : euas1) {
                for (ElUserAccess eua2 : euas2) {
                    if (eua2.getUserTmAddress().compareTo(eua1.getUserTmAddress()) == 0) {
                        if (eua2.getState() > eua1.getState()) {
                            eua1.setState(eua2.getState());
                        }
                        if (((eua1.getLastAccessDate() == null) && (eua2.getLastAccessDate() != null))
                            || (((eua1.getLastAccessDate() != null) && (eua2.getLastAccessDate() != null)) && eua1.getLastAccessDate().before(eua2
                                .getLastAccessDate()))) {
                            eua1.setLastAccessDate(eua2.getLastAccessDate());
                        }
                        if (eua1.getNbAccess() < eua2.getNbAccess()) {
                            eua1.setNbAccess(eua2.getNbAccess());
                        }
                    }
                }
            }
        }
        else {
            // A null list on the first element is replaced by a fresh one that is attached at the
            // end.
            firstElementHasNoRecipients = true;
            euas1 = new Vector<ElUserAccess>();
        }

        // Recipients known only to the second element are appended, matched by address.
        for (ElUserAccess eua2 : euas2) {
            found = false;
            for (ElUserAccess eua1 : euas1) {
                if (eua2.getUserTmAddress().compareTo(eua1.getUserTmAddress()) == 0) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                euas1.add(eua2);
            }
        }// finished: we check if we completed the list using the second object list

        if (firstElementHasNoRecipients && (element2.getRecipients() != null)) {
            element1.setRecipients(euas1);
        }
        // The stored el1, not the discarded el2, takes the current user's merged read state, as
        // when it was inserted.
        el1.setReadStatus(basicElHeader.thisElementReadState(element1) == 0 ? false : true);

        //now check for the findings
        if ((element1.getReportDate() == null)
            || ((element2.getReportDate() != null) && element2.getReportDate().after(element1.getReportDate()))) {
            element1.setReportComment(element2.getReportComment());
            element1.setReportDate(element2.getReportDate());
            element1.setReportDoctor(element2.getReportDoctor());
            element1.setReportStatus(element2.getReportStatus());
        }

    }

    @Override
    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        // This object exposes no properties, so any property lookup fails.
        throw new PropertiesException(this, propertyDescription, position);
    }

    @Override
    public String getCategory() {
        return "patientlist";
    }

    @Override
    public boolean getReadStatus() {
        return false;
    }

    @Override
    public boolean isGlobalDummy() {
        return false;
    }
}
