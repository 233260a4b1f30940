/*
 * Presents one patient row of the browser table as a compound of BrowserExam children and resolves
 * its cell values from an int-array property path. getPropertyValue walks the path from a position
 * and skips prefix codes. For names, identifiers and birthdates it scans every child element, so
 * values that disagree produce warning cells instead of a single string. Exam dates come from
 * getStudyDatePerStudy, which picks one date per study, and retrieveLastExamDate, which takes the
 * latest of those; the patient attached to that date is preferred for display. Exams added through
 * put are listened to, and their change events are fired again with this patient as source.
 */
package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingConstants;

import org.slf4j.Logger;

import lorratec.db.DocMMHelper;
import lorratec.db.ElMM;
import lorratec.db.IModality;
import lorratec.db.Patient;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;
import lorratec.util.properties.CalendarPropertiesAdapter;
import lorratec.util.properties.PropertiesException;

public class BrowserPatient extends BrowserTableCompoundObject<BrowserExam, BrowserPatientList> implements IEventListener {

    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Patient record backing this row; key accessors and fallback values read it.
     */
    private Patient myPatient;

    /**
     * Constructor for BrowserPatient
     * @param thePatient
     */
    public BrowserPatient(Patient thePatient) {
        myPatient = thePatient;
    }

    public String getKeyWithoutMPID() {
        return getKeyWithoutMPID(myPatient);
    }

    @Override
    public String getKey() {
        return getKey(myPatient);
    }

    public void setKey(String key) {
        setKey(myPatient, key);
    }

    /**
     * @param myPatient
     * @return the key of the patient without the MPID
     */
    public static String getKeyWithoutMPID(Patient myPatient) {
        // Null patient gives null; the same holds for getKey below.
        return (myPatient != null) ? myPatient.getKeyWithoutMPID() : null;
    }

    /**
     * @param myPatient
     * @return the MPID of the patient
     */
    public static String getKey(Patient myPatient) {
        return (myPatient != null) ? myPatient.getKey() : null;
    }

    /**
     * @param myPatient
     * @param key
     *            the key to set on the patient
     */
    public static void setKey(Patient myPatient, String key) {
        // A null patient makes this a no-op.
        if (myPatient != null) {
            myPatient.setKey(key);
        }
    }

    public Patient getPatient() {
        return myPatient;
    }

