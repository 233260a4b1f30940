package lorratec.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * This implementation keeps from updating the progress model too often: updates are
 * coalesced and forwarded at most once per delay
 */
public class FilteredUpdateProgressModel extends AbstractProgressModel {
	/** The timer that controls the minimum time between updates */
	private Timer updateTimer;

	/**
	 * Wrapped model; receives the buffered values when the timer fires and answers every getter
	 * directly.
	 */
	private final ProgressModel progressModel;

	/**
	 * Pending values are overwritten by each setter; only the latest value per field reaches the
	 * wrapped model.
	 */
	private int newExtent;

	private int newMaximum;

	private String message;

	private int newMinimum;

	private int newValue;

	private boolean isValueAdjusting;

	/**
	 * Default constructor, the minimum update delay is 200ms
	 * 
	 * @param progressModel the ProgressModel to update
	 */
	public FilteredUpdateProgressModel(ProgressModel progressModel) {
		this(progressModel, 200);
	}

	/**
	 * Constructor with delay date as parameter
	 * 
	 * @param progressModel the ProgressModel to update
	 * @param delay the minimum time between updates in millis
	 */
	public FilteredUpdateProgressModel(ProgressModel progressModel, int delay) {
		this.progressModel = progressModel;
		this.newValue = progressModel.getValue();
		this.newExtent = progressModel.getExtent();
		this.newMinimum = progressModel.getMinimum();
		this.newMaximum = progressModel.getMaximum();
		this.isValueAdjusting = progressModel.getValueIsAdjusting();
		this.message = progressModel.getMessage();

		// The listener runs on the Swing event thread, so the wrapped model is only written from
		// that thread.
		this.updateTimer = new Timer(delay, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Every pending field is pushed even if only one setter was called; fields never
				// set since construction go out as the wrapped model's values at construction.
				FilteredUpdateProgressModel.this.progressModel.setRangeProperties(FilteredUpdateProgressModel.this.newValue,
						FilteredUpdateProgressModel.this.newExtent, FilteredUpdateProgressModel.this.newMinimum,
						FilteredUpdateProgressModel.this.newMaximum, FilteredUpdateProgressModel.this.isValueAdjusting);
				FilteredUpdateProgressModel.this.progressModel.setMessage(FilteredUpdateProgressModel.this.message);
			}
		});
		// One shot per burst: the first setter after a flush starts the timer, later setters only
		// change fields until it fires.
		this.updateTimer.setRepeats(false);
		this.updateTimer.setCoalesce(true);
	}

	public void updateProgressModel() {
		// Restarting a running timer would push the flush back on every call, so a steady stream
		// of updates would never reach the wrapped model.
		if (!this.updateTimer.isRunning()) {
			this.updateTimer.start();
		}
	}

	/**
	 * @return Returns the progressModel.
	 */
	public ProgressModel getProgressModel() {
		return this.progressModel;
	}

	@Override
	public void cancelAndWait() {
		this.progressModel.cancelAndWait();
	}

	@Override
	public int getExtent() {
		return this.progressModel.getExtent();
	}

	@Override
	public int getMaximum() {
		return this.progressModel.getMaximum();
	}

	@Override
	public String getMessage() {
		return this.progressModel.getMessage();
	}

	@Override
	public int getMinimum() {
		return this.progressModel.getMinimum();
	}

	@Override
	public int getValue() {
		return this.progressModel.getValue();
	}

	@Override
	public boolean getValueIsAdjusting() {
		return this.progressModel.getValueIsAdjusting();
	}

	@Override
	public boolean isCancelable() {
		return this.progressModel.isCancelable();
	}

	@Override
	public boolean isCanceled() {
		return this.progressModel.isCanceled();
	}

	@Override
	public boolean isStopped() {
		return this.progressModel.isStopped();
	}

	@Override
	public void setCancelable(boolean cancelable) {
		this.progressModel.setCancelable(cancelable);
	}

	@Override
	public void setCanceled(boolean canceled) {
		this.progressModel.setCanceled(canceled);
	}

	/**
	 * Getters read the wrapped model, so right after a setter they return the old value until the
	 * delay has elapsed.
	 */
	@Override
	public void setExtent(int newExtent) {
		this.newExtent = newExtent;
		updateProgressModel();
	}

	@Override
	public void setMaximum(int newMaximum) {
		this.newMaximum = newMaximum;
		updateProgressModel();
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
		updateProgressModel();
	}

	@Override
	public void setMinimum(int newMinimum) {
		this.newMinimum = newMinimum;
		updateProgressModel();
	}

	@Override
	public void setRangeProperties(int value, int extent, int min, int max, boolean adjusting) {
		this.newValue = value;
		this.newExtent = extent;
		this.newMinimum = min;
		this.newMaximum = max;
		this.isValueAdjusting = adjusting;
		updateProgressModel();
	}

	@Override
	public void setValue(int newValue) {
		this.newValue = newValue;
		updateProgressModel();
	}

	@Override
	public void setValueIsAdjusting(boolean b) {
		this.isValueAdjusting = b;
		updateProgressModel();
	}

	@Override
	public void stop() {
		this.progressModel.stop();
	}

}
