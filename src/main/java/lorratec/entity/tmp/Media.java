/*
 * Holds a publishing job that groups media items, each tied to an element ID, and folds their
 * states into one media state. The scheduling checks (mustBeQueued and the may/must-be methods)
 * first recompute every item's own state, then run computeMediaState, so their answers follow the
 * latest item states. The same state, the items' filters and their deadlines feed the int-path
 * property lookups used for display text. Custom writeObject and readObject put the fields between
 * start and end tags in a fixed order that both methods must keep in step.
 */
package lorratec.entity.tmp;

import com.lorratec.log.factory.LoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.db.Doctor;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.TMSerialiser;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.generic.AnonymousInfo;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.VectorPropertiesAdapter;
import lorratec.util.triple;

public class Media extends TMSerialiser implements IProperties {
	static final long serialVersionUID = 87654321L;
	private static final Logger LOGGER = LoggerFactory.getInstance()
			.getDefaultLogger();

	/**
	 * Limit checked by wasLastPrintAttempt: after three calls to newPrintAttempt, the media counts
	 * as on its last attempt.
	 */
	public static final int MAX_NUMBER_OF_PRINT_ATTEMPTS = 3;

	/**
	 * Stays -1 until set or computed; computeMediaState also yields -1 when there are no items.
	 */
	private int state = -1;
	private String layoutName;
	private Doctor referring;
	private int nbCopies = 1;
	private int mediaI = -1;
	private int queue;
	private Vector<MediaItem> mediaItems = null;
	private String name;
	private String language;
	/**
	 * A negative value means no estimate, and toString then leaves the size out.
	 */
	private long sizeEstimation = -1;

	private AnonymousInfo anonymizationInfo;

	/**
	 * Not written by writeObject, so a deserialized or copied media starts again at zero attempts.
	 */
	private int numberOfPrintAttempts;

	private String user;
	private String osUser;
	private String userEntity;
	private String userIp;

	public Media() {
		mediaItems = new Vector<MediaItem>();
	}

	public void setState(int newState) {
		state = newState;
	}

	public int getState() {
		return state;
	}

	public int getNbItems() {
		return mediaItems.size();
	}

	/**
	 * Items in state 5 are marked deleted by deleteElement; they keep their state and are not
	 * flagged as changed.
	 */
	public void setGlobalState(int newState) {
		state = newState;
		for (int i = 0; i < mediaItems.size(); i++) {
			if (mediaItems.elementAt(i).getState() != 5) {
				mediaItems.elementAt(i).setState(newState);
				mediaItems.elementAt(i).setStateChanged(true);
			}
		}
	}

	/**
	 * Passing null for elIds updates every non-deleted item. Otherwise only items whose element ID
	 * is in elIds change, but the media's own state is always set.
	 */
	public void setGlobalState(int newState, Vector elIds) {
		state = newState;
		for (int i = 0; i < mediaItems.size(); i++) {
			if (mediaItems.elementAt(i).getState() != 5) {
				MediaItem mi = mediaItems.elementAt(i);
				if (elIds == null || elIds.contains(mi.getElementID())) {
					mi.setState(newState);
					mi.setStateChanged(true);
				}
			}
		}
	}

	public void setCompletionTime(Calendar time) {
		for (int i = 0; i < mediaItems.size(); i++) {
			mediaItems.elementAt(i).setCompletionTime(time);
		}
	}

	/*
	 * to return the latest of the completiontimes
	 */
	public Calendar getCompletionTime() {
		// Keeps the latest non-null item completion time. If no item has one, or there are no
		// items, the result is null.
		Calendar c = null;
		for (int i = 0; i < mediaItems.size(); i++) {
			Calendar completionTime = mediaItems.elementAt(i)
					.getCompletionTime();
			if (completionTime != null) {
				if ((c != null && c.before(completionTime)) || (c == null)) {
					c = completionTime;
				}
			}
		}
		return c;
	}

	public void setLayoutName(String newLayoutName) {
		layoutName = newLayoutName;
	}

	public String getLayoutName() {
		return layoutName;
	}

