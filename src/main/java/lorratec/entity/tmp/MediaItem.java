/*
 * Represents one element waiting on a publishing queue. It tracks the element's state, its arrival
 * and completion times, and the filter whose publishing policy decides when the item may leave
 * NOT_READY. Setting the arrival time and the filter derives two deadlines: a queuing deadline for
 * time-based policies and a life-duration deadline. computeMediaItemState promotes a NOT_READY
 * item to READY and raises stateChanged. This happens either when the element's report status,
 * read through the injected LorratecSQL, reaches a threshold, or when the queuing deadline has
 * passed outside every do-not-publish period. Items are written to and read from object streams as
 * tagged records, and expose values to the properties framework by numeric code.
 */
package lorratec.entity.tmp;

import com.lorratec.log.factory.LoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.db.NoDBconnectionException;
import lorratec.db.TMSerialiser;
import lorratec.db.LorratecSQL;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tmpc.TMPCGUI;
import lorratec.entity.tmpc.TMPCWorkingThread;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.util.triple;

/**
 * An item on a queue.
 */
public class MediaItem extends TMSerialiser implements IProperties {
	static final long serialVersionUID = 87654321L;

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * computeMediaItemState only ever moves NOT_READY to READY; every other transition comes from
     * setState.
     */
    public static final int QUEUE_STATE_NOT_READY = 0;
	public static final int QUEUE_STATE_READY = 1;
	public static final int QUEUE_STATE_QUEUED = 2;
	public static final int QUEUE_STATE_PRINTING = 3;
	public static final int QUEUE_STATE_PRINTED = 4;
	public static final int QUEUE_STATE_DELETED = 5;
	public static final int QUEUE_STATE_SUSPENDED = 6;
	public static final int QUEUE_STATE_ERROR = 7;
	
	private String elementID = null;
	private TMPFilter filter = null;
	private int state = QUEUE_STATE_NOT_READY;
	private Calendar arrivalTime = null;
	private Calendar completionTime = null;
	
	/**
	 * Neither deadline has a setter; setArrivalTime and setFilter recompute both once a filter and
	 * an arrival time are present. A null lifeDurationDeadLine means the item never expires.
	 */
	private Calendar queuingDeadline = null;
	private Calendar lifeDurationDeadLine = null;

    /** To specify that something has happened to this medium, and its queue/state must be entirely recomputed */
	private boolean stateChanged = false;

    /**
     * Only used to read the element's report status for the AFTER_PROTOCOLS policy; items built
     * with the no-argument constructor leave it null, so that lookup yields 0.
     */
    private LorratecSQL lorratecSQL;

    public MediaItem() {
        super();
    }
    /**
	 * @return Returns the completionTime.
	 */
	public Calendar getCompletionTime() {
		return completionTime;
	}
	/**
	 * @param completionTime The completionTime to set.
	 */
	public void setCompletionTime(Calendar completionTime) {
		this.completionTime = completionTime;
	}
	/**
	 * @return Returns the arrivalTime.
	 */
	public Calendar getArrivalTime() {
		return arrivalTime;
	}

	public MediaItem(LorratecSQL lorratecSQL) {
        this();
        this.lorratecSQL = lorratecSQL;
    }

	/**
	 * @param arrivalTime The arrivalTime to set.
	 */
	public void setArrivalTime(Calendar arrivalTime) {
		this.arrivalTime = arrivalTime;
		
		// The deadlines depend on both the arrival time and the filter's policy, so they are
		// refreshed here and in setFilter, whichever of the two is set last.
		if (filter!=null) {
			computeQueuingDeadline();
			computeLifeDurationDeadline();
		}
	}
	/**
	 * @return Returns the elementID.
	 */
	public String getElementID() {
		return elementID;
	}
	/**
	 * @param elementID The elementID to set.
	 */
	public void setElementID(String elementID) {
		this.elementID = elementID;
	}
	/**
	 * @return Returns the filter.
	 */
	public TMPFilter getFilter() {
		return filter;
	}
	/**
	 * @param filter The filter to set.
	 */
	public void setFilter(TMPFilter filter) {
		this.filter = filter;
		
		if (arrivalTime!=null && filter!=null) {
			computeQueuingDeadline();
			computeLifeDurationDeadline();
		}
	}
	/**
	 * @return Returns the state.
	 */
	public int getState() {
		return state;
	}
	/**
	 * @param state The state to set.
	 */
	public void setState(int state) {
		this.state = state;
	}
	/**
	 * @return Returns the stateChanged.
	 */
	public boolean hasStateChanged() {
		return stateChanged;
	}
	/**
	 * @param stateChanged The stateChanged to set.
	 */
	public void setStateChanged(boolean stateChanged) {
		this.stateChanged = stateChanged;
	}

	
	/**
	 * Indicates the instant until which the image should remain on the queue. 
	 * Usualy, this value is computed from the TMPFilter's publishingPOlicy and arrivalTime.<br>
	 * This instant must not be internationalized. All translations must be done while displaying.
	 * @return a Calendar with the deadline.
	 */
	public Calendar getQueuingDeadline() {
		return queuingDeadline;
	}