    /**
     * Returns the value of the property described from the given position.
     */
    @Override
    public Object getPropertyValue(int[] propertyDescription, int position)
            throws PropertiesException {
        // Walks propertyDescription from position: prefix codes move the cursor forward by
        // recursion, and a terminal code picks the value; for example {1, 106, 200} at position 0
        // jumps straight to 200 and returns the birthdate cell.
        Object lObjectToReturn = null;
        // A position past the end is invalid; a position equal to the length means the path is
        // used up, and the patient name is returned.
        if (position > propertyDescription.length) {
            throw new PropertiesException(this, propertyDescription);
        }
        if (position == propertyDescription.length) {
            lObjectToReturn = this.getPatient().getName();
        } else {
            // 1 directly followed by 119 drops only the 1, so the 119 branch below answers.
            if (propertyDescription[position] == 1 &&
                    position + 1 < propertyDescription.length &&
                    propertyDescription[position + 1] == 119) {
                return getPropertyValue(propertyDescription, position + 1);
            } else if (propertyDescription[position] == 1 &&
                    position + 2 < propertyDescription.length &&
                    propertyDescription[position + 1] == 106 &&
                    propertyDescription[position + 2] == 200) {
                // This three-code test must come before the shorter 1,106 test: going through 106
                // would match none of the 106 checks for 200 and would fall to the patient's own
                // lookup instead of the multi-birthdate logic.
                return getPropertyValue(propertyDescription, position + 2);
            } else if (propertyDescription[position] == 119) {
                // Answered from the latest exam date of all child elements; this is null when no
                // element has an acquisition date.
                return getCalendarPropertiesAdapter(propertyDescription, position, getLastExamDate());
            } else if (propertyDescription[position] == 1 &&
                    position + 1 < propertyDescription.length &&
                    propertyDescription[position + 1] == 106) {
                // Drops the 1 so that the 106 selects a branch; for example {1, 106, 181} lands in
                // the 106/181 branch.
                return getPropertyValue(propertyDescription, position + 1);
            } else if (propertyDescription[position] == 106 &&
                    position + 1 < propertyDescription.length &&
                    (propertyDescription[position + 1] == 202 ||
                            propertyDescription[position + 1] == 101)) {
                // 106 before 202 or 101 moves on to the name branch.
                return getPropertyValue(propertyDescription, position + 1);
            } else if (propertyDescription[position] == 106 && position + 1 < propertyDescription.length &&
                    propertyDescription[position + 1] == 100 && propertyDescription[position + 1] == 100) {
                // The number of distinct primary identifiers over all elements decides the cell.
                // With exactly one, the identifiers of the patient at the latest exam date are
                // shown, or this row's patient's when no element matches that date. Otherwise a
                // warning cell lists them all.
                Map<String, PersonIdentifiers> patientIds = this.getMultiplePersonIdentifiers();
                Patient theLatestPatient = this.getPatientWithLastExamDate();
                PersonIdentifiers personIdentifiers;
                if (theLatestPatient == null) {
                    personIdentifiers = this.getPatient().getPersonIdentifiers();
                } else {
                    personIdentifiers = theLatestPatient.getPersonIdentifiers();
                }
                if (patientIds.size() == 1) {
                    return new MultiplePatientIdsCell(personIdentifiers);
                } else {
                    return new MultiplePatientIdCellInfo(patientIds, this.getPatient().getPersonIdentifiers());
                }
            } else if (propertyDescription[position] == 202 || propertyDescription[position] == 101) {
                // Names are compared as formatted strings over all elements. One distinct name
                // returns a plain string. Two spellings A and B return a warning cell showing the
                // name at the latest exam date, with both A and B in the tooltip.
                Set<String> patientNames = this.getPatientsName();
                Patient theLatestPatient = this.getPatientWithLastExamDate();
                String patientName;
                if (theLatestPatient == null) {
                    patientName = this.getPatient().getFormattedName();
                } else {
                    patientName = theLatestPatient.getFormattedName();
                }
                if (patientNames.size() == 1) {
                    return patientName;
                } else {
                    return new MultiplePatientNameCellInfo(patientNames, patientName);
                }
            } else if (propertyDescription[position] == 200) {
                // One distinct birthdate is formatted through a CalendarPropertiesAdapter with the
                // local date format; none gives an empty string, and several give the
                // question-mark cell.
                Set<Calendar> birthdates = getBirthDate();
                if (birthdates.size() == 1) {
                    return new CalendarPropertiesAdapter(birthdates.iterator().next(), Language.getLocalDateFormat())
                            .getPropertyValue(new int[] { 318 }, 0);
                } else {
                    return birthdates.isEmpty() ? "" : new UnknowBirthDateCellInfo(birthdates);
                }
            } else if (propertyDescription[position] == 1 && !getElements().isEmpty()) {
                return getLastExam().getPropertyValue(propertyDescription, position + 1);
            } else if (propertyDescription[position] == 106 && position + 1 < propertyDescription.length &&
                    propertyDescription[position + 1] == 181) {
                // Unlike the 100 branch, both cells here are built from this row's patient
                // identifiers; with several distinct primary ids the tooltip is replaced by a
                // listing of all of them.
                Map<String, PersonIdentifiers> patientIds = this.getMultiplePersonIdentifiers();
                Patient theLatestPatient = this.getPatientWithLastExamDate();
                PersonIdentifiers personIdentifiers;
                if (theLatestPatient == null) {
                    personIdentifiers = this.getPatient().getPersonIdentifiers();
                } else {
                    personIdentifiers = theLatestPatient.getPersonIdentifiers();
                }
                if (patientIds.size() == 1) {
                    return new MultiplePatientIdsCell(this.getPatient().getPersonIdentifiers(), true, true);
                } else {
                    MultiplePatientIdsCell multiplePatientIdsCell = new MultiplePatientIdsCell(this.getPatient().getPersonIdentifiers(), true,
                            false);
                    StringBuilder idsText = new StringBuilder();
                    List<PersonIdentifiers> personIdentifiersList = new ArrayList<PersonIdentifiers>(patientIds.values());
                    MultiplePatientIdsCell.identifiersTooltips(idsText, personIdentifiersList);
                    multiplePatientIdsCell.setTooltip(MultiplePatientValuesCellInfo.generateMPIDTooltip(new ArrayList<PersonIdentifiers>(patientIds.values()),
                            idsText, null, false));
                    return multiplePatientIdsCell;
                }
            } else {
                // Every remaining code is resolved by the Patient itself at the same position.
                return getPatient().getPropertyValue(propertyDescription, position);
            }
        }
        return lObjectToReturn;
    }