	public void setName(String newName) {
		name = newName;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the anonymizationInfo
	 */
	public AnonymousInfo getAnonymisationInfo() {
		return anonymizationInfo;
	}

	/**
	 * @param anonymousInfo
	 *            the anonymizationInfo to set
	 */
	public void setAnonymisationInfo(AnonymousInfo anonymousInfo) {
		this.anonymizationInfo = anonymousInfo;
	}

	public void setReferringPhysician(Doctor newReferring) {
		referring = newReferring;
	}

	public Doctor getRef() {
		return referring;
	}

	public void setNbCopies(int newNbCopies) {
		nbCopies = newNbCopies;
	}

	public int getNbCopies() {
		return nbCopies;
	}

	public void setMediaI(int newMediaI) {
		mediaI = newMediaI;
	}

	public int getMediaI() {
		return mediaI;
	}

	public void setQueue(int newQueue) {
		queue = newQueue;
	}

	public int getQueue() {
		return queue;
	}

	public Vector<MediaItem> getMediaItems() {
		return mediaItems;
	}

	/**
	 * The media state is recomputed at once, so any state set earlier is overwritten whenever an
	 * item is added.
	 */
	public void addMediaItem(MediaItem newItem) {
		mediaItems.addElement(newItem);
		computeMediaState(null);
	}

	/**
	 * Adding an ID already present, even one marked deleted, does nothing. A new item copies the
	 * first item's filter, so all items share the filter of the first one added.
	 */
	public void addElement(String elementID) {
		if (containsElement(elementID)) {
			return;
		}
		MediaItem otherItem = null;
		if (!mediaItems.isEmpty()) {
			otherItem = mediaItems.elementAt(0);
		}
		MediaItem mediaItem = new MediaItem();
		mediaItem.setElementID(elementID);
		if (otherItem != null) {
			mediaItem.setFilter(otherItem.getFilter());
		}
		mediaItem.setState(0);
		mediaItem.setArrivalTime(Calendar.getInstance());
		mediaItem.setCompletionTime(null);
		addMediaItem(mediaItem);
	}

	/**
	 * The first item's state seeds the result. Each later item is merged in. An item in 7
	 * overrides anything but 4, and a current 7 gives way only to an item in 4. Otherwise the
	 * ranking is 0, then 6, then 1, 2, 3, 4. For example, states [4, 2, 1] go 4, then 2, then 1,
	 * while [1, 0, 2] become 0 and stay 0. A pair with neither side in 0 to 4 or 6, such as 5 and
	 * 5, keeps the current value.
	 */
	private void computeMediaState(
			Hashtable<String, basicElHeader> listOfElements) {
		int currentMediaState = -1;
		for (int i = 0; i < mediaItems.size(); i++) {
			MediaItem mediaItem = mediaItems.elementAt(i);
			if (currentMediaState == -1) {
				currentMediaState = mediaItem.getState();
			} else if (currentMediaState == 7) {
				if (mediaItem.getState() == 4) {
					currentMediaState = 4;
				}
			} else if (mediaItem.getState() == 7) {
				if (currentMediaState != 4) {
					currentMediaState = 7;
				}
			} else if (currentMediaState != 0
					&& mediaItem.getState() != 0) {
				if (currentMediaState != 6
						&& mediaItem.getState() != 6) {
					if (currentMediaState != 1
							&& mediaItem.getState() != 1) {
						if (currentMediaState != 2
								&& mediaItem.getState() != 2) {
							if (currentMediaState != 3
									&& mediaItem.getState() != 3) {
								if (currentMediaState == 4
										|| mediaItem.getState() == 4) {
									currentMediaState = 4;
								}
							} else {
								currentMediaState = 3;
							}
						} else {
							currentMediaState = 2;
						}
					} else {
						currentMediaState = 1;
					}
				} else {
					// In the 6 case the outcome depends on the item being merged: no completion
					// time gives 6, one set gives 4.
					if (mediaItem.getCompletionTime() == null) {
						currentMediaState = 6;
					} else {
						currentMediaState = 4;
					}
				}
			} else {
				currentMediaState = 0;
			}
		}
		// In state 1, at least one media item must satisfy one of the
		// publishing criteria of the first filter, otherwise fall back to 0
		if (currentMediaState == 1 && listOfElements != null) {
			// Only the first entry of the distinct filters is used. Its criteria are tested
			// against every item until one match is found.
			Vector listOfFilters = getListOfFilters();
			Vector publishingCriteria = null;
			if (!listOfFilters.isEmpty()) {
				TMPFilter filter = (TMPFilter) listOfFilters.elementAt(0);
				if (filter != null) {
					publishingCriteria = filter.getPublishingCriteria();
				}
				if (publishingCriteria != null && !publishingCriteria.isEmpty()) {
					boolean globalPCareOK = false;
					for (int i = 0; i < publishingCriteria.size()
							&& !globalPCareOK; i++) {
						for (int j = 0; j < mediaItems.size()
								&& !globalPCareOK; j++) {
							MediaItem mediaItem = mediaItems.elementAt(j);
							globalPCareOK |= mediaItem
									.computePublishingCriterion(
											(triple) publishingCriteria
													.elementAt(i),
											listOfElements);
						}
					}
					if (!globalPCareOK) {
						currentMediaState = 0;
					}
				}
			}
		}
		setState(currentMediaState);

	}

	/**
	 * Collects the items' filters without duplicates, in item order.
	 */
	private Vector getListOfFilters() {
		MediaItem mi = null;
		Vector result = new Vector();
		for (int i = 0; i < mediaItems.size(); i++) {
			mi = mediaItems.elementAt(i);
			VectorUtilities.addElementUnique(result, mi.getFilter());
		}
		return result;
	}

	/**
	 * Only a media that ends up in state 1 is queued. When the first item's filter has
	 * do-not-publish periods, queuing is refused while that item is inside an exclusion period. It
	 * is also refused when the scheduler already holds more than two entries for this media.
	 */
	public boolean mustBeQueued(
			Hashtable<String, basicElHeader> listOfElements, Scheduler scheduler) {
		for (int i = 0; i < mediaItems.size(); i++) {
			mediaItems.elementAt(i).computeMediaItemState();
		}
		computeMediaState(listOfElements);
		if (state != 1) {
			return false;
		}
		boolean exclusionPeriodOK = true;
		if (!mediaItems.isEmpty()) {
			MediaItem item = (MediaItem) (mediaItems.firstElement());
			if (item.getFilter() != null
					&& item.getFilter().getDoNotPublishPeriods() != null) {
				if (!item.isOutOfTheExclusionPeriod()) {
					exclusionPeriodOK = false;
				}
				if (scheduler != null && scheduler.getQueueLength(this) > 2) {
					exclusionPeriodOK = false;
				}
			}
		}
		if (state == 1 && exclusionPeriodOK) {
			return true;
		}
		return false;
	}

	/**
	 * Recomputes the state first. States 2, 3 and 5 block deletion, and every other value allows
	 * it, including -1 for an empty media.
	 */
	public boolean mayBeDeleted() {
		for (int i = 0; i < mediaItems.size(); i++) {
			mediaItems.elementAt(i).computeMediaItemState();
		}
		computeMediaState(null);
		switch (state) {
		case 2:
		case 3:
		case 5:
			return false;
		}
		return true;
	}

	/**
	 * Same recomputation. States 2, 3 and 4 block updates.
	 */
	public boolean mayBeUpdated() {
		for (int i = 0; i < mediaItems.size(); i++) {
			mediaItems.elementAt(i).computeMediaItemState();
		}
		computeMediaState(null);
		switch (state) {
		case 2:
		case 3:
		case 4:
			return false;
		}
		return true;
	}

	/**
	 * Same recomputation. Only states 2 and 3 block printing.
	 */
	public boolean mayBePrinted() {
		for (int i = 0; i < mediaItems.size(); i++) {
			mediaItems.elementAt(i).computeMediaItemState();
		}
		computeMediaState(null);
		switch (state) {
		case 2:
		case 3:
			return false;
		}
		return true;
	}

	/*
	 * Recomputes the state; only states 0, 1 and 2 may be suspended.
	 */
	public boolean mayBeSuspended() {
		for (int i = 0; i < mediaItems.size(); i++) {
			mediaItems.elementAt(i).computeMediaItemState();
		}
		computeMediaState(null);
		switch (state) {
		case 0:
		case 1:
		case 2:
			return true;
		}
		return false;
	}

	/*
	 * Recomputes the state; in states 0 and 1 the media must be suspended
	 * once the life duration of all its items has expired.
	 */
	public boolean mustBeSuspended() {
		for (int i = 0; i < mediaItems.size(); i++) {
			mediaItems.elementAt(i).computeMediaItemState();
		}
		computeMediaState(null);
		switch (state) {
		case 0:
		case 1:
			return isLifeDurationExpected();
		default:
			return false;
		}
	}

	/**
	 * True only when every item's life duration has expired. For an empty media the loop never
	 * runs, so the result is true. The loop stops at the first item that has not expired.
	 */
	public boolean isLifeDurationExpected() {
		boolean expired = true;
		for (int i = 0; i < mediaItems.size() && expired; i++) {
			expired &= mediaItems.elementAt(i).isLifeDurationExpired();
		}
		return expired;
	}

	/**
	 * Unlike the other checks, item states are not recomputed here; only the media state is
	 * refolded from the items as they stand. States 4 and 5 always leave the scheduler, and state
	 * 6 leaves once every item's life duration has expired.
	 */
	public boolean mustBeRemovedFromScheduler() {
		computeMediaState(null);
		if (state == 5 || state == 4) {
			return true;
		}
		if (state == 6 && isLifeDurationExpected()) {
			return true;
		}
		return false;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("MEDIA: mediaI = ").append(mediaI).append(", layout = [")
				.append(layoutName).append("], referring = ").append(referring)
				.append(", queue = ").append(queue).append(", state = ")
				.append(state).append(", nb copies = ").append(nbCopies)
				.append(", name = [").append(name).append("], language = ")
				.append(language);
		if (sizeEstimation >= 0) {
			sb.append(", size est = ").append(sizeEstimation);
		}
		sb.append(", anonymization=[" + this.anonymizationInfo + "]");
		for (int i = 0; i < mediaItems.size(); i++) {
			sb.append("\n" + mediaItems.elementAt(i).toString());
		}

		sb.append(", " + getAuditInfo());
		return sb.toString();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException,
			ClassNotFoundException {
		// Each value is written as an object between the sMedia and eMedia tags. readObject reads
		// them back in exactly this order, so both methods must change together.
		oos.writeObject(new TAG("sMedia"));
		oos.writeObject(new Integer(mediaI));
		oos.writeObject(new Integer(getState()));
		oos.writeObject(getLayoutName());
		if (referring != null) {
			referring.writeToOOS(oos);
		} else {
			// An empty person is written when there is no referring doctor so that the reader
			// still finds a doctor record at this point.
			new Doctor().writeEmptyPersonToOOS(oos);
		}
		oos.writeObject(new Integer(nbCopies));
		oos.writeObject(new Integer(queue));
		oos.writeObject(name);
		oos.writeObject(language);

		// The item count goes first so that readObject knows how many item records follow.
		oos.writeObject(new Integer(mediaItems.size()));
		try {
			for (int i = 0; i < mediaItems.size(); i++) {
				mediaItems.elementAt(i).writeToOOS(oos);
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			LOGGER.error("Failed to serialize object", e);
		}

		/*
		 * Write anonymisation info and audit fields.
		 */
		oos.writeObject(anonymizationInfo);
		oos.writeObject(user);
		oos.writeObject(userEntity);
		oos.writeObject(osUser);
		oos.writeObject(userIp);

		oos.writeObject(new TAG("eMedia"));
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		try {
			Object obj = null;
			seek(ois, "sMedia");
			obj = getNextObject(ois, "eMedia");
			// Values are cast in the same order writeObject used. A wrong type raises
			// ClassCastException, which the final catch logs.
			setMediaI(((Integer) obj).intValue());
			obj = getNextObject(ois, "eMedia");
			setState(((Integer) obj).intValue());
			obj = getNextObject(ois, "eMedia");
			setLayoutName((String) obj);
			Doctor doc;
			doc = new Doctor();
			// A false result from fillFromOIS, for example for the empty person written above,
			// leaves the referring doctor null.
			if (doc.fillFromOIS(ois, 4)) {
				setReferringPhysician(doc);
			} else {
				setReferringPhysician(null);
			}
			obj = getNextObject(ois, "eMedia");
			setNbCopies(((Integer) obj).intValue());
			obj = getNextObject(ois, "eMedia");
			setQueue(((Integer) obj).intValue());
			obj = getNextObject(ois, "eMedia");
			setName((String) obj);
			obj = getNextObject(ois, "eMedia");
			setLanguage((String) obj);
			obj = getNextObject(ois, "eMedia");
			int nbItems = ((Integer) obj).intValue();
			mediaItems = new Vector<MediaItem>();
			for (int i = 0; i < nbItems; i++) {
				MediaItem mi = new MediaItem();
				mi.fillFromOIS(ois);
				// addMediaItem recomputes the media state, so the state read above survives only
				// when the stream holds no items.
				addMediaItem(mi);
			}

			obj = getNextObject(ois, "eMedia");
			setAnonymisationInfo((AnonymousInfo) obj);

			obj = getNextObject(ois, "eMedia");
			setUser((String) obj);

			obj = getNextObject(ois, "eMedia");
			setUserEntity((String) obj);

			obj = getNextObject(ois, "eMedia");
			setOsUser((String) obj);

			obj = getNextObject(ois, "eMedia");
			setUserIp((String) obj);

			obj = getNextObject(ois, "eMedia");
			// The four audit strings read just above are replaced by this object only when it is
			// not null, since setAuditInfo ignores null.
			setAuditInfo((MediaAuditInfo) obj);

			seek(ois, "eMedia");
		} catch (EOFException eof) {
			throw new ClassNotFoundException("TAG [Media] not found in input stream");
		} catch (OptionalDataException eof) {
			throw new ClassNotFoundException("TAG [Media] not found in input stream");
		}
		catch (EndTAGException e) {
		}
		catch (Throwable t) {
			LOGGER.error("Failed to deserialize object", t);
		}

	}

	/**
	 * The referring doctor and anonymisation info are shared references, while each item is copied
	 * with its own copy method. Because adding the items recomputes the state, the copied state
	 * equals the source's only when there are no items.
	 */
	public Media copy() {
		Media media = new Media();
		media.setState(getState());
		media.setLayoutName(getLayoutName());
		media.setReferringPhysician(getRef());
		media.setNbCopies(getNbCopies());
		media.setMediaI(getMediaI());
		media.setQueue(getQueue());
		media.setName(getName());
		for (int i = 0; i < mediaItems.size(); i++) {
			media.addMediaItem(mediaItems.elementAt(i).copy());
		}
		media.setLanguage(getLanguage());
		media.setAnonymisationInfo(getAnonymisationInfo());
		return media;
	}

	/**
	 * Uses the same fields as equals, with items hashed in order. Anonymisation and audit data are
	 * left out of both.
	 */
	public int hashCode() {
		HashCodeBuilder hcb = new HashCodeBuilder(17, 37).append(getMediaI())
				.append(getQueue()).append(getName()).append(getState())
				.append(getLayoutName()).append(getRef()).append(getNbCopies())
				.append(getNbItems()).append(getLanguage());
		for (int i = 0; i < getNbItems(); i++) {
			hcb.append(mediaItems.elementAt(i));
		}
		return hcb.toHashCode();
	}

	/**
	 * Items are compared position by position, so two media holding the same items in a different
	 * order are not equal.
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof Media))
			return false;
		Media other = (Media) obj;

		if (getMediaI() != other.getMediaI()) {
			return false;
		}
		if (getQueue() != other.getQueue()) {
			return false;
		}
		if (!(getName() == null && other.getName() == null
				|| getName() != null && other.getName() != null
				&& getName().equals(other.getName()))) {
			return false;
		}
		if (getState() != other.getState()) {
			return false;
		}
		if (getLayoutName() == null ? other.getLayoutName() != null
				: !getLayoutName().equals(other.getLayoutName())) {
			return false;
		}
		if (!(getRef() == null && other.getRef() == null || getRef() != null
				&& other.getRef() != null && getRef().equals(other.getRef()))) {
			return false;
		}
		if (getNbCopies() != other.getNbCopies()) {
			return false;
		}
		if (getNbItems() != other.getNbItems()) {
			return false;
		}
		for (int i = 0; i < getNbItems(); i++) {
			if (!mediaItems.elementAt(i).equals(
					other.getMediaItems().elementAt(i)))
				return false;
		}
		if (!(getLanguage() == null && other.getLanguage() == null || getLanguage() != null
				&& other.getLanguage() != null && getLanguage().equals(other.getLanguage()))) {
			return false;
		}
		return true;
	}

	/**
	 * increase numberOfPrintAttempts by one every time a print process is sent
	 * for that media.
	 */
	public void newPrintAttempt() {
		numberOfPrintAttempts++;
	}

	/**
	 * return the number of print attempts that have been done for that media.
	 */
	public int getNbPrintAttempts() {
		return numberOfPrintAttempts;
	}

	/**
	 * return true if the maximum number of print attempts has been reached,
	 * else return false.
	 */
	public boolean wasLastPrintAttempt() {
		return (numberOfPrintAttempts >= MAX_NUMBER_OF_PRINT_ATTEMPTS);
	}

	/**
	 * Search for the element with elId as elementID, and set its state to
	 * deleted (5) instead of removing it from the Vector.
	 * 
	 * @param elId
	 *            the ID of the element to remove from that media
	 * @return true if the element has been removed from that media, else false
	 */
	public boolean deleteElement(String elId) {
		for (int k = 0; k < mediaItems.size(); k++) {
			if (mediaItems.elementAt(k).getElementID().equals(elId) == true) {
				mediaItems.elementAt(k).setState(5);
				return true;
			}
		}
		return false;
	}

	public boolean containsElement(String elId) {
		for (int k = 0; k < mediaItems.size(); k++) {
			if (mediaItems.elementAt(k).getElementID().equals(elId) == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The int array is a property path and position indexes the code to resolve here. A leading
	 * code 2 is skipped, so {2, 101} returns the name. Codes 606, 609 and 610 pass the rest of the
	 * path, from position + 1, to the items, the anonymisation info or the audit info.
	 */
	public Object getPropertyValue(int[] propertyDescription, int position)
			throws PropertiesException {
		if (position >= propertyDescription.length) {
			throw new PropertiesException("Media", propertyDescription);
		}
		if (propertyDescription[position] == 2) {
			position++;
			if (position >= propertyDescription.length) {
				throw new PropertiesException("Media", propertyDescription);
			}
		}

		switch (propertyDescription[position]) {
		case 100:
			return new Integer(mediaI);
		case 101:
			return name;
		case 501:
			return layoutName;
		case 600:
			return Correspondancies.getExportMediaFromI(queue);
		case 601:
			return new Integer(nbCopies);
		case 602:
			if (referring == null) {
				return null;
			}
			return referring.getName();
		case 603:
			return state + "." + Correspondancies.getQueueStateFromI(state);
		case 605:
			// Gives the numeric state followed by the translated extended description, joined by a
			// dot.
			return state + "." + computeExtendedQueueState();
		case 606:
			return new VectorPropertiesAdapter<>(getMediaItems())
					.getPropertyValue(propertyDescription, position + 1);
		case 608:
			return language != null ? language : "";
		case 609:
			return anonymizationInfo != null ? anonymizationInfo
					.getPropertyValue(propertyDescription, position + 1) : null;
		case 610:
			return getAuditInfo() != null ? getAuditInfo()
					.getFormattedPropertyValue(propertyDescription,
							position + 1) : null;
		default:
			throw new PropertiesException("Media", propertyDescription);
		}
	}

	/**
	 * Uses the same path rules as getPropertyValue but returns display text. Most values are
	 * wrapped in parentheses, and a missing value becomes an empty string, except layoutName,
	 * which is returned as is.
	 */
	public String getFormattedPropertyValue(int[] propertyDescription,
			int position) throws PropertiesException {
		if (position >= propertyDescription.length) {
			throw new PropertiesException("Media", propertyDescription);
		}
		if (propertyDescription[position] == 2) {
			position++;
			if (position >= propertyDescription.length) {
				throw new PropertiesException("Media", propertyDescription);
			}
		}

		switch (propertyDescription[position]) {
		case 100:
			return "" + mediaI;
		case 101:
			if (name == null) {
				return "";
			}
			return "(" + name + ")";
		case 501:
			return layoutName;
		case 600:
			return Correspondancies.getExportMediaFromI(queue);
		case 601:
			return "(" + Language.translate("#copies") + " = " + nbCopies
					+ ") ";
		case 602:
			if (referring == null) {
				return "";
			}
			return "(" + Language.translate("Ref.") + " " + referring.getName()
					+ ")";
		case 603:
			return "(" + Correspondancies.getQueueStateFromI(state) + ")";
		case 605:
			return "(" + computeExtendedQueueState() + ")";
		case 608:
			String publishingLanguage = (language != null ? Correspondancies
					.getPublishingLanguageFromId(language) : "");
			return "(" + publishingLanguage + ")";
		case 609:
			return anonymizationInfo == null ? ""
					: anonymizationInfo.getFormattedPropertyValue(
							propertyDescription, position + 1);
		case 610:
			return getAuditInfo() == null ? "" : getAuditInfo()
					.getFormattedPropertyValue(propertyDescription,
							position + 1);
		default:
			throw new PropertiesException("Media", propertyDescription);
		}
	}

	/**
	 * Builds a translated, human readable description of the current state.
	 * 
	 * @return the description of the state
	 * @throws PropertiesException
	 */
	private String computeExtendedQueueState() throws PropertiesException {
		if (state == 0) {
			boolean waitForProtocols = false;
			boolean manual = false;
			Calendar deadline = null; // The longest deadline for all MediaItems
			Calendar thisDL = null;
			for (int i = 0; i < mediaItems.size(); i++) {
				MediaItem mi = mediaItems.elementAt(i);
				thisDL = mi.getQueuingDeadline();
				// Keeps the latest non-null queuing deadline over all items.
				if (deadline == null) {
					deadline = thisDL;
				} else if (thisDL != null && thisDL.after(deadline)) {
					deadline = thisDL;
				}
				if (mi.getFilter() != null) {
					if (mi.getFilter().getPublishingPolicy() == TMPFilter.PUBLISHING_POLICY_AFTER_PROTOCOLS
							|| mi.getFilter().waitsForProtocols()) {
						waitForProtocols = true;
					}
					if (mi.getFilter().getPublishingPolicy() == TMPFilter.PUBLISHING_POLICY_MANUALLY) {
						manual = true;
					}
				}
			}
			// A manual publishing policy on any item takes precedence over deadlines and
			// protocols.
			if (manual) {
				return Language.translate("Waiting order");
			}

			String result = null;
			if (deadline == null) {
			} else if (deadline.get(Calendar.DAY_OF_MONTH) == Calendar
					.getInstance().get(Calendar.DAY_OF_MONTH)) {
				result = "> "
						+ util_2.getStringFromCalendar(deadline,
								new int[] { 307 }, 0);
			} else {
				result = "> "
						+ util_2.getStringFromCalendar(deadline,
								new int[] { 308 }, 0);
			}

			// Print exclusion period ?
			if (!mediaItems.isEmpty()) {
				if (mediaItems.firstElement() != null) {
					if (mediaItems.firstElement().getFilter() != null) {
						if (mediaItems.firstElement().getFilter()
								.getDoNotPublishPeriods() != null) {
							result += " " + Language.translate("EXCEPT DURING")
									+ " "
									+ mediaItems.firstElement().getFilter()
											.getDoNotPublishPeriods();
						}
					}
				}
			}
			// With a deadline text, protocols are appended after a slash. Without one, the text
			// becomes Waiting for protocols alone.
			if (waitForProtocols) {
				if (StringUtils.isNotEmpty(result)) {
					result += " / " + Language.translate("protocols");
				} else {
					result = Language.translate("Waiting for protocols");
				}
			}
			return result;
		} else if (state == 7) {
			return Language.translate(Correspondancies
					.getQueueStateFromI(state))
					+ (getCompletionTime() != null ? " @ "
							+ util_2.getStringFromCalendar(getCompletionTime(),
									new int[] { 302 }, 0) : "");
		} else if (state == 4) {
			// check if all mediaitems are done or if it is only partially
			// printed
			boolean partially = false;
			for (int i = 0; i < mediaItems.size(); i++) {
				if (mediaItems.elementAt(i).getState() != 4) {
					partially = true;
					break;
				}
			}
			String value = "";
			if (partially) {
				value += Language.translate("Partially printed");
			} else {
				value += Language.translate(Correspondancies
						.getQueueStateFromI(state));
			}
			value += getCompletionTime() != null ? " @ "
					+ util_2.getStringFromCalendar(getCompletionTime(),
							new int[] { 302 }, 0) : "";
			return value;
		} else {
			return Language.translate(Correspondancies
					.getQueueStateFromI(state));
		}
	}

	public String getCategory() {
		return "Media";
	}

	/**
	 * Only headers that are ElMM instances count, looked up by each item's element ID. It returns
	 * their shared patient, or null when patients differ or no item has such a header.
	 */
	public Patient getUniquePatient(Hashtable headersHash) {
		Patient patient = null;
		MediaItem mediaItem = null;
		basicElHeader bel = null;
		boolean ok = true;
		for (int j = 0; j < mediaItems.size(); j++) {
			mediaItem = mediaItems.elementAt(j);
			bel = (basicElHeader) (headersHash.get(mediaItem.getElementID()));
			if (bel instanceof ElMM) {
				if (patient == null) {
					patient = bel.getPatient();
				} else {
					if (!patient.equals(bel.getPatient())) {
						ok = false;
						break;
					}
				}
			}
		}
		if (ok == true) {
			return patient;
		} else {
			return null;
		}
	}

	/**
	 * Return a Vector containing all the patients that are held by the
	 * headersHash and that are concerned by at least one of the items of that
	 * media.
	 */
	public Vector getPatients(Hashtable headersHash) {
		Vector result = new Vector();
		for (int j = 0; j < mediaItems.size(); j++) {
			MediaItem mediaItem = mediaItems.elementAt(j);
			basicElHeader bel = (basicElHeader) (headersHash.get(mediaItem
					.getElementID()));
			if (bel instanceof ElMM) {
				Patient patient;
				patient = bel.getPatient();
				if (!result.contains(patient)) {
					result.addElement(patient);
				}
			}
		}
		return result;
	}

	/**
	 * Getter for the language attribute.
	 * 
	 * @return The language attribute is the string of one the possible
	 *         languages.
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Setter for the language attribute.
	 * 
	 * @param language
	 *            The language attribute is the string of one of the possible
	 *            languages.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Getter for the media size estimation.
	 */
	public long getMediaSizeEstimation() {
		return sizeEstimation;
	}

	/**
	 * Setter for the media size estimation attribute.
	 * 
	 * @param sizeEstimation
	 *            The size estimation in bytes.
	 */
	public void setMediaSizeEstimation(long sizeEstimation) {
		this.sizeEstimation = sizeEstimation;
	}

	/**
	 * Unlike deleteElement, matching items are taken out of the vector. A null list removes
	 * nothing, and the media state is not recomputed.
	 */
	public void removeElements(final Vector elIds) {
		if (elIds == null) {
			return;
		}
		VectorUtilities.removeIf(mediaItems, new Condition<MediaItem>() {

			@Override
			public boolean test(MediaItem object) {
				String elId = object.getElementID();

				for (int i = 0; i < elIds.size(); i++) {
					if (elId.equals(elIds.elementAt(i))) {
						return true;
					}
				}
				return false;
			}
		});

	}

	private void setUser(String user) {
		this.user = user;
	}

	private void setOsUser(String osUser) {
		this.osUser = osUser;
	}

	private void setUserEntity(String userEntity) {
		this.userEntity = userEntity;
	}

	private void setUserIp(String userIp) {
		this.userIp = userIp;
	}

	/**
	 * Builds a new object on each call and returns null when all four audit fields are null.
	 */
	public MediaAuditInfo getAuditInfo() {
		if (user == null && userEntity == null && userIp == null
				&& osUser == null) {
			return null;
		}

		MediaAuditInfo auditInfo = new MediaAuditInfo();
		auditInfo.setUser(user);
		auditInfo.setOsUser(osUser);
		auditInfo.setUserEntity(userEntity);
		auditInfo.setUserIp(userIp);
		return auditInfo;
	}

	/**
	 * A null argument leaves the current audit fields unchanged.
	 */
	public void setAuditInfo(MediaAuditInfo auditInfo) {
		if (auditInfo != null) {
			setUser(auditInfo.getUser());
			setOsUser(auditInfo.getOsUser());
			setUserEntity(auditInfo.getUserEntity());
			setUserIp(auditInfo.getUserIp());
		}
	}
}
