/*
 * Holds a [from;to] timestamp interval and notifies the listeners registered on its own event
 * producer, with an event whose source is this object, whenever either bound changes.
 */
package telvetro.video2.model;

import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;

import telvetro.video2.launchers.TMAbstractVideoController;

public class Subsequence {
	private long from;
	private long to;

	private DefaultEventProducer eventProducer = new DefaultEventProducer();
	
	public Subsequence(TMAbstractVideoController tmAbstractLauncher) {
	}


	public void setFrom(long from){
		// Setting a bound to its current value fires nothing, so listeners only hear of real
		// changes.
		if(from != this.from){
			this.from = from;
			eventProducer.fireEvent(new Event<>(this));
		}
	}

	
	public long getFrom() {
		return from;
	}

	
	public void setTo(long to){
		if(to != this.to){
			this.to = to;
			eventProducer.fireEvent(new Event<>(this));
		}
	}
	
	public long getTo() {
		return to;
	}
	
	public DefaultEventProducer getEventProducer(){
		return eventProducer;
	}
	
	@Override
	public String toString(){
		return "Subsequence::["+from+";"+to+"]";
	}
}