    /**
     * @param theElements
     * @return the last exam date among the given list
     * @throws PropertiesException
     */
    public static Calendar retrieveLastExamDate(List<BrowserElement> theElements) throws PropertiesException {
        // Takes the latest of the per-study dates; for example studies at 09:15 and 14:20 on one
        // day give 14:20. If no element has a date, the result is null.
        LocalDateTime lastDate = null;
        Map<String, LocalDateTime> studyDatePerStudy = getStudyDatePerStudy(theElements, false);
        for (LocalDateTime studyDate : studyDatePerStudy.values()) {
            if (lastDate == null || studyDate.isAfter(lastDate)) {
                lastDate = studyDate;
            }
        }
        return localDateTimeToCalendar(lastDate);
    }

    /**
     *
     * @param theElements
     * @param onlyStudyiuid
     *            if true, we only need the studyiuid to compare two {@link ElMM}
     * @return A Map that contains study keys and the first series acquisition date not at 00:00:00, otherwise the
     *         last acquisition date of a particular modality, otherwise the first series acquisition date
     */
    public static Map<String, LocalDateTime> getStudyDatePerStudy(List<BrowserElement> theElements, boolean onlyStudyiuid) {
        // Three per-study maps are filled in one pass and merged afterwards, so the result holds
        // one entry for each study key that had a dated element.
        Map<String, LocalDateTime> result = new HashMap<>();
        // Latest acquisition per study among PARTICULAR_MODALITIES elements.
        Map<String, Calendar> particularModalityLastDate = new HashMap<>();
        // Earliest acquisition per study with a non-midnight time, for other modalities.
        Map<String, Calendar> classicalSeriesLastDate = new HashMap<>();
        // Earliest acquisition per study at exactly 00:00:00, for other modalities.
        Map<String, Calendar> zeroTimeLastDate = new HashMap<>();
        Set<String> studyKeys = new HashSet<>();
        // Points at whichever of the two earliest-date maps the current element feeds.
        Map<String, Calendar> consideredStudyDates = null;
        for (BrowserElement elt : theElements) {
            ElMM elmm = (ElMM) elt.getElement();
            // Elements without an ElMM, or without an acquisition date below, are skipped and add
            // no study key.
            if (elmm == null) {
                continue;
            }
            String modality = null;
            try {
                // Read through IModality when available, otherwise through the property lookup; a
                // failed lookup is logged and leaves modality null.
                modality = (elmm instanceof IModality) ? ((IModality) elmm).getModality()
                        : (String) elmm.getPropertyValue(new int[] { 111 }, 0);
            } catch (PropertiesException e) {
                LOGGER.info("Impossible to extract the modality from element " + elmm);
            }
            Calendar acqDate = elmm.getAcquisitionDate();
            if (acqDate == null) {
                continue;
            }
            // onlyStudyiuid selects the study-UID-based discriminator key instead of the full one,
            // which changes how elements group into studies.
            String studyId = (onlyStudyiuid) ? elmm.getStudyDiscriminatorKeyBasedOnStudyiuid() : elmm.getStudyDiscriminatorKey();
            studyKeys.add(studyId);
            if (DocMMHelper.PARTICULAR_MODALITIES.contains(modality)) {
                if (particularModalityLastDate.get(studyId) == null || acqDate.after(particularModalityLastDate.get(studyId))) {
                    particularModalityLastDate.put(studyId, acqDate);
                }
            } else {
                // If study date is 00:00:00, the date will be associated to this study even if there are other dates
                // but at 00:00:00 for the same study
                // only dates that are not 00:00:00 will be in classicalSeriesLastDate map
                if (acqDate.get(Calendar.HOUR_OF_DAY) == 0 && acqDate.get(Calendar.MINUTE) == 0 && acqDate.get(Calendar.SECOND) == 0) {
                    consideredStudyDates = zeroTimeLastDate;
                } else {
                    consideredStudyDates = classicalSeriesLastDate;
                }
                Calendar firstDate = consideredStudyDates.get(studyId);
                if (firstDate == null || acqDate.before(firstDate)) {
                    consideredStudyDates.put(studyId, acqDate);
                }
            }
        }
        for (String studyKey : studyKeys) {
            // Priority per study: earliest non-midnight date, then latest particular-modality
            // date, then earliest midnight date. For example, other-modality acquisitions at
            // 00:00:00, 14:20 and 09:15 on one day give 09:15.
            Calendar lastDate = classicalSeriesLastDate.get(studyKey);
            if (lastDate == null) {
                lastDate = particularModalityLastDate.get(studyKey);
            }
            if (lastDate == null) {
                lastDate = zeroTimeLastDate.get(studyKey);
            }
            result.put(studyKey, calendarToLocalDateTime(lastDate));
        }
        return result;
    }

