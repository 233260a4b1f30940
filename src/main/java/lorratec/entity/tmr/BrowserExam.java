/*
 * Represents one exam row of the browser table, grouping the BrowserElement rows of that exam and
 * answering column requests for the group. The row key comes from the element header's study
 * discriminator key and falls back to the patient key. getPropertyValue either computes an
 * aggregate over all children (most common value, sorted joined list, latest exam date, publishing
 * summary) or picks one child (by default the first, else the one with the latest note or the most
 * common report) and delegates to it. The exam listens to each child added through put and
 * re-fires a change event with itself as source, so the row refreshes when any child changes.
 */
package lorratec.entity.tmr;

import com.lorratec.core.collection.CollectionsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.ReportDoctor;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.util.Condition;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;
import lorratec.util.properties.CalendarPropertiesAdapter;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

/**
 * This class represents an object of the browser table (a line in the table) for an EXAM.
 */

public class BrowserExam extends BrowserTableCompoundObject<BrowserElement, BrowserPatient> implements IEventListener {

    private Patient myPatient;

    /**
     * Formatted once in the constructor and left null when no header was given.
     */
    private String myAcquisitionDate;

    /**
     * Cached discriminator key; it stays null while the header is not an ElMM or yields no key,
     * and then getKey recomputes on every call.
     */
    private String key;

    private basicElHeader basicElHeader;

    /**
     * When bel is not null it is cast to ElMM to read its acquisition date, so a non-null header
     * of another type makes the constructor throw ClassCastException.
     */
    public BrowserExam(Patient patient, basicElHeader bel) {
        myPatient = patient;
        this.basicElHeader = bel;

        if (bel != null) {
            String acqDate = util_2.getStringFromDateCalendar(((ElMM) bel).getAcquisitionDate(), 0);
            myAcquisitionDate = acqDate;
        }
    }

    /**
     * Gets the AcquisitionDate (ACQUISITION_DATE)
     *
     * @return String
     */
    public String getAcquisitionDate() {
        return myAcquisitionDate;
    }

    @Override
    public String getKey() {
        // The dummy "all" row answers with the shared all-string key before any header is
        // consulted.
        if (isGlobalDummy()) {
            return LorratecBrowserAbstractTableModel.allString;
        }
        if (key == null && basicElHeader != null && basicElHeader instanceof ElMM) {
            key = ((ElMM) basicElHeader).getStudyDiscriminatorKey();
        }
        // The patient-key fallback is returned but not cached, so a later call still tries the
        // header first.
        if (key == null && getPatient() != null) {
            return BrowserPatient.getKey(getPatient());
        }
        return key;
    }

    /**
     * Builds a throwaway exam only to run the key rules above, so the same header precondition as
     * the constructor applies.
     */
    public static String getKey(Patient patient, basicElHeader basicElementHeader) {
        return new BrowserExam(patient, basicElementHeader).getKey();
    }

    public Patient getPatient() {
        return myPatient;
    }

    public Vector<basicElHeader> getBasicElHeaders() {
        // The dummy row has no real elements and answers null rather than an empty vector.
        if (isGlobalDummy()) {
            return null;
        }

        Vector<basicElHeader> result = new Vector<basicElHeader>();
        Vector<BrowserElement> elements = getElements();
        for (int i = 0; i < elements.size(); i++) {
            BrowserElement el = elements.elementAt(i);
            basicElHeader bel = el.getElement();
            result.addElement(bel);
        }
        return result;
    }

    @Override
    public String toString() {
        return "#<BrowserExam " + getKey() + ">";
    }

    @Override
    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        Calendar lastNoteDate = null;

