/*
 * Event fired by a Job with itself as source; getJob casts it back.
 */
package lorratec.entity.backuper;

import lorratec.util.event.Event;

public class JobEvent extends Event {

	public JobEvent(Job aSource) {
		super(aSource);
	}
	
	public Job getJob() {
		return ((Job) this.getSource());
	}
}
