/*
 * Wraps a DcmtkHandler as the source of an event, so that listeners can get back the handler that
 * fired it.
 */
package lorratec.entity.dcmtkManager;

import lorratec.util.event.Event;

@SuppressWarnings("serial")
public class DcmtkHandlerEvent extends Event<DcmtkHandler> {
	public DcmtkHandlerEvent(DcmtkHandler source) {
		super(source);
	}
	
	public DcmtkHandler getDcmtkHandler(){
		return getSource();
	}
}