        if (!isEmpty()) {
            // Default child for delegation; the note and report cases may replace it before the
            // final delegation.
            IProperties element = getData().get(0);
            if (propertyDescription[position] == 1) {
                // Code 1 is a pass-through level: it is skipped by resolving the next position of
                // the same path.
                return getPropertyValue(propertyDescription, position + 1);
            }
            else if (position < propertyDescription.length) {
                switch (propertyDescription[position]) {
                    // exam date columns
                    case 105:
                    case 119:
                        // Both exam-date codes answer with the latest exam date over all children,
                        // wrapped for the requested column.
                        return getCalendarPropertiesAdapter(propertyDescription, position, getLastExamDate());
                    // notes and messages columns: use the element with the latest note
                    case 183:
                    case 184:
                    case 185:
                    case 186:
                    case 187:
                    case 188:
                    case 189:
                    case 190:
                        // Every child's code 185 value is read as a calendar and the child with
                        // the latest one is kept; a strict after() comparison means that, of two
                        // equal dates, the earlier child stays chosen. If no child has such a
                        // date, the first child answers.
                        for (BrowserElement obj : getData()) {
                            try {
                                Object date = obj.getPropertyValue(new int[] { 185 }, 0);
                                if (date != null && date instanceof CalendarPropertiesAdapter) {
                                    Calendar calendar = ((CalendarPropertiesAdapter) date).getCalendar();
                                    if (lastNoteDate == null || calendar.after(lastNoteDate)) {
                                        lastNoteDate = calendar;
                                        element = obj;
                                    }
                                }
                            }
                            catch (Exception e) {
                                // Fail silently
                            }
                        }
                        break;
                    case 107:
                        Object mostCommonExamIndex = computeAndReturnMostCommonExamIndex();
                        if (mostCommonExamIndex != null) {
                            return mostCommonExamIndex;
                        }
                        break;
                    case 111:
                        return joinModalities();

                    case 108:
                        Object mostCommonOrderingPhysician = computeAndReturnMostCommonOrderingPhysician();
                        if (mostCommonOrderingPhysician != null) {
                            return mostCommonOrderingPhysician;
                        }
                        break;
                    case 109:
                        Object mostCommonPerformingPhysician = computeAndReturnMostCommonPerformingPhysician();
                        if (mostCommonPerformingPhysician != null) {
                            return mostCommonPerformingPhysician;
                        }
                        break;
                    // report columns
                    case 147:
                    case 148:
                    case 149:
                    case 150:
                    case 151:
                        // All five report codes are answered by the single child whose report
                        // fields are most common among the exam's documents.
                        element = getElementCorrespondingToBestReport(this);
                        break;

                    // room columns
                    case 112:
                    case 113:
                    case 175:
                        // The requested code is passed on, so the three room columns share one
                        // routine.
                        Object mostCommonRoom = computeAndReturnMostCommonRoom(propertyDescription[position]);
                        if (mostCommonRoom != null) {
                            return mostCommonRoom;
                        }
                        break;
                    case 167:
                        return joinIndexName();
                    // Index name (167) and study IUID (142) each read their own code and give a
                    // joined list.
                    case 142:
                        return joinStudyIUID();
                    case 143:
                        Object mostCommonStudyDescription = computeAndReturnMostCommonStudyDescription();
                        if (mostCommonStudyDescription != null) {
                            return mostCommonStudyDescription;
                        }
                        break;
                    case 177:
                        Object mostCommonSite = computeAndReturnMostCommonSite();
                        if (mostCommonSite != null) {
                            return mostCommonSite;
                        }
                        break;
                    case 176:
                        Object mostCommonRequestNumber = computeAndReturnMostCommonRequestNumber();
                        if (mostCommonRequestNumber != null) {
                            return mostCommonRequestNumber;
                        }
                        break;
                    case 159:
                        Object publishingStatus = computeAndReturnPublishingStatus();
                        if (publishingStatus != null) {
                            return publishingStatus;
                        }
                        break;

                    case 999:
                        // Code 999 bypasses the children and returns the regrouped column value.
                        return getRegroupedColumn();
                }
            }
            // Reached by every case that breaks and by codes not listed; the chosen child resolves
            // the same path from the same position.
            return element.getPropertyValue(propertyDescription, position);
        }
        else {
            throw new PropertiesException(this, propertyDescription, position);
        }
    }

    /**
     * Takes the entry at size / 2 of the sorted distinct creation dates, for example index 2 of
     * four dates; an empty list makes get throw IndexOutOfBoundsException.
     */
    private Object computeAndReturnMedianCreationDate() {
        List dates = getListOfCreationDate(this);
        return dates.get(dates.size() / 2);
    }

    private Object joinStudyIUID() {
        // Values keep their duplicates and come back sorted, so children holding "b", "a", "a"
        // give "a,a,b".
        List<String> studyIUID = getListOfRequiredValues(this, 142);
        return String.join(",", studyIUID);
    }

    /**
     * Every most-common helper below counts only non-blank string values for its code and returns
     * null when no child has one, which sends the caller back to the first child.
     */
    private Object computeAndReturnMostCommonStudyDescription() {
        return findMostCommonValue(getListOfRequiredValues(this, 143));
    }

    private Object computeAndReturnMostCommonSite() {
        return findMostCommonValue(getListOfRequiredValues(this, 177));
    }

    private Object computeAndReturnMostCommonRequestNumber() {
        return findMostCommonValue(getListOfRequiredValues(this, 176));
    }

    private Object computeAndReturnMostCommonPerformingPhysician() {
        return findMostCommonValue(getListOfRequiredValues(this, 109));
    }

    private Object computeAndReturnMostCommonOrderingPhysician() {
        return findMostCommonValue(getListOfRequiredValues(this, 108));
    }

    private Object computeAndReturnMostCommonExamIndex() {
        return findMostCommonValue(getListOfRequiredValues(this, 107));
    }

    /**
     * Any child in state "[TMPER]" decides the result at once. Otherwise a mix of "[TMPPT]" and
     * other states gives "PartlyPrinted", and only "[TMPPT]" states give "[TMPPT]". With no
     * "[TMPPT]" state the result is null and the first child's own value is shown. Null states,
     * and children whose value cannot be read or cast, are skipped.
     */
    private Object computeAndReturnPublishingStatus() {
        boolean atLeastOnePublished = false;
        boolean atLeastOneNotPublished = false;
        for (BrowserElement obj : getData()) {
            try {
                Object statusObject = obj.getPropertyValue(new int[] { 159 }, 0);
                String status = ((basicElHeader.PublishingStatusCellInfo) statusObject).getState();
                if (status == null) {
                    continue;
                }
                if ("[TMPER]".equals(status)) {
                    return new basicElHeader.PublishingStatusCellInfo("[TMPER]");
                }
                else if ("[TMPPT]".equals(status)) {
                    atLeastOnePublished = true;
                }
                else {
                    atLeastOneNotPublished = true;
                }
            }
            catch (Exception e) {
                // Fail silently
            }
        }
        if (atLeastOnePublished && atLeastOneNotPublished) {
            return new basicElHeader.PublishingStatusCellInfo("PartlyPrinted");
        }
        else if (atLeastOnePublished && !atLeastOneNotPublished) {
            return new basicElHeader.PublishingStatusCellInfo("[TMPPT]");
        }
        else {
            return null;
        }
    }

    /**
     * Rooms of children whose modality (code 111) is "SR" are kept apart and used only when no
     * other child has a room. For example, rooms A on a CT child and B on two SR children give A.
     * Blank values are ignored, and a modality that cannot be read counts as non-SR.
     */
    private Object computeAndReturnMostCommonRoom(int propertieDescription) {
        List<Object> srValues = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (BrowserElement obj : getData()) {
            try {
                Object prop = obj.getPropertyValue(new int[] { propertieDescription }, 0);
                Object modality = null;
                try {
                    modality = obj.getPropertyValue(new int[] { 111 }, 0);
                }
                catch (Exception e) {
                    //fail in case of modality not present
                }
                if (prop != null && prop.toString() != null && !prop.toString().trim().isEmpty()) {
                    if (modality != null && "SR".equalsIgnoreCase(modality.toString())) {
                        srValues.add(prop);
                    }
                    else {
                        values.add(prop);
                    }
                }
            }
            catch (Exception e) {
                //fail silently
            }
        }
        Object mostCommonRoom = findMostCommonValue(values);

        if (mostCommonRoom != null) {
            return mostCommonRoom;
        }
        else {
            Object mostCommonRoomForSR = findMostCommonValue(srValues);
            if (mostCommonRoomForSR != null) {
                return mostCommonRoomForSR;
            }
        }
        return null;
    }

    /**
     * Reads code 167, the index name.
     */
    private Object joinIndexName() {
        List<String> indexnames = getListOfRequiredValues(this, 167);
        return String.join(",", indexnames);
    }

    private Object joinModalities() {
        // A TreeSet drops repeats and sorts, so children "MR", "CT", "MR" give "CT,MR".
        Set<String> listOfModalities = getSetOfRequiredValues(this, 111);
        return String.join(",", listOfModalities);
    }

    /**
     * Each child's document is mapped through DocMMHelper.listNonParticularDocMMsOrAll, and a
     * Report is built from each remaining document's first element. The most common Report is
     * picked by Report equality, which ignores the element, and the element carried by the winning
     * Report is returned.
     */
    static IProperties getElementCorrespondingToBestReport(BrowserExam browserExam) {
        List<DocMM> docs = browserExam.getData().stream().map(browserElement -> (browserElement).getDoc()).collect(Collectors.toList());
        List<DocMM> docsToCheck = DocMMHelper.listNonParticularDocMMsOrAll(docs);
        List<Report> reports = docsToCheck.stream().map(doc -> new Report(doc.getFirstElement().getReportStatus(),
                                                                          doc.getFirstElement().getReportDoctor(), doc.getFirstElement().getReportDate(),
                                                                          doc.getFirstElement().getReportComment(), doc.getFirstElement())).collect(Collectors.toList());
        Report mostCommonValue = CollectionsUtils.getMostCommonValue(reports, new CollectionsUtils.KeyExtractor<Report, Report>() {
            @Override
            public Report getKey(Report report) {
                return report;
            }
        });
        return mostCommonValue.element;
    }

    /**
     * A value object over report status, doctor, date and comment; element rides along only so the
     * winner can be traced back to a header.
     */
    protected static class Report {
        private int status;

        private ReportDoctor doctor;

        private Calendar date;

        private String comment;

        private lorratec.db.basicElHeader element;

        public Report(int reportStatus, ReportDoctor reportDoctor, Calendar reportDate, String reportComment,
                lorratec.db.basicElHeader element) {
            status = reportStatus;
            doctor = reportDoctor;
            date = reportDate;
            comment = reportComment;
            this.element = element;
        }

        /**
         * Leaves element out, so headers whose report fields match count as the same report.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Report)) {
                return false;
            }

            Report report = (Report) o;

            if (status != report.status) {
                return false;
            }
            if (doctor != null ? !doctor.equals(report.doctor) : report.doctor != null) {
                return false;
            }
            if (date != null ? !date.equals(report.date) : report.date != null) {
                return false;
            }
            return comment != null ? comment.equals(report.comment) : report.comment == null;

        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals, keeping equal reports in the same hash bucket.
            int result = status;
            result = 31 * result + (doctor != null ? doctor.hashCode() : 0);
            result = 31 * result + (date != null ? date.hashCode() : 0);
            result = 31 * result + (comment != null ? comment.hashCode() : 0);
            return result;
        }
    }

    public static Set<String> getSetOfRequiredValues(BrowserExam exam, int valueToRetrive) {
        // A TreeSet removes duplicates and keeps the values sorted.
        Set<String> results = new TreeSet<String>();
        results.addAll(getListOfRequiredValues(exam, valueToRetrive));
        return results;
    }

    public static List<String> getListOfRequiredValues(BrowserExam exam, int valueToRetrive) {
        // Reads one code from each child and keeps the non-blank values; a null value is skipped
        // because isNotBlank rejects it. Only PropertiesException is ignored, so a non-string
        // value fails the cast. Duplicates are kept so that frequency counts stay correct, and a
        // null exam gives an empty list.
        ArrayList<String> listOfStringValue = new ArrayList<>();
        if (exam != null) {
            for (BrowserElement obj : exam.getData()) {
                try {
                    Object value = obj.getPropertyValue(new int[] { valueToRetrive }, 0);
                    if (StringUtils.isNotBlank((CharSequence) value)) {
                        listOfStringValue.add((String) value);
                    }
                }
                catch (PropertiesException e) {
                    // Fail silently
                }
            }
        }
        List<String> results = new ArrayList<String>(listOfStringValue);
        Collections.sort(results);
        return results;
    }

    @SuppressWarnings("unchecked") private List getListOfCreationDate(BrowserExam exam) {
        // A HashSet keeps each creation date (code 102) once before sorting, so this relies on
        // CalendarPropertiesAdapter equality and ordering.
        Set<CalendarPropertiesAdapter> creationDates = new HashSet<CalendarPropertiesAdapter>();
        if (exam != null) {
            for (BrowserElement obj : exam.getData()) {
                try {
                    CalendarPropertiesAdapter creationDate = (CalendarPropertiesAdapter) obj.getPropertyValue(new int[] { 102 }, 0);
                    if (creationDate != null) {
                        creationDates.add(creationDate);
                    }
                }
                catch (PropertiesException e) {
                    // Fail silently
                }
            }
        }
        List<CalendarPropertiesAdapter> results = new ArrayList<CalendarPropertiesAdapter>(creationDates);
        Collections.sort(results);
        return results;
    }

    /**
     * Counts each distinct value in the original list and keeps the first one with the highest
     * count. ["A", "B", "B"] gives "B" with count 2, and an empty list gives null. The count uses
     * a strict greater-than, so a tie keeps the value met first in the deduplicated list.
     */
    @SuppressWarnings("unchecked") static Object findMostCommonValue(List values) {
        List uniq = new ArrayList<Object>(values);
        VectorUtilities.removeDoubleEntries(uniq);
        int maxCount = -1;
        Object maxValue = null;

        Iterator it = uniq.iterator();
        while (it.hasNext()) {
            Object value = it.next();
            int count = VectorUtilities.count(values, value);
            if (count > maxCount) {
                maxCount = count;
                maxValue = value;
            }
        }
        return maxValue;
    }

    public Calendar getLastExamDate() throws PropertiesException {
        // The latest date is computed by BrowserPatient over this exam's children.
        return BrowserPatient.retrieveLastExamDate(getData());
    }

    @Override
    public String getCategory() {
        // An exam takes its category from its first child and uses "Exam" only when it has no
        // children.
        if (!isEmpty()) {
            return (getData().get(0)).getCategory();
        }
        else {
            return "Exam";
        }
    }

    public basicElHeader getBasicElHeader() {
        return basicElHeader;
    }

    @Override public boolean getReadStatus() {
        // The exam counts as read as soon as any one child is read.
        return VectorUtilities.atLeastOne(getData(), new Condition<BrowserElement>() {
            @Override public boolean test(BrowserElement object) {
                return object.getReadStatus();
            }
        });
    }

    @Override protected void put(BrowserElement object) {
        super.put(object);
        // The exam is registered, through a WeakEventListener wrapper, on each added child so that
        // child changes reach eventReceived.
        object.getEventProducer().addEventListener(new WeakEventListener(this));
    }

    @Override public void eventReceived(Event event) {
        // Only change events are re-fired, with the exam as source so listeners of the exam row
        // update; all other events are ignored.
        if (event instanceof BrowserTableObject.BrowserTableObjectChangedEvent) {
            getEventProducer().fireEvent(new BrowserTableObject.BrowserTableObjectChangedEvent(this));
        }
    }

    @Override public boolean isGlobalDummy() {
        // getKey and getBasicElHeaders branch on this flag, and only the dummy subclass returns
        // true.
        return false;
    }
}
