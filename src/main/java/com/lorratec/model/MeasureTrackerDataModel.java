/*
 * Models a measurement tracker: a series of dated entries, each tied to a study and holding
 * lesions placed on numbered rows ("positions"). The same row number across entries represents one
 * lesion followed over time. The code treats target rows as coming before non-target rows. Methods
 * move lesions up or down between rows, left or right between entries, and between the target and
 * non-target sections, shifting whole rows so that rows stay packed, and they name lesions L<n> or
 * N<n>. The model also tracks the modalities of its lesions, queues new and removed measures,
 * merges summary fields from another copy, and writes and reads itself as a tagged sequence of
 * fields with count-prefixed lists.
 */
package com.lorratec.model;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.core.measure.model.SliceModel;
import com.lorratec.log.factory.LoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.om.image.dicomStudy;
import lorratec.util.DateUtilities;
import lorratec.util.Language;

/**
 * Instances are ordered by begin date, while equals and hashCode use only the id, so two trackers
 * with the same id are equal even if their dates differ.
 */
public class MeasureTrackerDataModel extends TMSerialiser implements Comparable<MeasureTrackerDataModel> {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Descriptions longer than this are cut to 12 characters plus "..." in getDisplayName, so the
     * shown text is at most 15 characters; for example "Liver follow-up 2" (17 characters) becomes
     * "Liver follow...".
     */
    private static final int MAX_DESCRIPTION_DISPLAY_SIGN_COUNT = 15;
    private static final long serialVersionUID = -7141687776429596418L;
    /**
     * The full class name, prefixed with "s" or "e", marks the start and end of this object's
     * fields in the serialised stream.
     */
    private static final String serialTagName = MeasureTrackerDataModel.class.getName();

    /**
     * Prefixes used by renameAutomaticallyLesion: target lesions become L1, L2, and so on, and
     * non-target lesions become N1, N2, and so on.
     */
    private static final String LESION_TARGET_PREFIX = "L";
    private static final String LESION_NON_TARGET_PREFIX = "N";

    private String id = null;
    private String description = null;
    private Calendar beginDate = null;
    /**
     * A null end date means the tracker is still open; isFinished and getDisplayName rely on this.
     */
    private Calendar endDate = null;
    private MeasureTrackerProtocol protocol = MeasureTrackerProtocol.FREE;
    /**
     * Kept in the natural order of MeasureTrackerEntry: setEntries, addEntry, getPositionOfEntry
     * and getEntryByPosition sort it in place, and "last", "previous" and index lookups depend on
     * that order.
     */
    private List<MeasureTrackerEntry> entries;
    private Patient patient;
    /**
     * Created lazily by addMeasureToRemove, so it is null until a lesion is removed or the object
     * is read from a stream.
     */
    private List<MeasureDataModel> listOfRemovedMeasures;
    /**
     * Lesions added but not yet saved; getUnsavedMeasures builds its result from this list.
     */
    private List<MeasureTrackerLesion> newLesions = new ArrayList<>();
    private String serverName = null;
    /**
     * The setter and readObject can make this null; getTrackerVisibilityMode and getDisplayName
     * then treat it as PUBLIC.
     */
    private MeasureTrackerVisibilityMode trackerVisibilityMode = MeasureTrackerVisibilityMode.PUBLIC;
    private String userInstanceUID = null;
    private String userInstanceName = null;
    /**
     * Derived from lesion modalities. updateModalities replaces the set with a new one, so a set
     * passed in earlier is dropped at the next rebuild.
     */
    private Set<String> modalities = null;