	public Calendar getLifeDurationDeadLine() {
		return lifeDurationDeadLine;
	}

	private void computeQueuingDeadline() {

		// The parameter is a number of seconds; for example, arrival 10:00:00 with parameter 90
		// gives a deadline of 10:01:30.
		if (filter.getPublishingPolicy() == TMPFilter.PUBLISHING_POLICY_TIME_OUT) {
			queuingDeadline = (Calendar) arrivalTime.clone();
			queuingDeadline.add(Calendar.SECOND, ((Integer)filter.getPublishingPolicyParameter()).intValue());
		}

		// if the previous hour is already passed, then suppose the hour is for tommorow
		if (filter.getPublishingPolicy() == TMPFilter.PUBLISHING_POLICY_DAILY) {
			// The parameter Calendar supplies only the time of day, and its date is replaced by
			// the arrival date. If that time is earlier than the arrival in minutes since midnight
			// (08:30 = 510 against 14:00 = 840), the deadline moves to the next day; the lenient
			// Calendar rolls day 31 + 1 into the next month.
			queuingDeadline = (Calendar)((Calendar)filter.getPublishingPolicyParameter()).clone();
			queuingDeadline.set(Calendar.YEAR, arrivalTime.get(Calendar.YEAR));
			queuingDeadline.set(Calendar.MONTH, arrivalTime.get(Calendar.MONTH));
			queuingDeadline.set(Calendar.DAY_OF_MONTH, arrivalTime.get(Calendar.DAY_OF_MONTH));

			if (queuingDeadline.get(Calendar.HOUR_OF_DAY)*60+queuingDeadline.get(Calendar.MINUTE)
					<arrivalTime.get(Calendar.HOUR_OF_DAY)*60+arrivalTime.get(Calendar.MINUTE))
				queuingDeadline.set(Calendar.DAY_OF_MONTH, arrivalTime.get(Calendar.DAY_OF_MONTH) + 1);
			else
				queuingDeadline.set(Calendar.DAY_OF_MONTH, arrivalTime.get(Calendar.DAY_OF_MONTH));
		}

		else if (filter.getPublishingPolicy() == TMPFilter.PUBLISHING_POLICY_WEEKLY) {
			// The filter's Calendar is only read here; queuingDeadline is then rebuilt from a
			// clone of arrivalTime. Instants are ranked by dayOfWeek*3600 + hour*60 + minute. For
			// example, with arrival on Wednesday (4) and target Monday (2), the target ranks
			// lower, so 7 - 4 + 2 = 5 days are added, giving next Monday.
			queuingDeadline = (Calendar)filter.getPublishingPolicyParameter();
			int dayOfWeek = queuingDeadline.get(Calendar.DAY_OF_WEEK);
			int hourOfDay = queuingDeadline.get(Calendar.HOUR_OF_DAY);
			int minute = queuingDeadline.get(Calendar.MINUTE);
			if (dayOfWeek*3600 + hourOfDay*60 + minute < arrivalTime.get(Calendar.DAY_OF_WEEK)*3600 + arrivalTime.get(Calendar.HOUR_OF_DAY)*60 + arrivalTime.get(Calendar.MINUTE)) {
				queuingDeadline = (Calendar)arrivalTime.clone();
				queuingDeadline.set(Calendar.DAY_OF_MONTH, queuingDeadline.get(Calendar.DAY_OF_MONTH) + (7-arrivalTime.get(Calendar.DAY_OF_WEEK)+dayOfWeek));
			} else {
				queuingDeadline = (Calendar)arrivalTime.clone();
				queuingDeadline.set(Calendar.DAY_OF_MONTH, queuingDeadline.get(Calendar.DAY_OF_MONTH) + (dayOfWeek-arrivalTime.get(Calendar.DAY_OF_WEEK)));
			}
			// Seconds and milliseconds keep the arrival's values; only hour and minute come from
			// the policy.
			queuingDeadline.set(Calendar.HOUR_OF_DAY, hourOfDay);
			queuingDeadline.set(Calendar.MINUTE, minute);
		}
	}

