/*
 * Presents two progress models as one, so that a single caller drives both at once. Every setter,
 * listener registration and cancel or stop request goes to the first model and then to the second.
 * Range, value, message and adjusting reads come from the first model only. The flag queries
 * combine the two: cancelable needs both models, while canceled or stopped needs just one.
 */
package lorratec.entity.tmr;

import javax.swing.event.ChangeListener;

import lorratec.util.ProgressModel;

public class CombinedProgressModel implements ProgressModel {

	/**
	 * Primary model, which is written first and answers every range, value and message read.
	 */
	private final ProgressModel progressModel1;
	/**
	 * Secondary model, which receives every write after the primary and is consulted only by the
	 * flag queries.
	 */
	private final ProgressModel progressModel2;
	
	public CombinedProgressModel(ProgressModel progressModel1, ProgressModel progressModel2) {
		super();
		this.progressModel1 = progressModel1;
		this.progressModel2 = progressModel2;
	}

	@Override
	public void addChangeListener(ChangeListener listener) {
		// The listener is registered with both models, so a change in either one reaches it.
		progressModel1.addChangeListener(listener);
		progressModel2.addChangeListener(listener);
	}

	@Override
	public void cancelAndWait() {
		// These run in sequence, so the second model is canceled only after the first has finished
		// waiting.
		progressModel1.cancelAndWait();
		progressModel2.cancelAndWait();
	}

	@Override
	public int getExtent() {
		return progressModel1.getExtent();
	}

	@Override
	public int getMaximum() {
		return progressModel1.getMaximum();
	}

	@Override
	public String getMessage() {	
		return progressModel1.getMessage();
	}

	@Override
	public int getMinimum() {
		return progressModel1.getMinimum();
	}

	@Override
	public int getValue() {
		return progressModel1.getValue();
	}

	@Override
	public boolean getValueIsAdjusting() {
		return progressModel1.getValueIsAdjusting();
	}

	@Override
	public boolean isCancelable() {
		// Both models must allow cancelling, because a cancel is forwarded to each of them.
		return progressModel1.isCancelable() && progressModel2.isCancelable();
	}

	@Override
	public boolean isCanceled() {
		// A cancel on either model counts as a cancel of the whole, so one canceled side is enough
		// to report true.
		return progressModel1.isCanceled() || progressModel2.isCanceled();
	}

	@Override
	public boolean isStopped() {
		return progressModel1.isStopped() || progressModel2.isStopped();
	}

	@Override
	public void removeChangeListener(ChangeListener listener) {
		progressModel1.removeChangeListener(listener);
		progressModel2.removeChangeListener(listener);
	}

	@Override
	public void setCancelable(boolean cancelable) {
		progressModel1.setCancelable(cancelable);
		progressModel2.setCancelable(cancelable);
	}

	@Override
	public void setCanceled(boolean canceled) {
		progressModel1.setCanceled(canceled);
		progressModel2.setCanceled(canceled);
	}

	@Override
	public void setExtent(int newExtent) {
		progressModel1.setExtent(newExtent);
		progressModel2.setExtent(newExtent);
	}

	@Override
	public void setMaximum(int newMaximum) {
		progressModel1.setMaximum(newMaximum);
		progressModel2.setMaximum(newMaximum);
	}

	@Override
	public void setMessage(String message) {
		progressModel1.setMessage(message);
		progressModel2.setMessage(message);
	}

	@Override
	public void setMinimum(int newMinimum) {
		progressModel1.setMinimum(newMinimum);
		progressModel2.setMinimum(newMinimum);
	}

	@Override
	public void setRangeProperties(int value, int extent, int min, int max,
			boolean adjusting) {
		// The same range goes to both models, so they report matching bounds as long as no one
		// changes them directly.
		progressModel1.setRangeProperties(value, extent, min, max, adjusting);
		progressModel2.setRangeProperties(value, extent, min, max, adjusting);
	}

	@Override
	public void setValue(int newValue) {
		progressModel1.setValue(newValue);
		progressModel2.setValue(newValue);
	}

	@Override
	public void setValueIsAdjusting(boolean valueIsAdjusting) {
		progressModel1.setValueIsAdjusting(valueIsAdjusting);
		progressModel2.setValueIsAdjusting(valueIsAdjusting);
	}

	@Override
	public void stop() {
		progressModel1.stop();
		progressModel2.stop();
	}

}