    /**
     * Starts with empty entries and modalities. The begin date stays null until setBeginDate is
     * called, and compareTo needs it on both sides.
     */
    public MeasureTrackerDataModel() {
        this.entries = new ArrayList<>();
        this.modalities = new HashSet<>();
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Rejects null, so this setter cannot clear a begin date once it is set.
     */
    public void setBeginDate(Calendar begin) {
        if (begin == null) {
            throw new IllegalArgumentException("The begin date connot be null !");
        }
        this.beginDate = begin;
    }

    public Calendar getBeginDate() {
        return beginDate;
    }

    public void setEndDate(Calendar end) {
        this.endDate = end;
    }

    /**
     * Closes the tracker at the current time; from then on isFinished returns true.
     */
    public void setEndDateNow() {
        this.endDate = Calendar.getInstance();
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public boolean isFinished() {
        return endDate != null;
    }

    public void setProtocol(MeasureTrackerProtocol protocol) {
        this.protocol = protocol;
    }

    public MeasureTrackerProtocol getProtocol() {
        return protocol;
    }

    public void setTrackerVisibilityMode(MeasureTrackerVisibilityMode trackerVisibilityMode) {
        this.trackerVisibilityMode = trackerVisibilityMode;
    }

    /**
     * Replaces a null mode with PUBLIC and stores it, so later reads return PUBLIC without logging
     * again. The warning is issued only when debug logging is enabled.
     */
    public MeasureTrackerVisibilityMode getTrackerVisibilityMode() {
        if (trackerVisibilityMode == null) {
            trackerVisibilityMode = MeasureTrackerVisibilityMode.PUBLIC;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn("MeasureTrackerVisibilityMode not found, (maybe connected to a preMFUv3 server) setting it to " + trackerVisibilityMode);
            }
        }
        return trackerVisibilityMode;
    }

    /**
     * A null user instance leaves both fields unchanged. Otherwise the id and the name are always
     * copied together.
     */
    public void setUserInstance(UserInstance userInstance) {
        if (userInstance != null) {
            userInstanceUID = userInstance.getId();
            userInstanceName = userInstance.getName();
        }
    }

    public void setUserInstanceUID(String userInstanceUID) {
        this.userInstanceUID = userInstanceUID;
    }

    public String getUserInstanceUID() {
        return userInstanceUID;
    }

    public String getUserInstanceName() {
        return userInstanceName;
    }

    /**
     * Stores the caller's set itself, or a new empty set for null, so addModality can add values
     * without a null check.
     */
    public void setModalities(Set<String> modalities) {
        this.modalities = modalities;
        if (this.modalities == null) {
            this.modalities = new HashSet<>();
        }
    }

    public Set<String> getModalities() {
        return modalities;
    }

    /**
     * Keeps the caller's list object and sorts it in place, so the caller sees the new order. It
     * then rebuilds modalities from every lesion of every entry.
     */
    public void setEntries(List<MeasureTrackerEntry> entries) {
        if (entries == null) {
            throw new IllegalArgumentException("The provided list of MeasureTrackerEntry cannot be null !");
        }
        this.entries = entries;
        Collections.sort(this.entries);
        updateModalities();
    }

    public List<MeasureTrackerEntry> getEntries() {
        return entries;
    }

    /**
     * Re-sorts after appending, so the new entry may not end up last. Modalities only grow here,
     * and the entry's lesion list must be non-null.
     */
    public void addEntry(MeasureTrackerEntry entry) {
        if (entries == null) {
            entries = new ArrayList<>();
        }
        entries.add(entry);
        Collections.sort(entries);
        for (MeasureTrackerLesion lesion : entry.getLesions()) {
            addModality(lesion.getModality());
        }
    }

    public boolean isPrivate() {
        return MeasureTrackerVisibilityMode.PRIVATE.equals(trackerVisibilityMode);
    }

    /**
     * Starts from a fresh empty set, so a modality whose last lesion was removed disappears from
     * the set.
     */
    private void updateModalities() {
        modalities = new HashSet<>();
        if (entries == null || entries.isEmpty()) {
            return;
        }
        List<MeasureTrackerEntry> trackerEntries = entries;
        for (MeasureTrackerEntry entry : trackerEntries) {
            List<MeasureTrackerLesion> trackerLesions = entry.getLesions();
            for (MeasureTrackerLesion lesion : trackerLesions) {
                String modality = lesion.getModality();
                addModality(modality);
            }
        }
    }

    private void addModality(String modality) {
        // Null and blank modality strings are ignored, so the set holds only non-blank values.
        if (modality == null || modality.isEmpty() || modality.isBlank()) return;
        modalities.add(modality);
    }

    /**
     * Uses the full form, with the "Begin" and "Closed" labels.
     */
    public String getDisplayName(boolean withInProgress) {
        return getDisplayName(withInProgress, true);
    }

    /**
     * Full form for a closed tracker: "Begin : <begin> & Closed : <end> - <visibility> ;
     * <description>". The short form shows only the begin date. The "(in progress)" suffix appears
     * only when withInProgress is set and the tracker is open, in either form. A closed tracker in
     * short form shows no end date.
     */
    public String getDisplayName(boolean withInProgress, boolean fullDescription) {
        StringBuilder sb = new StringBuilder();
        if (fullDescription) {
            sb.append(Language.translate("Begin")).append(" : ").append(DateUtilities.calendarToStandardDateFormat(beginDate));
        } else {
            sb.append(DateUtilities.calendarToStandardDateFormat(beginDate));
        }
        if (fullDescription & isFinished()) {
            sb.append(" & ").append(Language.translate("Closed")).append(" : ").append(DateUtilities.calendarToStandardDateFormat(endDate));
        } else if (withInProgress && !isFinished()) {
            sb.append(" (").append(Language.translate("in progress")).append(")");
        }
        // A null mode is shown with the PUBLIC label; the field itself is not changed here.
        String trackerVisibilityMode = this.trackerVisibilityMode == null ? MeasureTrackerVisibilityMode.PUBLIC.getLabel() : this.trackerVisibilityMode.getLabel();
        sb.append(" - ").append(Language.translate(trackerVisibilityMode));
        // Blank descriptions are left out together with their " ; " separator.
        if (description != null && !description.isEmpty() && !description.isBlank()) {
            sb.append(" ; ");
            if (description.length() > MAX_DESCRIPTION_DISPLAY_SIGN_COUNT) {
                String shortDescription = description.substring(0, MAX_DESCRIPTION_DISPLAY_SIGN_COUNT - 3) + "...";
                sb.append(shortDescription);
            } else {
                sb.append(description);
            }
        }
        return sb.toString();
    }

    /**
     * The comparison ignores case and covers every lesion of every entry, so "l3" matches "L3". It
     * returns false for a null name or when there are no entries.
     */
    public boolean checkIfLesionNameAlreadyExists(String name) {
        if (name != null && entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                for (MeasureTrackerLesion lesion : entry.getLesions()) {
                    if (name.equalsIgnoreCase(lesion.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when there are no entries. Otherwise each entry must be uniform on its own, and
     * all entries must share the first non-null global type, compared with !=. For example, entry
     * types A, A give true, while A, B give false.
     */
    public boolean areAllLesionMeasureOfTheSameType() {
        if (entries == null || entries.isEmpty()) {
            return true;
        }

        // A null global type from an entry leaves the reference unset, so the next entry supplies
        // the reference.
        MeasureValueType reference = null;
        for (MeasureTrackerEntry entry : entries) {
            if (!entry.areAllLesionMeasureOfTheSameType()) {
                return false;
            }
            if (reference == null) {
                reference = entry.getGlobalMeasureValueType();
            } else if (reference != entry.getGlobalMeasureValueType()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Renames the lesion at the same row in every entry, so a row keeps one name across entries.
     * Invalid arguments throw before the entries are checked.
     */
    public void editLesionName(MeasureTrackerLesion lesion, String newName) {
        if (lesion == null || newName == null || newName.isEmpty()) {
            throw new IllegalArgumentException("The lesion to edit and this new name cannot be empty !");
        }
        int position = lesion.getPosition();
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (MeasureTrackerEntry entry : entries) {
            MeasureTrackerLesion lesionToEdit = entry.getLesionAtPosition(position);
            if (lesionToEdit != null) {
                lesionToEdit.setName(newName);
            }
        }
    }

    /**
     * Finds a name already used in the lesion's row by another lesion object of the same target
     * kind, taking the first match in entry order. It returns null when there are fewer than two
     * entries, so a lone entry always gets a computed name.
     */
    String getForcedNameForLesion(MeasureTrackerLesion lesion) {
        String forcedName = null;
        if (entries == null || entries.size() <= 1) {
            return forcedName;
        }
        int lesionPosition = lesion.getPosition();
        boolean isTarget = lesion.isTarget();
        for (MeasureTrackerEntry entry : entries) {
            MeasureTrackerLesion correspondingLesion = entry.getLesionAtPosition(lesionPosition);
            if (correspondingLesion == null) {
                continue;
            }
            if (correspondingLesion.getName() != null && !correspondingLesion.getName().isEmpty() && correspondingLesion != lesion && correspondingLesion.isTarget() == isTarget) {
                forcedName = correspondingLesion.getName();
                break;
            }
        }
        return forcedName;
    }

    /**
     * Reuses the row's existing name so a lesion keeps its name across entries; otherwise it
     * computes a numbered name.
     */
    public void renameAutomaticallyLesion(MeasureTrackerLesion lesion) {
        if (lesion == null) {
            throw new IllegalArgumentException("The provided lesion to rename cannot be null");
        }
        String prefix = lesion.isTarget() ? LESION_TARGET_PREFIX : LESION_NON_TARGET_PREFIX;
        String newName = getForcedNameForLesion(lesion);
        if (newName == null) {
            // Clears the lesion's own name first, so its old name does not count as taken in the
            // uniqueness loop below.
            lesion.setName(null);
            int i;
            // Target numbering follows the row: row 2 starts at L3. Non-target numbering counts
            // from the first non-target row: with non-target rows starting at 3, row 5 starts at
            // N3. The loop then moves up to the next free number, for example to L4 when L3
            // already exists.
            i = lesion.isTarget() ? lesion.getPosition() + 1 : lesion.getPosition() - getFirstNonTargetPosition() + 1;
            while (checkIfLesionNameAlreadyExists(prefix + i)) {
                i++;
            }
            newName = prefix + i;
        }
        lesion.setName(newName);
    }

    /**
     * The last element in sorted order, or null when there are no entries.
     */
    public MeasureTrackerEntry getLastEntry() {
        if (entries != null && !entries.isEmpty()) {
            return entries.get(entries.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * The second-to-last element in sorted order; null with fewer than two entries.
     */
    public MeasureTrackerEntry getPreviousEntry() {
        if (entries != null && entries.size() >= 2) {
            return entries.get(entries.size() - 2);
        } else {
            return null;
        }
    }

    /**
     * Returns the first non-null entry whose isSameStudy accepts the study, or null.
     */
    public MeasureTrackerEntry getCorrespondingEntry(dicomStudy ds) {
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                if (entry != null && entry.isSameStudy(ds)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * The entry's date comes from the study's acquisition date. It becomes baseline only when the
     * tracker had no entries before, and addEntry then places it in sorted order.
     */
    public MeasureTrackerEntry createNewEntry(dicomStudy ds, String elId) {
        MeasureTrackerEntry entry = new MeasureTrackerEntry();
        entry.setEntryDate(ds.getAcquisitionDate());
        entry.setBaseline(entries == null || entries.isEmpty());
        addEntry(entry);
        return entry;
    }

    /**
     * Requires a non-null entries list.
     */
    public int getNumberOfEntries() {
        return entries.size();
    }

    /**
     * Highest row used by any entry, or -1 with no entries. Callers use the value plus 1 as the
     * next free row.
     */
    public int getMaxPosition() {
        int maxPosition = -1;
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                if (entry.getMaxPosition() > maxPosition) {
                    maxPosition = entry.getMaxPosition();
                }
            }
        }
        return maxPosition;
    }

    /**
     * Highest row among the entries that do not hold the lesion. If no entry holds it, every entry
     * counts. Requires non-null entries and a non-null lesion.
     */
    public int getMaxOtherPosition(MeasureTrackerLesion lesion) {
        int maxOtherPosition = -1;
        MeasureTrackerEntry currentEntry = getEntryContainingLesion(lesion);
        for (MeasureTrackerEntry entry : entries) {
            if (entry != currentEntry) {
                maxOtherPosition = Math.max(maxOtherPosition, entry.getMaxPosition());
            }
        }
        return maxOtherPosition;
    }

    /**
     * Highest target row across all entries, or -1 when there are none.
     */
    public int getLastTargetPosition() {
        int maxPosition = -1;
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                if (entry.getLastTargetPosition() > maxPosition) {
                    maxPosition = entry.getLastTargetPosition();
                }
            }
        }
        return maxPosition;
    }

    /**
     * Highest non-target row across all entries, or -1 when there are none.
     */
    public int getLastNonTargetPosition() {
        int maxPosition = -1;
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                if (entry.getLastNonTargetPosition() > maxPosition) {
                    maxPosition = entry.getLastNonTargetPosition();
                }
            }
        }
        return maxPosition;
    }

    /**
     * Takes the name from the first entry, in list order, that has a lesion in this row; other
     * entries in the row are not checked.
     */
    public String getLesionNameAtPosition(int position) {
        String name = null;
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                MeasureTrackerLesion lesion = entry.getLesionAtPosition(position);
                if (lesion != null) {
                    name = lesion.getName();
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Returns the type of the first lesion found in the row, or null for an empty row.
     */
    public MeasureTrackerLesionTypeIdentifier getLesionTypeAtPosition(int position) {
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                MeasureTrackerLesion lesion = entry.getLesionAtPosition(position);
                if (lesion != null) {
                    return lesion.getLesionTypeIdentifier();
                }
            }
        }
        return null;
    }

    /**
     * Lesions without a measure are skipped, so a row whose lesions have no measure gives null.
     */
    public MeasureValueType getMeasureTypeAtPosition(int position) {
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                MeasureTrackerLesion lesion = entry.getLesionAtPosition(position);
                if (lesion != null && lesion.getMeasure() != null) {
                    return lesion.getMeasure().getMasterValueType();
                }
            }
        }
        return null;
    }

    /**
     * First reuses the row of a lesion that matches by name in another entry, so the same lesion
     * lines up across entries. Otherwise a target lesion takes the first target row that is empty
     * in this entry and either has no measure type or has the same type identifier (==). Failing
     * that, it goes after the last target row. Non-target lesions go after the highest row.
     */
    public int getNewLesionPosition(MeasureTrackerEntry entry, MeasureTrackerLesion lesion) {
        if (entries != null && entries.size() >= 2) {
            for (MeasureTrackerEntry modEntry : entries) {
                if (modEntry != entry) {
                    int pos = modEntry.getLesionPositionByName(lesion);
                    if (pos != -1) {
                        return pos;
                    }
                }
            }
        }
        if (lesion.isTarget()) {
            for (int i = 0; i <= getLastTargetPosition(); i++) {
                if (entry.getLesionAtPosition(i) == null) {
                    MeasureValueType currentMeasureValueType = getMeasureTypeAtPosition(i);
                    MeasureTrackerLesionTypeIdentifier currentTypeIdentifier = getLesionTypeIdentifierAtPosition(i);
                    MeasureTrackerLesionTypeIdentifier typeIdentifier = lesion.getLesionTypeIdentifier();
                    // Example: last target row 2, this entry holds rows 0 and 2, and row 1 has
                    // type X in another entry. A lesion of type X gets row 1, and a lesion of type
                    // Y gets row 3.
                    if (currentMeasureValueType == null) {
                        return i;
                    } else if (currentTypeIdentifier == typeIdentifier) {
                        return i;
                    }
                }
            }
            return getLastTargetPosition() + 1;
        } else {
            return getMaxPosition() + 1;
        }
    }

    /**
     * Lists distinct slice elIds in first-seen order. Lesions whose annotated slice model is null
     * are skipped, but each lesion must have a non-null measure.
     */
    public List<String> getContainedElIds() {
        List<String> elIds = new ArrayList<>();
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                if (entry != null && !entry.getLesions().isEmpty()) {
                    for (MeasureTrackerLesion lesion : entry.getLesions()) {
                        SliceModel model = lesion.getMeasure().getAnnotatedSliceModel();
                        if (model == null) {
                            continue;
                        }
                        String elId = model.getElId();
                        if (!elIds.contains(elId)) {
                            elIds.add(elId);
                        }
                    }
                }
            }
        }
        return elIds;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * Uses List.contains, so the lesion's equals decides the match, and the first matching entry
     * in list order wins. Returns null when no entry holds the lesion.
     */
    public MeasureTrackerEntry getEntryContainingLesion(MeasureTrackerLesion lesion) {
        if (lesion == null) {
            throw new IllegalArgumentException("The provided lesion cannot be null !");
        }
        MeasureTrackerEntry entry = null;
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry ent : entries) {
                if (ent.getLesions() != null && ent.getLesions().contains(lesion)) {
                    entry = ent;
                    break;
                }
            }
        }
        return entry;
    }

    /**
     * The entry decides, given this model for row context. A lesion that is in no entry cannot
     * move.
     */
    public boolean isMoveUpLesionAvailable(MeasureTrackerLesion lesion) {
        MeasureTrackerEntry entry = getEntryContainingLesion(lesion);
        if (entry != null) {
            return entry.isMoveUpLesionAvailable(lesion, this);
        }
        return false;
    }

    /**
     * Returns the entry that was changed, or null when the move is not allowed.
     */
    public MeasureTrackerEntry moveUpLesion(MeasureTrackerLesion lesion) {
        if (isMoveUpLesionAvailable(lesion)) {
            MeasureTrackerEntry entry = getEntryContainingLesion(lesion);
            if (entry != null) {
                entry.moveUpLesion(this, lesion);
                return entry;
            }
        }
        return null;
    }

    /**
     * Scans the rows above the lesion, from nearest to farthest. It returns the first row that is
     * empty in every entry, or whose first lesion has the same type identifier (==). It returns -1
     * when no such row exists or there are no entries. For example, a lesion at row 4, with row 3
     * of another type and row 2 of the same type, gives 2.
     */
    public int getUpperCompatibleLesionPosition(MeasureTrackerLesion lesion) {
        lesion.getMeasure();
        if (entries != null && !entries.isEmpty()) {
            for (int i = lesion.getPosition() - 1; i >= 0; i--) {
                MeasureTrackerLesion currentLesion = null;
                for (MeasureTrackerEntry entry : entries) {
                    currentLesion = entry.getLesionAtPosition(i);
                    if (currentLesion != null) {
                        break;
                    }
                }
                if (currentLesion == null) {
                    return i;
                }
                MeasureTrackerLesionTypeIdentifier currentTypeIdentifier = currentLesion.getLesionTypeIdentifier();
                MeasureTrackerLesionTypeIdentifier typeIdentifier = lesion.getLesionTypeIdentifier();
                if (currentTypeIdentifier == typeIdentifier) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves every lesion in rows position..max up by one, closing an empty row at position - 1.
     */
    public void shiftUpAllLine(int position) {
        int maxPosition = getMaxPosition();
        if (position <= 0) {
            throw new IllegalArgumentException("The line to shift up cannot be the first one!");
        }
        // The destination row must be empty in every entry, or the rows would collide.
        if (!isLineEmpty(position - 1)) {
            throw new IllegalArgumentException("The destination position for the line to shift [" + (position - 1) + "] up is not empty!");
        }
        // Rows are processed in ascending order: each row moves into the row just vacated above
        // it, and a lesion already moved is not found again at a later position.
        for (int pos = position; pos <= maxPosition; pos++) {
            for (MeasureTrackerEntry entry : entries) {
                MeasureTrackerLesion lesion = entry.getLesionAtPosition(pos);
                if (lesion != null) {
                    lesion.setPosition(lesion.getPosition() - 1);
                }
            }
        }
    }

    /**
     * The entry decides, given this model for row context; a lesion that is in no entry cannot
     * move down.
     */
    public boolean isMoveDownLesionAvailable(MeasureTrackerLesion lesion) {
        MeasureTrackerEntry entry = getEntryContainingLesion(lesion);
        if (entry != null) {
            return entry.isMoveDownLesionAvailable(this, lesion);
        }
        return false;
    }

    /**
     * Returns the entry that was changed, or null when the move is not allowed.
     */
    public MeasureTrackerEntry moveDownLesion(MeasureTrackerLesion lesion) {
        if (isMoveDownLesionAvailable(lesion)) {
            MeasureTrackerEntry entry = getEntryContainingLesion(lesion);
            if (entry != null) {
                entry.moveDownLesion(this, lesion);
                return entry;
            }
        }
        return null;
    }

    /**
     * For the target list, searches rows 0 up to the last target row and otherwise falls back to
     * the row after it; with no target rows this gives 0. For the non-target list, it returns the
     * row after the last target row when no non-target row exists. Otherwise it searches from the
     * first non-target row with no upper bound. That search ends at the first row that is empty in
     * every entry, which exists past the highest row. Returns -1 with no entries.
     */
    public int getHigherCompatibleLesionPosition(MeasureTrackerLesion lesion, boolean targetLesionList) {
        if (entries != null && !entries.isEmpty()) {
            int firstNonTargetLine = getFirstNonTargetPosition();
            int lastTargetLine = getLastTargetPosition();
            int lastNonTargetLine = getLastNonTargetPosition();
            // search start index
            int searchStartIndex;
            int searchStopIndex;
            if (targetLesionList) {
                searchStartIndex = 0;
                searchStopIndex = lastTargetLine;
            } else if (firstNonTargetLine < 0) {
                return lastTargetLine + 1;
            } else {
                searchStartIndex = firstNonTargetLine;
                searchStopIndex = Integer.MAX_VALUE;
            }
            for (int i = searchStartIndex; i <= searchStopIndex; i++) {
                MeasureTrackerLesion currentLesion = null;
                for (MeasureTrackerEntry entry : entries) {
                    currentLesion = entry.getLesionAtPosition(i);
                    if (currentLesion != null) {
                        break;
                    }
                }
                if (currentLesion == null) {
                    return i;
                }
                MeasureTrackerLesionTypeIdentifier currentTypeIdentifier = currentLesion.getLesionTypeIdentifier();
                MeasureTrackerLesionTypeIdentifier typeIdentifier = lesion.getLesionTypeIdentifier();
                // A row of the same type only counts if the lesion's own entry has no lesion
                // there, so two lesions of one entry never share a row.
                if (currentTypeIdentifier == typeIdentifier && isMTLPositionEmpty(lesion, i)) {
                    return i;
                }
            }
            if (targetLesionList) {
                return lastTargetLine + 1;
            } else {
                return lastNonTargetLine + 1;
            }
        }
        return -1;
    }

    /**
     * Scans the rows below the lesion and returns the first row that is empty in every entry. When
     * onlyEmpty is false, it can also return an earlier row whose first lesion has the same type.
     * A row past the highest row is always empty, so the loop ends there; -1 means there are no
     * entries.
     */
    public int getLowerCompatibleLesionPosition(MeasureTrackerLesion lesion, boolean onlyEmpty) {
        if (entries != null && !entries.isEmpty()) {
            for (int i = lesion.getPosition() + 1; i < Integer.MAX_VALUE; i++) {
                MeasureTrackerLesion currentLesion = null;
                for (MeasureTrackerEntry entry : entries) {
                    currentLesion = entry.getLesionAtPosition(i);
                    if (currentLesion != null) {
                        break;
                    }
                }
                if (currentLesion == null) {
                    return i;
                }
                if (!onlyEmpty) {
                    MeasureTrackerLesionTypeIdentifier currentTypeIdentifier = currentLesion.getLesionTypeIdentifier();
                    MeasureTrackerLesionTypeIdentifier typeIdentifier = lesion.getLesionTypeIdentifier();
                    if (currentTypeIdentifier == typeIdentifier) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Shifts every lesion, target and non-target alike.
     */
    public void shiftDownAllLine(int position) {
        shiftDownAllLine(position, false);
    }

    /**
     * Works from the highest row down to position, so each row moves into the row just vacated
     * below it. For example, with position 3 and highest row 5, rows 5, 4 and 3 become 6, 5 and 4,
     * and row 3 is left empty. With onlyNonTarget set, target lesions in those rows stay where
     * they are.
     */
    public void shiftDownAllLine(int position, boolean onlyNonTarget) {
        int maxPosition = getMaxPosition();
        for (int pos = maxPosition; pos >= position; pos--) {
            for (MeasureTrackerEntry entry : entries) {
                MeasureTrackerLesion lesion = entry.getLesionAtPosition(pos);
                if (lesion != null) {
                    if (onlyNonTarget && onlyNonTarget && lesion.isNonTarget()) {
                        lesion.setPosition(lesion.getPosition() + 1);
                    } else if (!onlyNonTarget) {
                        lesion.setPosition(lesion.getPosition() + 1);
                    }
                }
            }
        }
    }

    /**
     * The end row is computed once before the loop, so every lesion of the row goes to the same
     * new row, leaving the original row empty.
     */
    private void moveAllLineToEnd(int position) {
        int endPosition = getMaxPosition() + 1;
        for (MeasureTrackerEntry entry : entries) {
            MeasureTrackerLesion lesion = entry.getLesionAtPosition(position);
            if (lesion != null) {
                lesion.setPosition(endPosition);
            }
        }
    }

    /**
     * The new position is set before the emptiness check, so the moving lesion no longer counts in
     * its old row. If that row becomes empty, the rows below are shifted up to close the gap.
     */
    private void moveLesionToNonTargetSection(MeasureTrackerLesion lesion) {
        if (lesion != null) {
            int oldPosition = lesion.getPosition();
            int newPosition = getHigherCompatibleLesionPosition(lesion, false);
            lesion.setPosition(newPosition);
            if (isLineEmpty(oldPosition)) {
                shiftUpAllLine(oldPosition + 1);
            }
        }
    }

    /**
     * Runs while the lesion still has its non-target flag, which targetLesion changes only
     * afterwards.
     */
    private void moveLesionToTargetSection(MeasureTrackerLesion lesion) {
        if (lesion != null) {
            int oldLastTargetPosition = getLastTargetPosition();
            int oldPosition = lesion.getPosition();
            int newPosition = getHigherCompatibleLesionPosition(lesion, true);
            // When the new row is just past the last target row, the non-target rows from there
            // down are shifted by one to make room. The lesion itself is non-target and may be
            // shifted too, so its old position is read again.
            if (newPosition == oldLastTargetPosition + 1) {
                shiftDownAllLine(newPosition, true);
                oldPosition = lesion.getPosition();
            }
            lesion.setPosition(newPosition);
            if (isLineEmpty(oldPosition)) {
                shiftUpAllLine(oldPosition + 1);
            }
        }
    }

    /**
     * Allowed when the lesion's entry exists and is not the first in sorted order. A lesion that
     * is in no entry gives -1, and the answer is then false.
     */
    public boolean isMoveLeftLesionAvailable(MeasureTrackerLesion lesion) {
        if (lesion != null) {
            MeasureTrackerEntry entry = getEntryContainingLesion(lesion);
            int entryPosition = getPositionOfEntry(entry);
            if (entryPosition != -1 && entryPosition > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the lesion to the previous entry and returns that entry, or null.
     */
    public MeasureTrackerEntry moveLeftLesion(MeasureTrackerLesion lesion) {
        if (isMoveLeftLesionAvailable(lesion)) {
            int position = getPositionOfEntry(getEntryContainingLesion(lesion));
            if (position != -1) {
                return moveLesionToEntry(lesion, position - 1);
            }
        }
        return null;
    }

    /**
     * Allowed when the lesion's entry is not the last in sorted order.
     */
    public boolean isMoveRightLesionAvailable(MeasureTrackerLesion lesion) {
        if (lesion != null) {
            MeasureTrackerEntry entry = getEntryContainingLesion(lesion);
            int entryPosition = getPositionOfEntry(entry);
            if (entryPosition != -1 && entryPosition < getNumberOfEntries() - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the lesion to the next entry and returns that entry, or null.
     */
    public MeasureTrackerEntry moveRightLesion(MeasureTrackerLesion lesion) {
        if (isMoveRightLesionAvailable(lesion)) {
            int position = getPositionOfEntry(getEntryContainingLesion(lesion));
            if (position != -1) {
                return moveLesionToEntry(lesion, position + 1);
            }
        }
        return null;
    }

    /**
     * The destination is resolved before the lesion is removed. Dropping an entry emptied by the
     * move therefore does not change which entry receives the lesion.
     */
    private MeasureTrackerEntry moveLesionToEntry(MeasureTrackerLesion lesion, int entryPosition) {
        MeasureTrackerEntry oldEntry = getEntryContainingLesion(lesion);
        MeasureTrackerEntry newEntry = getEntryByPosition(entryPosition);
        if (oldEntry != null && newEntry != null) {
            oldEntry.removeLesion(lesion);
            if (oldEntry.getLesions().isEmpty()) {
                entries.remove(oldEntry);
            }
            // If the target cell is taken, the lesion goes after the tracker's last target line
            // or its last line, depending on its kind.
            if (newEntry.getLesionAtPosition(lesion.getPosition()) != null) {
                // These positions are computed after the removal, so the lesion's own row no
                // longer counts. Row max + 1 is always empty. Row lastTarget + 1 may hold
                // non-target lesions, which are pushed down one row to free it.
                int newPosition = lesion.isTarget() ? getLastTargetPosition() + 1 : getMaxPosition() + 1;
                if (!isLineEmpty(newPosition)) {
                    shiftDownAllLine(newPosition, true);
                }
                lesion.setPosition(newPosition);
            }
            // When the lesion's row is free in the destination, it keeps its position, so it stays
            // aligned with its row.
            newEntry.addLesion(lesion);
            return newEntry;
        }
        return null;
    }

    /**
     * Sorts the list in place first, so the index agrees with getEntryByPosition. Matching uses
     * equals. Returns -1 for null or an absent entry.
     */
    public int getPositionOfEntry(MeasureTrackerEntry entry) {
        if (entry != null) {
            Collections.sort(entries);
            int cmp = 0;
            for (MeasureTrackerEntry ent : entries) {
                if (ent != null && ent.equals(entry)) {
                    return cmp;
                }
                cmp++;
            }
        }
        return -1;
    }

    /**
     * Returns the entry at the index in sorted order, or null when the index is out of range.
     */
    public MeasureTrackerEntry getEntryByPosition(int position) {
        if (entries != null && position >= 0 && position < entries.size()) {
            Collections.sort(entries);
            return entries.get(position);
        }
        return null;
    }

    /**
     * The measure is queued for removal before the lesion is looked up, so it is queued even when
     * no entry holds the lesion. An entry emptied by the removal is dropped from the list,
     * although it is still returned.
     */
    public MeasureTrackerEntry removeLesion(MeasureTrackerLesion lesion) {
        if (lesion == null) {
            throw new IllegalArgumentException("The provided lesion to remove cannot be null !");
        }
        MeasureTrackerEntry entry = getEntryContainingLesion(lesion);
        addMeasureToRemove(lesion.getMeasure());
        if (entry != null) {
            boolean result = entry.removeLesion(lesion);
            updateModalities();
            if (result) {
                if (entry.getLesions().isEmpty()) {
                    entries.remove(entry);
                }
                return entry;
            }
        }
        return null;
    }

    /**
     * The lesion is moved while it still has its old target flag, because the section moves rely
     * on that flag. The flag is switched only afterwards, and the lesion is renamed last so the
     * L/N prefix matches its new kind.
     */
    public void targetLesion(MeasureTrackerLesion lesion, boolean isTarget) {
        if (lesion == null) {
            throw new IllegalArgumentException("The provided lesion to remove cannot be null !");
        }
        if (!isTarget) {
            moveLesionToNonTargetSection(lesion);
        } else {
            moveLesionToTargetSection(lesion);
        }
        lesion.setTarget(isTarget);
        renameAutomaticallyLesion(lesion);
    }

    /**
     * True only when the lesion's own entry has no lesion at that row. It is false when no entry
     * holds the lesion.
     */
    private boolean isMTLPositionEmpty(MeasureTrackerLesion lesion, int position) {
        boolean isCellEmpty = false;
        MeasureTrackerEntry entry = getEntryContainingLesion(lesion);
        if (entry != null) {
            isCellEmpty = entry.getLesionAtPosition(position) == null;
        }
        return isCellEmpty;
    }

    /**
     * Returns the type identifier of the first lesion found in the row, in entry order, or null
     * for an empty row.
     */
    private MeasureTrackerLesionTypeIdentifier getLesionTypeIdentifier(int position) {
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                MeasureTrackerLesion lesion = entry.getLesionAtPosition(position);
                if (lesion != null) {
                    return lesion.getLesionTypeIdentifier();
                }
            }
        }
        return null;
    }

    /**
     * A row is non-target if any entry has a non-target lesion there; a row can count as both
     * target and non-target.
     */
    public boolean isNonTargetPosition(int position) {
        boolean isNonTargetPosition = false;
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                MeasureTrackerLesion lesion = entry.getLesionAtPosition(position);
                if (lesion != null && lesion.isNonTarget()) {
                    isNonTargetPosition = true;
                    break;
                }
            }
        }
        return isNonTargetPosition;
    }

    /**
     * A row is target if any entry has a target lesion there.
     */
    public boolean isTargetPosition(int position) {
        boolean isTargetPosition = false;
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                MeasureTrackerLesion lesion = entry.getLesionAtPosition(position);
                if (lesion != null && lesion.isTarget()) {
                    isTargetPosition = true;
                    break;
                }
            }
        }
        return isTargetPosition;
    }

    /**
     * True when no entry has a lesion in the row, including when there are no entries at all.
     */
    public boolean isLineEmpty(int position) {
        boolean isLineEmpty = true;
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                if (entry.getLesionAtPosition(position) != null) {
                    isLineEmpty = false;
                    break;
                }
            }
        }
        return isLineEmpty;
    }

    /**
     * Returns the lowest row containing a non-target lesion, or -1. renameAutomaticallyLesion
     * counts non-target names from this row.
     */
    public int getFirstNonTargetPosition() {
        int maxPosition = getMaxPosition();
        for (int i = 0; i <= maxPosition; i++) {
            if (isNonTargetPosition(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same as above, but limited to rows whose first lesion has the given type identifier (==).
     */
    public int getFirstNonTargetPosition(MeasureTrackerLesionTypeIdentifier lesionType) {
        int maxPosition = getMaxPosition();
        List<Integer> sameTypePositions = getPositionContainingLesionTypeIdentifier(lesionType);
        for (int i = 0; i <= maxPosition; i++) {
            if (sameTypePositions.contains(i) && isNonTargetPosition(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the given entry, compared by reference, keeps the baseline flag. If it is not in the
     * list, no entry is baseline afterwards. Throws when there are no entries.
     */
    public void setBaselineEntry(MeasureTrackerEntry entry) {
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry ent : entries) {
                ent.setBaseline(ent == entry);
            }
        } else {
            throw new IllegalArgumentException("The provided measure tracker entry to set as baseline doesn't exist !");
        }
    }

    /**
     * Returns the first entry flagged as baseline in list order, or null.
     */
    public MeasureTrackerEntry getBaselineEntry() {
        MeasureTrackerEntry entry = null;
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry ent : entries) {
                if (ent != null && ent.isBaseline()) {
                    entry = ent;
                    break;
                }
            }
        }
        return entry;
    }

    /**
     * Returns the first entry that reports itself as nadir for this identifier, or null.
     */
    public MeasureTrackerEntry getNadirEntry(MeasureTrackerLesionTypeIdentifier identifier) {
        MeasureTrackerEntry entry = null;
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry ent : entries) {
                if (ent != null && ent.isNadir(identifier)) {
                    entry = ent;
                    break;
                }
            }
        }
        return entry;
    }

    /**
     * Multi-line dump for logs, with one line per entry.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MeasureTrackerDataModel dump :\n");
        sb.append(" - ID            = ").append(id).append("\n");
        sb.append(" - DESCRIPTION   = ").append(description).append("\n");
        sb.append(" - BEGIN         = ").append(DateUtilities.calendarToStandardDateAndTimeFormat(beginDate)).append("\n");
        sb.append(" - END           = ").append(DateUtilities.calendarToStandardDateAndTimeFormat(endDate)).append("\n");
        sb.append(" - IS CLOSED     = ").append(isFinished()).append("\n");
        sb.append(" - PROTOCOL      = ").append(protocol).append("\n");
        sb.append(" - PATIENT       = ").append(patient).append("\n");
        sb.append(" - VISIBILITY    = ").append(trackerVisibilityMode).append("\n");
        sb.append(" - CREATOR UID   = ").append(userInstanceUID).append("\n");
        sb.append(" - MODALITIES    = ").append(modalities).append("\n");
        if (entries != null && !entries.isEmpty()) {
            sb.append(" - ENTRIES : ").append("\n");
            for (MeasureTrackerEntry entry : entries) {
                sb.append("   + ").append(entry).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Both trackers must have a begin date, or the call fails.
     */
    @Override
    public int compareTo(MeasureTrackerDataModel o) {
        return getBeginDate().compareTo(o.getBeginDate());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof MeasureTrackerDataModel) {
            MeasureTrackerDataModel track = (MeasureTrackerDataModel) obj;
            // Equality is by id, matching hashCode; a null id equals only the same instance.
            return track == this || (this.id != null && this.id.equals(track.getId()));
        }
        return false;
    }

    /**
     * Hashes only the id, matching equals; a null id gives 31 * 7 + 0 = 217.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        int mult = 31;
        hash = mult * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

    /**
     * May be null until a lesion is removed or the object is read from a stream.
     */
    public List<MeasureDataModel> getMeasuresToRemoved() {
        return listOfRemovedMeasures;
    }

    public List<MeasureTrackerLesion> getNewLesions() {
        return newLesions;
    }

    /**
     * Also records the lesion's modality, so modalities cover unsaved lesions.
     */
    public void addNewLesion(MeasureTrackerLesion lesion) {
        if (newLesions == null) {
            newLesions = new ArrayList<>();
        }
        newLesions.add(lesion);
        addModality(lesion.getModality());
    }

    /**
     * Empties the list in place; the queue of removed measures is not touched.
     */
    public void cleanNewLesionList() {
        if (newLesions != null) {
            newLesions.clear();
        }
    }

    /**
     * Lists distinct non-null identifiers in first-seen order, with duplicates detected by
     * List.contains.
     */
    public List<MeasureTrackerLesionTypeIdentifier> getLesionTypeIdentifiers() {
        List<MeasureTrackerLesionTypeIdentifier> results = new ArrayList<>();
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                List<MeasureTrackerLesionTypeIdentifier> identifiers = entry.getLesionTypeIdentifiers();
                if (identifiers != null && !identifiers.isEmpty()) {
                    for (MeasureTrackerLesionTypeIdentifier identifier : identifiers) {
                        if (identifier != null && !results.contains(identifier)) {
                            results.add(identifier);
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * Returns the identifier of the first lesion found in the row, in entry order.
     */
    public MeasureTrackerLesionTypeIdentifier getLesionTypeIdentifierAtPosition(int position) {
        MeasureTrackerLesionTypeIdentifier identifier = null;
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                MeasureTrackerLesion lesion = entry.getLesionAtPosition(position);
                if (lesion != null) {
                    identifier = lesion.getLesionTypeIdentifier();
                    break;
                }
            }
        }
        return identifier;
    }

    /**
     * Lists rows whose first lesion has an identical identifier (==); empty rows are skipped. The
     * highest row is recomputed on every pass of the loop.
     */
    public List<Integer> getPositionContainingLesionTypeIdentifier(MeasureTrackerLesionTypeIdentifier identifier) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i <= getMaxPosition(); i++) {
            MeasureTrackerLesionTypeIdentifier currentIdentitifer = getLesionTypeIdentifierAtPosition(i);
            if (currentIdentitifer != null) {
                if (currentIdentitifer == identifier) {
                    positions.add(i);
                }
            }
        }
        return positions;
    }

    /**
     * One element per pending new lesion, in order. A lesion without a measure contributes null.
     */
    public List<MeasureDataModel> getUnsavedMeasures() {
        List<MeasureDataModel> list = new ArrayList<>();
        if (newLesions != null) {
            for (MeasureTrackerLesion lesion : newLesions) {
                list.add(lesion.getMeasure());
            }
        }
        return list;
    }

    /**
     * Appends without checking for duplicates, so removing the same lesion twice queues its
     * measure twice.
     */
    void addMeasureToRemove(MeasureDataModel measure) {
        if (listOfRemovedMeasures == null) {
            listOfRemovedMeasures = new ArrayList<>();
        }
        listOfRemovedMeasures.add(measure);
    }

    /**
     * Concatenates each entry's measures in entry order.
     */
    public List<MeasureDataModel> getAllMeasures() {
        List<MeasureDataModel> measures = new ArrayList<>();
        if (entries != null && !entries.isEmpty()) {
            for (MeasureTrackerEntry entry : entries) {
                List<MeasureDataModel> entryMeasures = entry.getAllMeasures();
                if (entryMeasures != null && !entryMeasures.isEmpty()) {
                    measures.addAll(entryMeasures);
                }
            }
        }
        return measures;
    }

    /**
     * Copies the summary fields, then updates each entry of this model in place from the entry of
     * the other model matched by equalsIgnoreId. Entries found only in the other model are not
     * added, and unmatched entries here are kept.
     */
    public void update(final MeasureTrackerDataModel model) {
        if (model == null) {
            throw new IllegalArgumentException("Unable to update the current model with a null value!");
        }
        updateSumUp(model);
        for (final MeasureTrackerEntry entry : this.entries) {
            MeasureTrackerEntry corrEntry = IterableUtils.find(model.entries, new Predicate<MeasureTrackerEntry>() {
                @Override
                public boolean evaluate(MeasureTrackerEntry object) {
                    return object.equalsIgnoreId(entry);
                }
            });
            if (corrEntry != null) {
                entry.update(corrEntry);
            }
        }
    }

    /**
     * Copies references, so the dates, patient and modalities set become shared with the other
     * model. The entries, server name, user instance name and the lists of new and removed
     * measures are not copied.
     */
    public void updateSumUp(MeasureTrackerDataModel model) {
        if (model == null) {
            throw new IllegalArgumentException("Unable to update the current model with a null value!");
        }
        this.id = model.id;
        this.beginDate = model.beginDate;
        this.endDate = model.endDate;
        this.description = model.description;
        this.protocol = model.protocol;
        this.patient = model.patient;
        this.trackerVisibilityMode = model.trackerVisibilityMode;
        this.userInstanceUID = model.userInstanceUID;
        this.modalities = model.modalities;
    }

    /**
     * Reads the fields in the same order that writeObject writes them, after seeking the start
     * tag.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        try {
            seek(ois, "s" + serialTagName);
            String serialTag = "e" + serialTagName;
            this.id = (String) getNextObject(ois, serialTag);
            this.description = (String) getNextObject(ois, serialTag);
            long time;
            this.beginDate = null;
            try {
                time = (long) getNextObject(ois, serialTag);
                // A stored 0 means the date was null, so a date exactly at the epoch is read back
                // as null.
                if (time != 0) {
                    this.beginDate = new GregorianCalendar();
                    this.beginDate.setTimeInMillis(time);
                }
            } catch (Throwable ex) {
            }
            this.endDate = null;
            try {
                time = (long) getNextObject(ois, serialTag);
                if (time != 0) {
                    this.endDate = new GregorianCalendar();
                    this.endDate.setTimeInMillis(time);
                }
            } catch (Throwable ex) {
            }
            this.protocol = MeasureTrackerProtocol.valueOf((String) getNextObject(ois, serialTag));
            Patient p = new Patient();
            // The patient is kept only when filling it from the stream succeeds; otherwise the
            // field is left unchanged.
            if (p.fillFromOIS(ois, 5)) {
                this.patient = p;
            }
            // Each list is preceded by its element count; a count of 0 or less reads no elements.
            int nbEntries = (int) getNextObject(ois, serialTag);
            this.entries = new ArrayList<>();
            if (nbEntries > 0) for (int i = 0; i < nbEntries; i++)
                this.entries.add((MeasureTrackerEntry) getNextObject(ois, serialTag));
            int nbMeasures = (int) getNextObject(ois, serialTag);
            this.listOfRemovedMeasures = new ArrayList<>();
            if (nbMeasures > 0) for (int i = 0; i < nbMeasures; i++)
                this.listOfRemovedMeasures.add((MeasureDataModel) getNextObject(ois, serialTag));
            int nbLesions = (int) getNextObject(ois, serialTag);
            this.newLesions = new ArrayList<>();
            if (nbLesions > 0) for (int i = 0; i < nbLesions; i++)
                this.newLesions.add((MeasureTrackerLesion) getNextObject(ois, serialTag));
            this.serverName = (String) getNextObject(ois, serialTag);
            String preMFUv3ErrorMsg = "Field {} not present, maybe connected to a preMFUv3 server ";
            try {
                // Reset before reading, so if the trailing fields are absent the tracker ends up
                // with an empty modality set.
                this.modalities = new HashSet<>();
                this.trackerVisibilityMode = MeasureTrackerVisibilityMode.getFromName((String) getNextObject(ois, serialTag));
                this.userInstanceUID = (String) getNextObject(ois, serialTag);
                this.userInstanceName = (String) getNextObject(ois, serialTag);
                int nbModalities = (int) getNextObject(ois, serialTag);
                if (nbModalities > 0) for (int i = 0; i < nbModalities; i++)
                    this.modalities.add((String) getNextObject(ois, serialTag));
            } catch (Throwable e) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Field(s) not present, maybe connected to a preMFUv3 server");
                }
                if (e instanceof EndTAGException) {
                    throw e;
                }
            }
            // Seeks the end tag so the stream is positioned after this object.
            seek(ois, serialTag);
        } catch (EOFException | OptionalDataException eof) {
            throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
        } catch (EndTAGException e) {
        } catch (Throwable t) {
            LOGGER.error("In " + serialTagName, t);
        }
    }

    /**
     * Layout: start tag, id, description, begin and end dates as milliseconds (0 for null),
     * protocol name and patient. Then come entries, removed measures and new lesions, each
     * preceded by its count. Then server name, visibility name (or null), creator UID and name,
     * count-prefixed modalities, and the end tag.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
        oos.writeObject(new TAG("s" + serialTagName));
        oos.writeObject(this.id);
        oos.writeObject(this.description);
        oos.writeObject(this.beginDate != null ? this.beginDate.getTimeInMillis() : 0);
        oos.writeObject(this.endDate != null ? this.endDate.getTimeInMillis() : 0);
        // The protocol and the patient must be non-null here.
        oos.writeObject(this.protocol.name());
        this.patient.writeToOOS(oos);
        // A null or empty list is written as a count of 0, so readObject rebuilds it as an empty
        // list.
        if (this.entries != null && !this.entries.isEmpty()) {
            oos.writeObject(this.entries.size());
            for (MeasureTrackerEntry entry : this.entries) {
                oos.writeObject(entry);
            }
        } else {
            oos.writeObject(0);
        }
        if (this.listOfRemovedMeasures != null && !this.listOfRemovedMeasures.isEmpty()) {
            oos.writeObject(this.listOfRemovedMeasures.size());
            for (MeasureDataModel measure : this.listOfRemovedMeasures) {
                oos.writeObject(measure);
            }
        } else {
            oos.writeObject(0);
        }
        if (this.newLesions != null && !this.newLesions.isEmpty()) {
            oos.writeObject(this.newLesions.size());
            for (MeasureTrackerLesion lesion : this.newLesions) {
                oos.writeObject(lesion);
            }
        } else {
            oos.writeObject(0);
        }
        oos.writeObject(serverName);
        // A null visibility is written as null; getFromName decides what that becomes on reading.
        oos.writeObject(this.trackerVisibilityMode != null ? this.trackerVisibilityMode.name() : null);
        oos.writeObject(this.userInstanceUID);
        oos.writeObject(this.userInstanceName);
        if (this.modalities != null && !this.modalities.isEmpty()) {
            oos.writeObject(this.modalities.size());
            for (String modality : this.modalities) {
                oos.writeObject(modality);
            }
        } else {
            oos.writeObject(0);
        }
        oos.writeObject(new TAG("e" + serialTagName));
    }
}
