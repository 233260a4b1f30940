package telvetro.video2.model;

import java.util.ArrayList;
import java.util.List;

import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.video2.launchers.TMAbstractVideoController;

/** 
 * Model (MVC style...) for a video recording in the external DICOM version 
 * of the CSPM2.
 * Holds the subsequences of the recording and notifies listeners of their changes.
 */
public class VideoRecordModel {

	/** the event producer notifying every registered listener of events...*/
	private DefaultEventProducer eventProducer;	
	/** the list of subsequences for this models**/
	private ArrayList<Subsequence> subsequences;
	/** the beggining of a subsequence currently being recorded - otherwise =-1 */
	private long recordingStart = -1;
	
	public VideoRecordModel(){
		subsequences = new ArrayList<Subsequence>();
		this.eventProducer = new DefaultEventProducer();
	}
	
	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	public List<Subsequence> getSubsequences(){
		return subsequences;
	}
	
	public void addSubsequence(Subsequence s){
		subsequences.add(s);
		eventProducer.fireEvent(new Notification("addSubsequence", s));
	}

	public void removeSubsequence(Subsequence s){
		subsequences.remove(s);
		eventProducer.fireEvent(new Notification("removeSubsequence", s));
	}
	
	/**
	 * Returns the first match in list order whose closed range [from;to] contains targetTs, or
	 * null when none does.
	 */
	public Subsequence findSubsequence(long targetTs){
		for(Subsequence s:subsequences){
			if(targetTs >=s.getFrom() && targetTs <= s.getTo())
				return s;
		}
		return null;
	}

	/**
	 * Event whose source is the carried object, tagged with a message such as "addSubsequence" or
	 * "subsequenceChanged".
	 */
	public class Notification extends Event {
		private static final long serialVersionUID = 1L;

		String message;
		Object object;

		public Notification(String message, Object object) {
			super(object);

			this.message = message;
			this.object = object;
		}

		public String getMessage() {
			return message;
		}

		public Object getObject() {
			return object;
		}
	}

	/**
	 * @return the timestamp of the beginning of the current recording
	 */
	public long getRecordingStart() {
		return recordingStart;
	}

	/**
	 * set the timestamp of the beginning of the current recording
	 *  - set to -1 if finished
	 * @param start
	 */
	public void setRecordingStart(long start) {
		this.recordingStart = start;
		eventProducer.fireEvent(new Notification("addSubsequence", this));
	}
	
	/**
	 * @param start timestamp
	 * @param end timestamp
	 * @return the list of all subsequences intersecting the given [start..end] interval
	 */
	public List<Subsequence> findAllIntersected(long start, long end){
		// Closed-interval overlap test, so touching bounds count: [0;10] and [10;20] intersect.
		ArrayList<Subsequence> reply = new ArrayList<>();

		//Retrieve all subsequences that intersects the current one
		for(Subsequence s : subsequences){
			//We check if subsequences of video model intersects with the new isx subsequence bounds
			if(end >= s.getFrom() && start <= s.getTo()){
				reply.add(s);
			}
		}
		return reply;
	}
	
	/**
	 * Builds one subsequence from the recording start (not a start argument) to end, absorbing
	 * every overlapping one; e.g. recording start 5, end 12, existing [0;6] and [10;20] gives
	 * [0;20].
	 */
	public Subsequence createSubSequence(final TMAbstractVideoController videoController, long start, long end){
		// compute the final bounds of the subsequence created. 
		// easy when we just create it "the first time", we just also need to keep track of 
		// possible existing subsequences that could "poke" in the middle of the new one...
		List<Subsequence> allIntersected = findAllIntersected(getRecordingStart(), end);
		long finalMin = getRecordingStart();
		long finalMax = end;
		for(Subsequence sToDelete:allIntersected){
			finalMin = Math.min(finalMin, sToDelete.getFrom());
			finalMax = Math.max(finalMax, sToDelete.getTo());
		}
		// Loops over the list returned by findAllIntersected, so removing from subsequences here
		// does not disturb the iteration.
		for(Subsequence sToDelete:allIntersected){
			removeSubsequence(sToDelete);
		}
		Subsequence sNew = new Subsequence(videoController);
		// Added before setFrom/setTo, so those two calls already reach listeners as
		// "subsequenceChanged" notifications.
		sNew.getEventProducer().addEventListener(new IEventListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void eventReceived(Event event) {
				eventProducer.fireEvent(new VideoRecordModel.Notification("subsequenceChanged", sNew));
			}
		});
		sNew.setFrom(finalMin);
		sNew.setTo(finalMax);
		// Recording state is reset to -1 before the merged subsequence is announced.
		setRecordingStart(-1);
		addSubsequence(sNew);
		return sNew;
	}
	
	/**
	 * src is in the list and always overlaps its own range, so it is skipped; the others are
	 * merged into src and removed. Subsequence does not override equals, so the check is by
	 * identity.
	 */
	public Subsequence finalizeBoundsMove(Subsequence src){
		// compute potential final bounds of the subsequence moved...
		// in theory nothing complicated when we just *create* it, but when it is moved, more cases arise...
		// (we need to keep track of possible existing subsequences that could "poke" in the middle of the new one...)
		List<Subsequence> allIntersected = findAllIntersected(src.getFrom(), src.getTo());
		long finalMin = src.getFrom();
		long finalMax = src.getTo();
		for(Subsequence sToDelete:allIntersected){
			if(!sToDelete.equals(src)){
				finalMin = Math.min(finalMin, sToDelete.getFrom());
				finalMax = Math.max(finalMax, sToDelete.getTo());
			}
		}
		for(Subsequence sToDelete:allIntersected){
			if(!sToDelete.equals(src)){
				removeSubsequence(sToDelete);
			}
		}
		src.setFrom(finalMin);
		src.setTo(finalMax);
		return src;
	}

	/**
	 * @param currentImageTS 
	 * @return the start of the nearest subsequence starting after the given timestamp,
	 * otherwise the smallest start of the others, -1 if there are no subsequences
	 */
	@SuppressWarnings("unused")
	public long findFollowingSubsequence(long currentImageTS) {

		//if there are no subsequences we return -1 (not in a subsequence)
		if(getSubsequences().isEmpty()){
			return -1;
		}

		//We search for the next video (greater next to the current snapshot)
		long bestMatch = Long.MAX_VALUE;

		//We also search to the min of the subsequences list
		//If there is not any absolute sub-sub-sequence after the current, we select the smaller one
		long minMatch = Long.MAX_VALUE;
		for(Subsequence subsequence : getSubsequences()){
			//If subsequence is in futur
			if(subsequence.getFrom() > currentImageTS){
				if(subsequence.getFrom()< bestMatch){
					bestMatch = subsequence.getFrom();
				}
			}else{
				if(subsequence.getFrom()< minMatch ){
					minMatch = subsequence.getFrom();
				}
			}
		}

		//If there is an absolute future sequence, we set next to it
		if(bestMatch != Long.MAX_VALUE){
			return bestMatch;
		}else{
			return minMatch;
		}
	}
	
	/**
	 * @return the first subsequence in the list. Returns null if there is none 
	 */
	public Subsequence getFirstSubsequence(){

		Subsequence s = null;

		// First in insertion order, which need not be the earliest start.
		if(!subsequences.isEmpty())
			s = subsequences.get(0);
		
		return s;
	}
}