	/**
	 * Returns true if this MediaItem has a life duration deadline and it has passed, false otherwise
	 * @return boolean explained above
	 */
	boolean isLifeDurationExpired () {
		
		// A null deadline comes from a negative lifeDuration and means no expiry.
		if (lifeDurationDeadLine!= null)
			return Calendar.getInstance().after(lifeDurationDeadLine);
		else
			return false;
		
		
	}
	
	private void computeLifeDurationDeadline () {
		if (filter.getLifeDuration()<0) //infinite
			lifeDurationDeadLine= null;
		else {
			lifeDurationDeadLine = (Calendar) arrivalTime.clone();
			// Adds lifeDuration hours through HOUR_OF_DAY and relies on the lenient Calendar to
			// carry over: arrival 22:00 plus 5 hours sets hour 27, which becomes 03:00 the next
			// day.
			lifeDurationDeadLine.set(Calendar.HOUR_OF_DAY, lifeDurationDeadLine.get(Calendar.HOUR_OF_DAY) + filter.getLifeDuration());
		}
	}

	/**
	 * Only a NOT_READY item with a filter is evaluated; other states and policies leave state
	 * untouched. stateChanged is set only on an actual change and is never cleared here, so the
	 * caller resets it with setStateChanged.
	 */
	void computeMediaItemState() {
		int newState = state;
		if (state==MediaItem.QUEUE_STATE_NOT_READY && filter!=null) {
			
			switch (filter.getPublishingPolicy()) {
				case TMPFilter.PUBLISHING_POLICY_AFTER_PROTOCOLS :
					// the element is ready once its report status reaches the required level
					int candidate = 4;
                    if (filter.getPublishingPolicyParameter() != null)
                        candidate = (Integer) filter.getPublishingPolicyParameter();

                    // A status that cannot be read comes back as 0, which keeps the item NOT_READY
                    // instead of releasing it.
                    int currentStatus = getElementReportStatus(elementID);
                    if (currentStatus >= candidate)
						newState=MediaItem.QUEUE_STATE_READY;
					break;
				// The deadline was fixed when the arrival time and filter were set. The item
				// becomes READY only once the current time is after that deadline and falls inside
				// no do-not-publish period.
				case TMPFilter.PUBLISHING_POLICY_TIME_OUT : 
				case TMPFilter.PUBLISHING_POLICY_DAILY : 
				case TMPFilter.PUBLISHING_POLICY_WEEKLY : 
				    // suppose that time has not been altered since queuingDeadline was computed
					if (Calendar.getInstance().after(queuingDeadline) && isOutOfTheExclusionPeriod() )
						newState=MediaItem.QUEUE_STATE_READY;
					break;
			}
		}
		
		if (newState!=state) {
			state = newState;
			stateChanged = true;
		}
	}
	
	/**
	 * A null period list means there are no exclusions. The current time is taken afresh for each
	 * period, and the first period containing it makes the result false.
	 */
	protected boolean isOutOfTheExclusionPeriod() {
		Vector<TMPFilter.PublishingPeriod>  periods = filter.getDoNotPublishPeriods();
		if (periods==null)
			return true;

		boolean outOfExclusionPeriod = true;
		for (TMPFilter.PublishingPeriod period : periods) {
			if (period.isCalendarIncluded(Calendar.getInstance())) {
				outOfExclusionPeriod = false;
				break;
			}
		}
		return outOfExclusionPeriod;
	}
    
