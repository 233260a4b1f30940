package lorratec.util.scanner.gui;

import java.util.Date;
import java.util.EventObject;

//A class for the job of encapsulating state about the event.
@SuppressWarnings("serial")
class TimerEvent extends EventObject {

    private Date now;

    public TimerEvent(Object source) {
        super(source);
        now = new Date();
    }

    public Date getDate() {
        return now;
    }
}
