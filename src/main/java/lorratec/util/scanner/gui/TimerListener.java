package lorratec.util.scanner.gui;

import java.util.EventListener;

//A class for listeners that want to be notified
//of events (see TimerBean).
interface TimerListener extends EventListener {
    public void timeElapsed(TimerEvent evt);
}
