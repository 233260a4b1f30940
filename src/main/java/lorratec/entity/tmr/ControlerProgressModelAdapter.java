package lorratec.entity.tmr;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.util.Controler;
import lorratec.util.DefaultProgressModel;
import lorratec.util.FilteredChangeListenerProgressModel;
import lorratec.util.ProgressModel;

/**
 * Adapt the controller state and info line according to the progressModel values.
 */
public class ControlerProgressModelAdapter extends DefaultProgressModel {
	
	/** 
	 * Forwards the progress, message and stop state of this model to the given controler.
	 * @param controler 
	 */
	public ControlerProgressModelAdapter(final Controler controler) {
		// Same filtered listener as the controlable adapter, aimed at a controler instead.
		ProgressModel filteredProgressModel = new FilteredChangeListenerProgressModel(this); 
		filteredProgressModel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (getValueIsAdjusting())
					return;
				
				if (isStopped()) {
					// A stop sends progress state -1 and clears the info line.
					controler.setProgressState(-1, 1);
					controler.setInfoLine("", 1);
				} else {
					int range = getMaximum() - getMinimum();
					// The percentage is sent only for a positive range, which avoids dividing by
					// zero. Example: value 5 in 0..20 gives 25.
					if (range > 0)
						controler.setProgressState((getValue() - getMinimum()) * 100 / (getMaximum() - getMinimum()), 1);
					controler.setInfoLine(getMessage(), 1);
				}
			}
		});
	}

}
