/*
 * Represents one dated time point of a measure tracker: an id, an entry date, a baseline flag, its
 * lesions and the lesion types for which it is the nadir. The lesion list is re-sorted by the
 * lesions' own ordering after each add or move. Moves swap positions with a neighbour chosen
 * through a MeasureTrackerDataModel, which also renames both lesions. equals and compareTo use the
 * entry date truncated to the day. Serialization writes tagged fields and a lesion count; nadir
 * identifiers are transient and come back empty after a read.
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
import java.util.List;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.db.TMSerialiser;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomStudy;
import lorratec.util.DateUtilities;

public class MeasureTrackerEntry extends TMSerialiser implements Comparable<MeasureTrackerEntry>{

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static final long serialVersionUID = 2415247597623373539L;

	private static final String serialTagName = MeasureTrackerEntry.class.getName();

	private String id = null;

	private Calendar entryDate;

	private boolean isBaseline;

	/**
	 * Transient, so it is not written; readObject sets a fresh empty list because a transient
	 * field is left null after deserialization. Holds each identifier at most once (see setNadir).
	 */
	private transient List<MeasureTrackerLesionTypeIdentifier> nadirIdentifiers = new ArrayList<>();

	/**
	 * Can be null after setLesions(null) or after a read that fails before the list is rebuilt,
	 * which is why most methods below check for null.
	 */
	private List<MeasureTrackerLesion> lesions = new ArrayList<>();

	private Calendar validationDate;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Baseline wins over nadir: an entry that is both returns "BASELINE"; the result is null when
	 * it is neither.
	 */
	public String getDisplayTag(MeasureTrackerLesionTypeIdentifier identifier) {
		if (isBaseline())
			return "BASELINE";
		if (isNadir(identifier))
			return "NADIR";
		return null;
	}

	public void setEntryDate(Calendar date) {
		this.entryDate = date;
	}

	public Calendar getEntryDate() {
		return entryDate;
	}

	public String getEntryDateString() {
		return DateUtilities.calendarToStandardDateFormat(getEntryDate());
	}

	public void setBaseline(boolean isBaseline) {
		this.isBaseline = isBaseline;
	}

	public boolean isBaseline() {
		return isBaseline;
	}

	/**
	 * Adding an identifier already present, or removing one that is not present, leaves the list
	 * unchanged.
	 */
	public void setNadir(MeasureTrackerLesionTypeIdentifier identifier, boolean isNadir) {
		if (isNadir && !nadirIdentifiers.contains(identifier))
			nadirIdentifiers.add(identifier);
		else if (!isNadir)
			nadirIdentifiers.remove(identifier);
	}

	public void clearNadirs() {
		nadirIdentifiers.clear();
	}

	public boolean isNadir(MeasureTrackerLesionTypeIdentifier identifier) {
		return nadirIdentifiers.contains(identifier);
	}

	public void setLesions(List<MeasureTrackerLesion> lesions) {
		this.lesions = lesions;
	}

	public List<MeasureTrackerLesion> getLesions() {
		return lesions;
	}

	/**
	 * ALL selects every lesion; any other identifier must be the same instance as the lesion's
	 * (==). Always returns a new list, empty when nothing matches or when the lesion list is null
	 * or empty.
	 */
	public List<MeasureTrackerLesion> getLesionsByIdentifier(MeasureTrackerLesionTypeIdentifier identifier) {
		List<MeasureTrackerLesion> lesions = new ArrayList<>();
		if (this.lesions != null && !this.lesions.isEmpty()) {
			for (MeasureTrackerLesion lesion : this.lesions) {
				if (identifier == MeasureTrackerLesionTypeIdentifier.ALL || (identifier == lesion.getLesionTypeIdentifier())) {
					lesions.add(lesion);
				}
			}
		}
		return lesions;
	}

	public void addLesion(MeasureTrackerLesion lesion) {
		if (lesion != null) {
			if (lesions == null)
				lesions = new ArrayList<>();
			lesions.add(lesion);
			// Re-sorting after every add keeps the list in the lesions' natural order, so
			// iteration and toString follow that order.
			Collections.sort(lesions);
		}
	}

	public boolean removeLesion(MeasureTrackerLesion lesion) {
		if (lesions == null || lesions.isEmpty())
			return false;
		// Removal uses the lesion's equals and drops only the first match.
		return lesions.remove(lesion);
	}

	public boolean areAllLesionMeasureOfTheSameType() {

		// Compares each measure's master value type with the first one by ==; the result is true
		// for a null or empty list. Example: types A, A, B return false at the third lesion, while
		// A, A returns true.
		if(lesions != null && !lesions.isEmpty()) {
			MeasureValueType referenceType = null;
			for(MeasureTrackerLesion lesion : lesions) {
				MeasureDataModel measure = lesion.getMeasure();
				//Check the first one to set the reference type
				if(referenceType == null)
					referenceType = measure.getMasterValueType();
					//After, check that any lesions has the same type as the reference one
				else if(referenceType != measure.getMasterValueType())
					return false;
			}
		}
		return true;
	}

	public MeasureValueType getGlobalMeasureValueType() {

		// Returns the shared master value type, or null when the list is empty or the types
		// differ.
		if(areAllLesionMeasureOfTheSameType() && (lesions !=null && !lesions.isEmpty()))
			return lesions.get(0).getMeasure().getMasterValueType();

		return null;
	}


	public List<MeasureDataModel> getAllMeasures() {
		List<MeasureDataModel> measures = new ArrayList<>();
		if (lesions != null && !lesions.isEmpty()) {
			for (MeasureTrackerLesion lesion : lesions) {
				MeasureDataModel measure = lesion.getMeasure();
				// Lesions without a measure are skipped, so the result can be shorter than the
				// lesion list.
				if (measure != null)
					measures.add(measure);
			}
		}
		return measures;
	}

	public boolean isSameStudy(dicomStudy ds) {
		// Returns true only when the application's reference frame is a BorneGUI and the lesion at
		// the highest position has an annotated slice whose element resolves to an ElMM of the
		// same study as ds; every other case returns false.
		if (ds != null && thisLorratecApplication.getReferenceFrame() != null && thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
			String lastElId = getLastElId();
			if (lastElId != null) {
				BorneGUI bg = (BorneGUI)thisLorratecApplication.getReferenceFrame();
				ElMM elmm = bg.getElMMfromElId(lastElId);
				return (elmm != null && elmm.isSameStudy(ds));
			}
		}
		return false;
	}

	/**
	 * This method returns true if the provided measure is found in the current collection of {@link MeasureTrackerLesion}<br>
	 * If a {@link MeasureTrackerLesion} contains the same measure, it means also that the {@link MeasureTrackerLesion} is the same
	 *
	 * @param lesion
	 * @return
	 */
	public boolean containsMeasure(MeasureTrackerLesion lesion) {
		if (lesion == null)
			return false;
		if (lesions != null && !lesions.isEmpty()) {
			for (MeasureTrackerLesion les : lesions) {
				// Compares measures with equals, so a different lesion object holding an equal
				// measure also counts as contained.
				if (les.getMeasure().equals(lesion.getMeasure()))
					return true;
			}
		}
		return false;
	}

	/**
	 * This method returns true if the provided {@link MeasureTrackerLesion} can be moved to an upper position in the current collection of {@link MeasureTrackerLesion}<br>
	 * For example, a lesion already at the first position has no upper position where to make a switch between 2 lesions<br>
	 *
	 * @param lesion
	 * @param model
	 * @return
	 */
	public boolean isMoveUpLesionAvailable(MeasureTrackerLesion lesion, MeasureTrackerDataModel model) {

		if(lesion.getPosition()<=0){
			return false;
		}
		else if (lesion.isNonTarget() && lesion.isNonTarget() && lesion.getPosition() == model.getFirstNonTargetPosition()){
			return false;
		}

		// Scans upward from the slot just above. An occupied slot of the same type allows the
		// move, and so does an empty slot whose type in the model is unset or the same; slots of
		// another type are skipped. Example: a target lesion at 3, with a non-target at 2 and a
		// target at 1, returns true at 1.
		for (int i = lesion.getPosition() - 1; i >= 0; i--) {
			MeasureTrackerLesion currentLesion = getLesionAtPosition(i);

			if (currentLesion != null) {
				MeasureTrackerLesionTypeIdentifier currentTypeIdentifier = currentLesion.getLesionTypeIdentifier();
				MeasureTrackerLesionTypeIdentifier typeIdentifier = lesion.getLesionTypeIdentifier();
				if (currentTypeIdentifier == typeIdentifier)
					return true;
				// A lesion of a different type occupies this position, keep looking higher
				continue;
			}
			else {
				MeasureTrackerLesionTypeIdentifier globalType = model.getLesionTypeIdentifierAtPosition(i);
				if (globalType == null)
					return true;
				if (globalType == lesion.getLesionTypeIdentifier())
					return true;
			}
		}
		return false;
	}

	public void moveUpLesion(MeasureTrackerDataModel model, MeasureTrackerLesion lesion) {
		if(lesion == null){
			throw new IllegalArgumentException("The provided lesion cannot be null !");
		}

		if (isMoveUpLesionAvailable(lesion, model)) {

			int currPosition = lesion.getPosition();
			// The destination comes from the model and may differ from the slot the availability
			// scan found; -1 means there is no compatible slot, and the entry is left unchanged.
			int destPosition = model.getUpperCompatibleLesionPosition(lesion);
			if (destPosition == -1)
				return;

			// Swap: the lesion occupying the destination, if any, takes the current position. Both
			// positions are set before either rename call, so each rename sees the swapped
			// positions.
			MeasureTrackerLesion upLesion = getLesionAtPosition(destPosition);
			if(upLesion !=null){
				upLesion.setPosition(currPosition);
			}

			lesion.setPosition(destPosition);

			//Rename the entry
			if(upLesion != null){
				model.renameAutomaticallyLesion(upLesion);
			}
			model.renameAutomaticallyLesion(lesion);

			// Re-sort so the list order follows the lesions' ordering after the position change.
			Collections.sort(lesions);
		}
	}

	/**
	 * A non-target lesion may move down only while its position does not exceed the model's
	 * getMaxOtherPosition for it.
	 */
	public boolean isMoveDownLesionAvailable(MeasureTrackerDataModel model, MeasureTrackerLesion lesion) {
		// Target lesions can always be moved down
		return (lesion.isTarget() || lesion.getPosition() <= model.getMaxOtherPosition(lesion));
	}

	public void moveDownLesion(MeasureTrackerDataModel model, MeasureTrackerLesion lesion) {

		if(lesion == null){
			throw new IllegalArgumentException("The provided lesion cannot be null !");
		}

		if (isMoveDownLesionAvailable(model, lesion)) {

			int currPosition = lesion.getPosition();
			// The model picks the lower slot; the swap, rename and re-sort steps then mirror
			// moveUpLesion.
			int destPosition = model.getLowerCompatibleLesionPosition(lesion, false);

			MeasureTrackerLesion downLesion = getLesionAtPosition(destPosition);

			if(downLesion != null){
				downLesion.setPosition(currPosition);
			}

			lesion.setPosition(destPosition);

			//Rename the entry
			if(downLesion != null){
				model.renameAutomaticallyLesion(downLesion);
			}
			model.renameAutomaticallyLesion(lesion);

			Collections.sort(lesions);
		}
	}

	public boolean isLesionPositionExisting(int position, MeasureTrackerLesionTypeIdentifier identifier) {
		// Only lesions of the given type are checked; ALL checks every lesion.
		List<MeasureTrackerLesion> lesions = getLesionsByIdentifier(identifier);
		if (lesions != null && !lesions.isEmpty()) {
			for (MeasureTrackerLesion lesion : lesions) {
				if (lesion.getPosition() == position)
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first lesion in list order with that position, or null.
	 */
	public MeasureTrackerLesion getLesionAtPosition(int position) {
		MeasureTrackerLesion foundLesion = null;
		if (lesions != null && !lesions.isEmpty()) {
			for (MeasureTrackerLesion lesion : lesions) {
				if (lesion.getPosition() == position) {
					foundLesion = lesion;
					break;
				}
			}
		}
		return foundLesion;
	}

	public int getMaxPosition() {
		// Stays -1 for a null or empty list.
		int maxPosition = -1;
		if (lesions != null && !lesions.isEmpty()) {
			for (MeasureTrackerLesion lesion : lesions) {
				if (lesion.getPosition() > maxPosition)
					maxPosition = lesion.getPosition();
			}
		}
		return maxPosition;
	}

    public int getLastTargetPosition(){
		int maxPosition = -1;
		if (lesions != null && !lesions.isEmpty()) {
			for (MeasureTrackerLesion lesion : lesions) {
				if (lesion.isTarget()){
                    maxPosition = Math.max(maxPosition, lesion.getPosition());
                }
			}
		}
		return maxPosition;
	}

    /**
     * Counts every lesion whose isTarget is false; the result is -1 if there is none.
     */
    public int getLastNonTargetPosition(){
        int maxPosition = -1;
        if (lesions != null && !lesions.isEmpty()) {
            for (MeasureTrackerLesion lesion : lesions) {
                if (!lesion.isTarget()){
                    maxPosition = Math.max(maxPosition, lesion.getPosition());
                }
            }
        }
        return maxPosition;
    }

	/**
	 * Returns the element id of the annotated slice of the lesion with the highest position, or null
	 * @return
	 */
	String getLastElId() {
		MeasureTrackerLesion lesion = getLesionAtPosition(getMaxPosition());
		if (lesion != null) {
			SliceModel model = lesion.getMeasure().getAnnotatedSliceModel();
			if (model != null)
				return model.getElId();
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MeasureTrackerEntry) {
			MeasureTrackerEntry mte = (MeasureTrackerEntry)obj;
			// Entries are equal when both dates are null or fall on the same calendar day, and
			// both ids are null or equal; time of day, baseline flag and lesions are ignored.
			// Example: two entries with id "7" dated 09:00 and 17:30 on the same day are equal.
			return ( (mte.entryDate == entryDate || (mte.entryDate != null && entryDate != null) && DateUtils.truncatedEquals(mte.entryDate, entryDate, Calendar.DATE)) && (mte.id == id || (mte.id != null) && mte.id.equals(id)));
		}
		return false;
	}

	public boolean equalsIgnoreId(MeasureTrackerEntry mte) {
		// Like equals on the date, but compares the baseline flag instead of the id.
		return ( mte.entryDate == entryDate ||  (mte.entryDate != null) && DateUtils.truncatedEquals(mte.entryDate, entryDate, Calendar.DATE)) && mte.isBaseline == isBaseline;
	}

	/**
	 * This method return the matching MeasureTracker position if the provided lesion if found and equal by name, type and master value type
	 * Return -1 if not found !
	 * @param lesionToCheck
	 * @return
	 */
	public int getLesionPositionByName(MeasureTrackerLesion lesionToCheck){
		if (lesionToCheck != null && lesions != null && !lesions.isEmpty()) {
			for (MeasureTrackerLesion lesion : lesions) {
				// Names match ignoring case, while measure type and master value type must be
				// identical (==); the first match in list order wins.
				if (lesion.getName().equalsIgnoreCase(lesionToCheck.getName()) &&
						lesion.getMeasure().getType() == lesionToCheck.getMeasure().getType() &&
						lesion.getMeasure().getMasterValueType() == lesionToCheck.getMeasure().getMasterValueType()) {
					return lesion.getPosition();
				}
			}
		}
		return -1;
	}

	@Override
	public int hashCode() {
		int prime = 19;
		int result = 1;
		// With result starting at 1, this gives 1 + 19 * 1 + the date's hash, i.e. 20 plus the
		// Calendar hash, or 20 for a null date.
		result += prime * result + ((entryDate == null) ? 0 : entryDate.hashCode());
		return result;
	}

	@Override
	public int compareTo(MeasureTrackerEntry o) {
		// Compares at day precision, so two dates on the same day return 0; the result is -1
		// whenever either date is null.
		if (entryDate != null && o.entryDate != null)
			return DateUtils.truncatedCompareTo(entryDate, o.entryDate, Calendar.DATE);
		return -1;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MEASURE TRACKER ENTRY : ");
		sb.append("ID = ").append(id).append(" - ");
		sb.append("BEGIN = ").append(DateUtilities.calendarToStandardDateAndTimeFormat(entryDate)).append(" - ");
		sb.append("IS BASELINE = ").append(isBaseline).append(" - ");
		sb.append("IS NADIR = ");
		// Each nadir label is followed by ", ", including the last.
		for (MeasureTrackerLesionTypeIdentifier id : nadirIdentifiers)
			sb.append(id.getLabel()).append(", ");
		sb.append("\n");
		if (lesions != null && !lesions.isEmpty()) {
			for (MeasureTrackerLesion lesion : lesions) {
				sb.append("     # ").append(lesion).append("\n");
			}
		}
		return sb.toString();
	}

	public void update(MeasureTrackerEntry model) {
		if (model == null)
			return;
		// Copies only id, entry date and baseline flag; the lesion list object and the nadir
		// identifiers stay this entry's own.
		id = model.id;
		entryDate = model.entryDate;
		isBaseline = model.isBaseline;
		entryDate = model.entryDate;
		// Update the correlated MeasureTrackerLesions as well
		for (final MeasureTrackerLesion lesion : lesions) {
			MeasureTrackerLesion corrLesion = IterableUtils.find(model.lesions, new Predicate<MeasureTrackerLesion>() {
				@Override
				public boolean evaluate(MeasureTrackerLesion object) {
					return object.equalsIgnoreId(lesion);
				}
			});

			if (corrLesion != null)
				lesion.update(corrLesion);
		}
	}

	public List<MeasureTrackerLesionTypeIdentifier> getLesionTypeIdentifiers() {
		List<MeasureTrackerLesionTypeIdentifier> results = new ArrayList<>();
		if (lesions != null && !lesions.isEmpty()) {
			for (MeasureTrackerLesion lesion : lesions) {
				MeasureTrackerLesionTypeIdentifier identifier = lesion.getLesionTypeIdentifier();
				// Collects distinct identifiers in first-seen order; lesions without an identifier
				// are skipped.
				if (identifier != null && !results.contains(identifier))
					results.add(identifier);
			}
		}
		return results;
	}

	// SERIALIZATION METHODS

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// EOF and optional-data errors become ClassNotFoundException. EndTAGException is swallowed
		// without logging and any other Throwable is only logged; both leave the fields not read
		// yet at their defaults, so lesions can stay null.
		try {
			seek(ois, "s" + serialTagName);
			String serialTag = "e" + serialTagName;

			// Fields are read in the order writeObject wrote them: id, entry date millis,
			// validation date millis, baseline flag, lesion count, then each lesion.
			id = (String)getNextObject(ois, serialTag);

			entryDate = null;
			try {
				long time = (long)getNextObject(ois, serialTag);
				// A value of 0 millis stands for a null date, matching the 0L writeObject writes
				// for one; any failure reading or casting the value is swallowed, and the date
				// stays null.
				if (time != 0) {
					entryDate = new GregorianCalendar();
					entryDate.setTimeInMillis(time);
				}
			} catch (Throwable e) {}

			// Same pattern as the entry date: a zero value or any swallowed failure leaves
			// validationDate null.
			validationDate = null;
			try {
				long time = (long)getNextObject(ois, serialTag);
				if (time != 0) {
					validationDate = new GregorianCalendar();
					validationDate.setTimeInMillis(time);
				}
			} catch (Throwable e) {}

			isBaseline = (boolean)getNextObject(ois, serialTag);

			int nbLesions = (int)getNextObject(ois, serialTag);

			// A new list is built on every read that gets this far; a count of zero or less gives
			// an empty list.
			lesions = new ArrayList<>();

			if (nbLesions > 0) {
				for (int i = 0;i < nbLesions; i++)
					lesions.add((MeasureTrackerLesion)getNextObject(ois, serialTag));
			}
			seek(ois, serialTag);
		} catch (EOFException | OptionalDataException eof) {
			throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
		} catch (EndTAGException e) {
		} catch (Throwable t) {
			// Deserialisation not possible... log and go on
			LOGGER.error("In " + serialTagName, t);
		}

		// Runs on every path that does not throw, since the transient list would otherwise be
		// null.
		nadirIdentifiers = new ArrayList<>();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
		oos.writeObject(new TMSerialiser.TAG("s" + serialTagName));

		oos.writeObject(id);
		// A null date is written as 0L, which readObject turns back into null.
		oos.writeObject(entryDate != null ? entryDate.getTimeInMillis() : 0L);
		// The validation date slot always receives 0, whatever validationDate holds.
		oos.writeObject(0);
		oos.writeObject(isBaseline);

		// A null or empty list is written as count 0 with no lesions, so it reads back as an empty
		// list.
		if (lesions != null && !lesions.isEmpty()) {
			oos.writeObject(lesions.size());
			for (MeasureTrackerLesion lesion : lesions)
				oos.writeObject(lesion);
		}
		else
			oos.writeObject(0);

		oos.writeObject(new TMSerialiser.TAG("e" + serialTagName));
	}

}