    @Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("MEDIA_ITEM: elID = [").append(elementID).append("], filter = [");
        if (filter == null)
            sb.append("null");
        else
            sb.append(filter.getName());
        sb.append("], state = ").append(state).append(", arrivalTime = ").append(util_2.getStringFromCalendar(arrivalTime, 0)).append(", completionTime = ").append((completionTime!=null) ? util_2.getStringFromCalendar(completionTime, 0) : "").append(", lifeDuration deadline = ").append(util_2.getStringFromCalendar(lifeDurationDeadLine, 0));
		return sb.toString();
	}
	/**
	 * Record layout: start tag, element id, filter name or null, state boxed as Integer, arrival
	 * and completion times as strings, end tag. fillFromOIS reads the fields in exactly this
	 * order, so the two methods must change together. Only the filter's name is stored.
	 */
	public void writeToOOS (ObjectOutputStream oos) throws Exception {
		
		oos.writeObject(new TMSerialiser.TAG("sMedIt"));
		
		oos.writeObject(getElementID());
	    if (filter != null)
            oos.writeObject(filter.getName());
        else
            oos.writeObject(null);
        oos.writeObject(getState());
		oos.writeObject(util_2.getStringFromCalendar(arrivalTime, 0));
		oos.writeObject(util_2.getStringFromCalendar(completionTime, 0));
		
		oos.writeObject(new TMSerialiser.TAG("eMedIt"));
	}
	/**
	 * Returns false after logging any unexpected failure. End of stream or primitive data inside
	 * the record is rethrown as ClassNotFoundException. An EndTAGException is swallowed and still
	 * returns true, leaving any fields not yet read unchanged.
	 */
	public boolean fillFromOIS (ObjectInputStream ois) throws IOException, ClassNotFoundException{
		
		
		try{
			Object obj = null;
			seek(ois, "sMedIt");
			
			obj = getNextObject(ois, "eMedIt");
			setElementID((String)obj);
				
			obj = getNextObject(ois, "eMedIt");
            String filterName = (String) obj;
            // The filter is resolved by name from the working thread; without that instance it is
            // left as it was. It is set before the arrival time so that setArrivalTime can derive
            // the deadlines.
            if (TMPCWorkingThread.getInstance()!= null)
            	setFilter(TMPCWorkingThread.getInstance().getFilter(filterName));
				
			obj = getNextObject(ois, "eMedIt");
			setState(((Integer)obj).intValue());
			
			obj = getNextObject(ois, "eMedIt");
			setArrivalTime(util_2.getCalendarFromString((String)obj, 0));
			
			obj = getNextObject(ois, "eMedIt");
			setCompletionTime(util_2.getCalendarFromString((String)obj, 0));
			
			seek(ois, "eMedIt");
			
		}
		catch (EOFException eof)      { throw new ClassNotFoundException("TAG [MedIt] not found in input stream"); }
		catch (OptionalDataException ode) { throw new ClassNotFoundException("TAG [MedIt] not found in input stream"); }
		catch (TMSerialiser.EndTAGException tage) { }
		catch (Throwable t) {
            LOGGER.error("Failed to deserialize", t);
			return false;
		}
		
		return true;
	}
	
	/**
	 * The copy shares the same Calendar and filter objects. The arrival time is set before the
	 * filter so that setFilter computes both deadlines. The LorratecSQL reference and the
	 * stateChanged flag are not carried over.
	 */
	public MediaItem copy () {
		MediaItem mi = new MediaItem();
		mi.setElementID(this.getElementID());
		mi.setState(this.getState());
		mi.setArrivalTime(this.getArrivalTime());
		mi.setCompletionTime(this.getCompletionTime());
		mi.setFilter(this.getFilter());
		return mi;
	}
	
	/**
	 * Each Calendar contributes only year, day of year, hour, minute and second, so times
	 * differing only in milliseconds hash alike. Both the arrival and completion times are
	 * dereferenced.
	 */
	public int hashCode () {
		int result = new HashCodeBuilder(17, 37)
		.append(this.getElementID())
		.append(this.getState())
		.append(this.getArrivalTime().get(Calendar.YEAR))
		.append(this.getArrivalTime().get(Calendar.DAY_OF_YEAR))
		.append(this.getArrivalTime().get(Calendar.HOUR_OF_DAY))
		.append(this.getArrivalTime().get(Calendar.MINUTE))
		.append(this.getArrivalTime().get(Calendar.SECOND))
		.append(this.getCompletionTime().get(Calendar.YEAR))
		.append(this.getCompletionTime().get(Calendar.DAY_OF_YEAR))
		.append(this.getCompletionTime().get(Calendar.HOUR_OF_DAY))
		.append(this.getCompletionTime().get(Calendar.MINUTE))
		.append(this.getCompletionTime().get(Calendar.SECOND))
		.append(this.getFilter())
		.toHashCode();
		
		return result;
	}
	
	/**
	 * Items are equal when element id, state, both times (via util_2.sameCalendars) and filter all
	 * match; two null filters count as matching.
	 */
	public boolean equals(Object o) {
		if (o==null) return false;
		if (o instanceof MediaItem) {
			MediaItem mi = (MediaItem) o;
			if (! this.getElementID().equals(mi.getElementID())) return false;
			if (this.getState()!=mi.getState()) return false;
			if (! util_2.sameCalendars(this.getArrivalTime(), mi.getArrivalTime())) return false;
			if (! util_2.sameCalendars(this.getCompletionTime(), mi.getCompletionTime())) return false;
			if (this.getFilter()==null && mi.getFilter()==null
					|| this.getFilter()!=null && mi.getFilter()!=null && this.getFilter().equals(mi.getFilter()))
				return true;
			return false;
		} else return false;
	}
	
	/**
	 * Queued, printing, printed and deleted items must stay. Any other state value, including
	 * NOT_READY, READY, SUSPENDED and ERROR, may be deleted.
	 */
	public boolean mayBeDeleted() {
		switch (state) {
			case QUEUE_STATE_DELETED :
			case QUEUE_STATE_PRINTED :
			case QUEUE_STATE_PRINTING :
			case QUEUE_STATE_QUEUED : return false;
		}
		return true;
	}
	
	/************ INTERFACE IProperties ***************/
	public String getCategory() {
		return "MediaItem";
	}


	/**
	 * @see lorratec.util.properties.IProperties#getPropertyValue(int[],int)
	 */
	public Object getPropertyValue(int[] i, int j) throws PropertiesException {
		// i is a path of property codes and j the position being resolved; a j past the end or an
		// unknown code raises PropertiesException. Code 1 passes the rest of the path (j+1) to the
		// element the TMPCGUI frame holds for this id, and returns null under any other frame.
		if (j>=i.length)
			throw new PropertiesException ("MediaItem", i);
		
		switch (i [j]) {
			case 1:
				if (thisLorratecApplication.getReferenceFrame()!=null && 
						thisLorratecApplication.getReferenceFrame() instanceof TMPCGUI) {
					return ((TMPCGUI)thisLorratecApplication.getReferenceFrame()).getElementFromID(elementID).getPropertyValue(i, j+1);
				} else return null;

			case 100:
				return elementID;

			// For a NOT_READY item with a filter, returns the policy text for its deadline,
			// computing the deadline first if still null. Without a filter it returns a translated
			// waiting message; in any other state it returns the mapped state name.
			case 603:
				if (state==QUEUE_STATE_NOT_READY && filter!=null) {
					if (queuingDeadline==null) computeQueuingDeadline();
					return filter.getCompletePublishingPolicy(queuingDeadline);
				} else if (state==QUEUE_STATE_NOT_READY) {
					return Language.translate("Waiting order");
				} else return Correspondancies.getQueueStateFromI(state);
			case 607:
				if (filter==null)
					return "";
				return filter.getName();
		}
		throw new PropertiesException ("MediaItem", i);
	}

    /**
	 * checks if the publishingCriterion matches the corresponding DICOM header
	 * @param publishingCriterion the criterion to check
	 * @param listOfElements the element headers, by element id
	 * @return true if this element (MediaItem) matches the corresponding publishing criterion
	 */
    boolean computePublishingCriterion(triple publishingCriterion, Hashtable listOfElements) {
        try {
            // The element header is looked up by elementID; any throwable, such as a header of
            // another type, is logged and counted as no match.
            return TMPFilter.findIfMatches(publishingCriterion, (basicElHeader) listOfElements.get(elementID));
        } catch (Throwable t) {
            LOGGER.error("Failed to compute criterion {}", publishingCriterion, t);
            return false;
        }
    }

    /**
     * Returns reportStatus from the first matching mmel row. It returns 0 when there is no
     * connection or id, no matching row, or a database error.
     */
    private int getElementReportStatus(String elementId) {
        int status = 0;
        if (lorratecSQL == null || StringUtils.isEmpty(elementId)) {
            LOGGER.warn("Cannot get report status for an unidentified element");
        }
        else {
            // quotes are doubled so the id cannot break out of the SQL literal
            String sql = "SELECT reportStatus FROM mmel where elId='" + elementId.replace("'", "''") + "'";
            try (ResultSet rs = lorratecSQL.executeQuery(sql)) {
                if (rs.next()) {
                    status = rs.getInt("reportStatus");
                }
            } catch (SQLException | NoDBconnectionException e) {
                LOGGER.error("Failed to get report status for element {}", elementId, e);
            }
        }

        return status;
    }
}