    /**
     * @param cal
     *            a {@link Calendar}
     * @return an equivalent {@link LocalDateTime} using the default time zone
     */
    public static LocalDateTime calendarToLocalDateTime(Calendar cal) {
        // Null passes through; the instant is read in the system default zone, not the Calendar's
        // own zone.
        if (cal == null)
            return null;
        return LocalDateTime.ofInstant(cal.toInstant(), ZoneId.systemDefault());
    }

    /**
     * @param ldt
     *            a {@link LocalDateTime}
     * @return the equivalent in {@link Calendar} in default time zone
     */
    private static Calendar localDateTimeToCalendar(LocalDateTime ldt) {
        // Inverse of calendarToLocalDateTime using the same default zone; null passes through and
        // a new Calendar instance is returned.
        if (ldt == null)
            return null;
        Date d = Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal;
    }

    /**
     * @return the last exam date
     * @throws PropertiesException
     */
    private Calendar getLastExamDate() throws PropertiesException {
        // Recomputed from the current elements on every call; nothing is cached.
        return retrieveLastExamDate(getElements());
    }

    /**
     * @return the patient corresponding to the last exam date
     * @throws PropertiesException
     */
    private Patient getPatientWithLastExamDate() throws PropertiesException {
        // Returns the patient of the first element whose acquisition date equals the latest exam
        // date under Calendar.equals, which also compares calendar settings such as the zone. With
        // no match or no date it returns null, and callers then use this row's own patient.
        Calendar lastExamDate = this.getLastExamDate();
        for (BrowserElement elt : this.getElements()) {
            ElMM elmm = (ElMM) elt.getElement();
            if (elmm == null || lastExamDate == null || !lastExamDate.equals(elmm.getAcquisitionDate())) {
                continue;
            }
            return elmm.getPatient();
        }
        return null;
    }

    /**
     * @return the set of birthdate for this patient
     */
    private Set<Calendar> getBirthDate() {
        Set<Calendar> birthdates = new HashSet<Calendar>();
        for (BrowserElement elt : this.getElements()) {
            // Only ElMM elements count; patients without a birthdate are skipped.
            if (elt.getElement() instanceof ElMM) {
                Calendar current = ((elt.getElement()).getPatient().getBirthDate());
                if (current == null) {
                    continue;
                }
                // A new Calendar copy has its milliseconds, seconds, minutes and HOUR field
                // cleared before it is added, so the patient's Calendar is left untouched; the
                // HashSet then merges equal values.
                Calendar temp = Calendar.getInstance();
                temp.setTime(current.getTime());
                temp.set(Calendar.MILLISECOND, 0);
                temp.set(Calendar.SECOND, 0);
                temp.set(Calendar.MINUTE, 0);
                temp.set(Calendar.HOUR, 0);
                birthdates.add(temp);
            }
        }
        return birthdates;
    }

    private Set<String> getPatientsName() {
        // Formatted names across elements; null elements are skipped and duplicates merge.
        Set<String> patientName = new HashSet<String>();
        for (Iterator<BrowserElement> iterator = this.getElements().iterator(); iterator.hasNext();) {
            BrowserElement element = iterator.next();
            ElMM elmm = (ElMM) element.getElement();
            if (elmm == null) {
                continue;
            }
            String current = elmm.getPatient().getFormattedName();
            patientName.add(current);
        }
        return patientName;
    }

    private Map<String, PersonIdentifiers> getMultiplePersonIdentifiers() {
        // Keyed by issuer UID and value joined by a colon; for example issuer X and value 42 give
        // "X:42". Elements sharing a primary identifier therefore count once, and the identifiers
        // of the last such element are kept. Elements with no primary identifier are left out.
        Map<String, PersonIdentifiers> patientIds = new HashMap<String, PersonIdentifiers>();
        for (Iterator<BrowserElement> iterator = this.getElements().iterator(); iterator.hasNext();) {
            BrowserElement element = iterator.next();
            ElMM elmm = (ElMM) element.getElement();
            if (elmm == null) {
                continue;
            }
            PersonIdentifier primary;
            if ((primary = elmm.getPatient().getPrimaryIdentifier()) != null) {
                patientIds.put(primary.getIssuerUid() + ":" + primary.getValue(),
                        elmm.getPatient().getPersonIdentifiers());
            }
        }
        return patientIds;
    }

