package lorratec.entity.tmr;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.util.Controlable;
import lorratec.util.DefaultProgressModel;
import lorratec.util.FilteredChangeListenerProgressModel;
import lorratec.util.ProgressModel;

/**
 * Adapt the controller state and info line according to the progressModel values.
 */
public class ControlableProgressModelAdapter extends DefaultProgressModel {
	
	/** 
	 * Forwards the progress, message and stop state of this model to the given controlable.
	 * @param controlable 
	 */
	public ControlableProgressModelAdapter(final Controlable controlable) {
		// Listens through a filtered view of this model rather than adding the listener to this
		// model directly.
		ProgressModel filteredProgressModel = new FilteredChangeListenerProgressModel(this); 
		filteredProgressModel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Skips intermediate updates while the value is still being adjusted; only settled
				// values reach the controlable.
				if (getValueIsAdjusting())
					return;
				
				if (isStopped()) {
					// A stop sends state -1 and an empty info line so the controlable leaves its
					// progress display.
					controlable.setControlerState(-1, 1);
					controlable.setControlerInfoLine("", 1);
				} else {
					int range = getMaximum() - getMinimum();
					// With a zero or negative range the progress is not sent, which avoids
					// dividing by zero. Example: value 30 in 0..60 gives 50 percent. The info line
					// is sent either way.
					if (range > 0) {
						controlable.setControlerProgress((getValue() - getMinimum()) * 100 / (getMaximum() - getMinimum()), 1);
					}
					controlable.setControlerInfoLine(getMessage(), 1);
				}
			}
		});
	}

}
