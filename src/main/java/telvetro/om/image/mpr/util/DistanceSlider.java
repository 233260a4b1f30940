/*
 * A slider panel for a distance held as a double, mapped onto the integer JSlider through an
 * increment, so step n stands for n times the increment. Dragging, a value typed in the label's
 * dialog and the public setValue all reach setValue(double, boolean). That method stores the
 * value, moves the thumb and sends each listener a DistanceSliderChangeEvent. Events say whether
 * the change came through the public setValue and whether a drag has just started or ended. A
 * typed value may exceed the slider range up to the dialog maximum, and the slider listener avoids
 * pulling it back when the thumb rests at its end.
 */
package telvetro.om.image.mpr.util;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.ClickableValueLabel;
import lorratec.awt.WholeNumberSelectionDialog;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class DistanceSlider extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Value of one slider step; setRangeProperties replaces it.
	 */
	private double increment = .25D;
	protected final JSlider slider = new JSlider(JSlider.HORIZONTAL, 1, 40, 2);
	private ClickableValueLabel valueLabel = null;
	protected String valueFormat = "{0,number,###0.00} mm";
	/**
	 * NEGATIVE_INFINITY marks it unset, so getDialogMaximum falls back to the slider maximum.
	 */
	private double dialogMaximum = Double.NEGATIVE_INFINITY;
	private double value;
	/**
	 * Last adjusting state passed to setValue, used to detect the start and end of a drag.
	 */
	private boolean isAdjusting = false;

	public class DistanceSliderChangeEvent extends ChangeEvent {

		private static final long serialVersionUID = 1L;
		private boolean externalChange;
		private boolean startAdjusting;
		private boolean endAdjusting;

		public DistanceSliderChangeEvent(Object source, boolean isExternalChange) {
			super(source);
			this.externalChange = isExternalChange;
		}

		public boolean isExternalChange() {
			return externalChange;
		}

		public void setExternalChange(boolean externalChange) {
			this.externalChange = externalChange;
		}

		public boolean isStartAdjusting() {
			return startAdjusting;
		}

		public boolean isEndAdjusting() {
			return endAdjusting;
		}

		public void setStartAdjusting(boolean startAdjusting) {
			this.startAdjusting = startAdjusting;
		}

		public void setEndAdjusting(boolean endAdjusting) {
			this.endAdjusting = endAdjusting;
		}
	}

	public DistanceSlider(final Frame frame) {

		valueLabel = new ClickableValueLabel("");

		GridBagLayout gridbag = new GridBagLayout();
		this.setLayout(gridbag);

		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// When the thumb sits at its maximum but the value is above what that step stands
				// for, the event is ignored. Example: increment 0.25 and slider maximum 40 stand
				// for 10.0. A typed 12.0 asks for step 48, the slider stops at 40, and this check
				// keeps 12.0 instead of resetting it to 10.0.
				if (slider.getValue() != slider.getMaximum() || (getValue() <= computeValue(slider.getMaximum()))) {
					setValue(computeValue(slider.getValue()), slider.getValueIsAdjusting());
					getValueLabel().setText(computeLabeltext(getValue()));
				}
			}
		});

		// Keeps the label in step with every change, including ones made through the public
		// setValue that do not come from the slider.
		this.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				getValueLabel().setText(computeLabeltext(getValue()));
			}
		});

		GridBagConstraints lgbc = new GridBagConstraints();
		lgbc.gridx = 1;
		lgbc.gridy = 1;
		lgbc.weightx = 0;
		lgbc.fill = GridBagConstraints.BOTH;
		this.add(slider, lgbc);

		lgbc = new GridBagConstraints();
		lgbc.gridx = 2;
		lgbc.gridy = 1;
		lgbc.weightx = 1;
		lgbc.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(getValueLabel(), lgbc);
		this.add(valueLabel, lgbc);

		slider.setPreferredSize(new Dimension(150, 20));

		valueLabel.getLabelClickEventProducer().addEventListener(new IEventListener() {
			@Override
			public void eventReceived(Event<?> event) {
				ClickableValueLabel.LabelMouseClickEvent clickEvent = (ClickableValueLabel.LabelMouseClickEvent) event;
				if (MouseEvent.BUTTON1 == clickEvent.getMouseButtonClicked()) {
					createInputDialog(frame);
				}
			}

		});
	}

	protected void createInputDialog(final Frame frame) {
		WholeNumberSelectionDialog dialog = new WholeNumberSelectionDialog(frame, Language.translate("Value selection"), WholeNumberSelectionDialog.NumberMode.POSITIVE_DOUBLE);
		dialog.setDescription(Language.translate("Select exact value") + " : ");
		dialog.setDoubleValue(getValue());
		dialog.setMinimalValue(getMinimum());
		dialog.setMaximalValue(getDialogMaximum());
		dialog.setVisible(true);
		if (dialog.isOkResult()) {
			// A typed value is the user's own, finished change: not adjusting, not external.
			setValue(dialog.getDoubleValue(), false);
		}
	}

	private boolean isExternalChange = false;

	public String computeLabeltext(double value) {
		return MessageFormat.format(valueFormat, value);
	}

	public void setValue(double value) {
		// Marks events from this call as external and keeps the current adjusting state, so only
		// the value can change.
		this.isExternalChange = true;
		setValue(value, this.isAdjusting);
		this.isExternalChange = false;
	}

	protected void setValue(double value, boolean valueIsAdjusting) {
		// Fires when either the value or the adjusting state changes, so releasing a drag at the
		// same value still sends an event with endAdjusting set.
		if (this.value != value || this.isAdjusting != valueIsAdjusting) {
			// Adjusting going from false to true sets startAdjusting, true to false sets
			// endAdjusting, and no change sets neither.
			boolean startAdjusting = valueIsAdjusting && this.isAdjusting != valueIsAdjusting;
			boolean endAdjusting = !valueIsAdjusting && this.isAdjusting != valueIsAdjusting;
			this.value = value;
			this.isAdjusting = valueIsAdjusting;
			// Moving the thumb notifies the slider listener at once, which calls back here with
			// the step's value. When that equals the value just stored, the inner call changes
			// nothing.
			slider.setValue(computeSliderValue(value));
			for (ChangeListener l : changeListeners) {
				// Each listener gets its own event, so one listener's setters cannot affect what
				// the next one sees.
				DistanceSliderChangeEvent casting = new DistanceSliderChangeEvent(this, isExternalChange);
				if (startAdjusting) {
					casting.setStartAdjusting(startAdjusting);
				}
				if (endAdjusting) {
					casting.setEndAdjusting(endAdjusting);
				}
				l.stateChanged(casting);
			}
		}
	}

	private double computeValue(double sliderValue) {
		// e.g. step 8 with increment 0.25 gives 8 × 0.25 = 2.0.
		return sliderValue * increment;
	}

	private int computeSliderValue(double value) {
		// Rounds to the nearest step, e.g. 2.1 / 0.25 = 8.4 gives step 8.
		return (int) Math.round(value / increment);
	}

	public void setValueFormat(String unit) {
		this.valueFormat = unit;
	}

	public void setRangeProperties(double min, double max, double increment) {
		// The increment is stored first because both bounds are converted with it; e.g. min 0.5,
		// max 20 and increment 0.5 give steps 1 to 40.
		this.increment = increment;
		slider.setMinimum(computeSliderValue(min));
		slider.setMaximum(computeSliderValue(max));
	}

	private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

	public void addChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}

	public void remoteListeners(ChangeListener l) {
		changeListeners.remove(l);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		slider.setEnabled(b);
		valueLabel.setEnabled(b);
	}

	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		// The inner slider never takes focus, whatever the panel is given.
		slider.setFocusable(false);
	}

	public double getIncrement() {
		return increment;
	}

	public double getMaximum() {
		return computeValue(slider.getMaximum());
	}

	public double getDialogMaximum() {
		if (dialogMaximum == Double.NEGATIVE_INFINITY) {
			return getMaximum();
		}
		return dialogMaximum;
	}

	public void setDialogMaximum(double dialogMaximum) {
		this.dialogMaximum = dialogMaximum;
	}

	public double getMinimum() {
		return computeValue(slider.getMinimum());
	}

	public double getValue() {
		return value;
	}

	public JLabel getValueLabel() {
		return valueLabel;
	}

	public boolean getValueIsAdjusting() {
		// Reads the JSlider model, not the isAdjusting field set by setValue.
		return slider.getModel().getValueIsAdjusting();
	}
}