    /**
     * Retrieve the category
     *
     * @return category string
     */
    @Override
    public String getCategory() {
        return getPatient().getCategory();
    }

    /**
     * @return whether all exams of this patient are read
     */
    @Override
    public boolean getReadStatus() {
        // True only when each child exam reports read.
        return VectorUtilities.all(this.getData(), new Condition<BrowserExam>() {
            @Override
            public boolean test(BrowserExam object) {
                return object.getReadStatus();
            }
        });
    }

    /**
     * Method put.
     *
     * @param object
     *            the exam to add
     */
    @Override
    protected void put(BrowserExam object) {
        // After storing the exam, subscribes this patient to its events through a
        // WeakEventListener wrapper, so exam changes reach eventReceived.
        super.put(object);
        object.getEventProducer().addEventListener(new WeakEventListener(this));
    }

    /**
     * Method eventReceived.
     *
     * @param event
     *            Event
     */
    @Override
    public void eventReceived(Event event) {
        // Only change events are passed on, issued again with this patient as source; other events
        // are dropped.
        if (event instanceof BrowserTableObject.BrowserTableObjectChangedEvent) {
            getEventProducer().fireEvent(
                    new BrowserTableObject.BrowserTableObjectChangedEvent(this));
        }
    }

    /**
     * @return Whether this {@link BrowserPatient} is a globalDummy.
     */
    @Override
    public boolean isGlobalDummy(){
      // Real patient rows answer false; BrowserPatientDummy answers true.
      return false;
    }

    /**
     * @return a complex cell info that warns user about multiple values.
     */
    private static final class UnknowBirthDateCellInfo extends DefaultComplexCellInfo {

        public UnknowBirthDateCellInfo(Set<Calendar> birthdates) {
            // Fixed placeholder text; the tooltip lists every distinct birthdate in the local date
            // format, separated by commas.
            this.text = "????????";
            StringBuilder tooltipText = new StringBuilder();
            tooltipText.append(Language.translate("WARNING : Multiple birthdates for this patient :"));
            tooltipText.append(System.getProperty("line.separator"));
            for (Calendar calendar : birthdates) {
                tooltipText.append(Language.getLocalDateFormat().getFormattedDate(calendar.getTime()));
                tooltipText.append(",");
            }
            // Removes the trailing comma; this cell is built only for two or more dates, so the
            // text always ends with one.
            this.tooltip = tooltipText.substring(0, tooltipText.length() - 1);
        }

    }

    /**
     * @return a complex cell info that warns user about multiple values.
     */
    private static final class MultiplePatientNameCellInfo extends MultiplePatientValuesCellInfo {

        /**
         * @param patientNames
         * @param patientNameToDisplay
         */
        MultiplePatientNameCellInfo(Iterable<String> patientNames, String patientNameToDisplay) {
            // Name warning cell: the text is the chosen name, and no identifiers are added to the
            // tooltip.
            super(patientNames, patientNameToDisplay, null,
                    Language.translate("WARNING: Multiple names for this patient:"));
        }
    }

    /**
     * @return a complex cell info that warns user about multiple values.
     */
    private static final class MultiplePatientIdCellInfo extends MultiplePatientValuesCellInfo {

        /**
         * @param ids
         * @param personIdentifiers
         */
        MultiplePatientIdCellInfo(Map<String, PersonIdentifiers> ids, PersonIdentifiers personIdentifiers) {
            // Id warning cell built from the map of distinct primary identifiers.
            super(ids, personIdentifiers, Language.translate("WARNING: Multiple ids for this patient:"));
        }
    }

    /**
     * Base for the warning cells; each constructor sets the text and tooltip and, when warning, a
     * warning icon with the text leading it, aligned right.
     */
    private static class MultiplePatientValuesCellInfo extends DefaultComplexCellInfo {

        /**
         * @param values
         */
        MultiplePatientValuesCellInfo(Map<String, PersonIdentifiers> values, PersonIdentifiers personIdentifiers,
                String tooltipFirstLine) {
            List<PersonIdentifiers> personIdentifiersList = new ArrayList<PersonIdentifiers>(values.values());
            // When this is not a local instance, identifiers that carry a local identifier replace
            // the given ones as the shown value; if none do, the argument stays.
            boolean localInstance = IssuerManager.getInstance().localInstance;
            if (!localInstance) {
                PersonIdentifiers pids = values.values().stream().filter(p -> p.getLocalIdentifier() != null).findFirst()
                        .orElse(null);
                if (pids != null) {
                    personIdentifiers = pids;
                } else {
                    pids = personIdentifiersList.stream().filter(p -> p.getLocalIdentifier() != null).findFirst().orElse(null);
                    if (pids != null) {
                        personIdentifiers = pids;
                    }
                }
            }

            // The cell shows the primary value of whichever identifiers were chosen.
            this.text = personIdentifiers.getPrimaryValue();

            // get tooltip
            StringBuilder idsText = new StringBuilder();
            // identifiersTooltips fills idsText, and its result decides whether the icon and right
            // alignment are set and whether the tooltip gets its heading.
            boolean warning = MultiplePatientIdsCell.identifiersTooltips(idsText, personIdentifiersList);
            if (warning) {
                this.icon = lorratec.awt.ImageIconManager.getInstance().retrieveDefaultIcon("dialog-warning_16.png");
                this.alignmentX = SwingConstants.RIGHT;
                this.horizontalTextPosition = SwingConstants.LEADING;
            }
            this.tooltip = generateMPIDTooltip(personIdentifiersList, idsText, tooltipFirstLine, warning);
        }

        /**
         * @return the tooltip for MPID warning
         */
        public static String generateMPIDTooltip(List<PersonIdentifiers> personIdentifiersList, StringBuilder idsText,
                String tooltipFirstLine, boolean warning) {
            // construct tooltip
            StringBuilder tooltipText = new StringBuilder();
            // The heading is added only with warning set; the 181 branch passes null with warning
            // false.
            if (warning) {
                tooltipText.append(Language.translate(tooltipFirstLine));
                tooltipText.append(System.getProperty("line.separator"));

            }
            tooltipText.append(idsText);
            // The last character of the assembled text is removed.
            return tooltipText.substring(0, tooltipText.length() - 1);
        }

        /**
         * @param values
         * @param valueToDisplay
         */
        MultiplePatientValuesCellInfo(Iterable<String> values, String valueToDisplay,
                PersonIdentifiers personIdentifiers, String tooltipFirstLine) {
            // Always a warning cell: the text is the chosen value and the tooltip lists all values
            // separated by commas. When other patient ids exist, they follow on an extra line. The
            // last character of the tooltip is then removed.
            this.text = valueToDisplay;
            StringBuilder tooltipText = new StringBuilder();
            tooltipText.append(Language.translate(tooltipFirstLine));
            tooltipText.append(System.getProperty("line.separator"));
            for (String value : values) {
                tooltipText.append(value);
                tooltipText.append(",");
            }
            if (personIdentifiers != null && !personIdentifiers.getOtherPatientIds().isEmpty()) {
                tooltipText.append(System.getProperty("line.separator"));
                tooltipText.append(MultiplePatientIdsCell.identifiersTooltips(personIdentifiers));
            }
            this.icon = lorratec.awt.ImageIconManager.getInstance().retrieveDefaultIcon("dialog-warning_16.png");
            this.alignmentX = SwingConstants.RIGHT;
            this.horizontalTextPosition = SwingConstants.LEADING;
            this.tooltip = tooltipText.substring(0, tooltipText.length() - 1);
        }
    }

    /**
     * @return The last exam of a patient
     */
    public BrowserExam getLastExam(){
        // Switches only to an exam whose last exam date is strictly later, so on a tie the exam
        // earlier in getData order wins. When a date cannot be read, the error is logged and the
        // current pick stays. No exams gives null.
        BrowserExam lastExam = null;
        for (BrowserExam exam : getData()) {
            try {
                if(lastExam != null){
                    LocalDateTime lastDate = LocalDateTime.ofInstant(lastExam.getLastExamDate().getTime().toInstant(), ZoneId.systemDefault());
                    LocalDateTime currentDate = LocalDateTime.ofInstant(exam.getLastExamDate().getTime().toInstant(), ZoneId.systemDefault());
                    if( currentDate != null && lastDate != null && currentDate.isAfter(lastDate)){
                        lastExam = exam;
                    }
                }
                else{
                    lastExam = exam;
                }
            } catch (PropertiesException e) {
                LOGGER.error("Unable to get the last exam", e);
            }
        }
        return lastExam;
    }

}
