/*
 * A labelled slider panel holding an angle as a double, shown in the value label through a
 * MessageFormat pattern. The value changes when the slider is dragged, when setValue is called, or
 * when a whole number is typed into a dialog opened by a left click on the label. Each path goes
 * through internalSetValue, which notifies registered listeners only when the value really
 * changes. The skipChangeEvent flag stops the slider's own change event from echoing a
 * programmatic value back in truncated form.
 */
package telvetro.om.image.mpr.util;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.ClickableValueLabel;
import lorratec.awt.WholeNumberSelectionDialog;
import lorratec.util.Language;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

import telvetro.om.image.mpr.workspaces.generic.MprReconstructionController;

public class AngleSlider extends JPanel {

	private static final long serialVersionUID = 1L;

	public class AngleSliderChangeEvent extends Event {

		public AngleSliderChangeEvent(MprReconstructionController source) {
			super(source);
		}
	}

	/**
	 * Range 1 to 40 starting at 2, while value starts at 0 and the label stays empty until the
	 * first change.
	 */
	private final JSlider slider = new JSlider(JSlider.HORIZONTAL, 1, 40, 2);
	private final JLabel nameLabel = new JLabel();
	private ClickableValueLabel valueLabel = null;
	private String valueFormat = "{0,number,###0.00} deg";
	private IEventProducer eventProducer = new DefaultEventProducer();

	private double value;
	/**
	 * Upper bound for the typed dialog only; the slider has its own maximum, set through
	 * setSliderMaximum.
	 */
	private double maximum = 36;

	public AngleSlider(final Frame frame, final String text) {

		valueLabel = new ClickableValueLabel("");
		this.setLayout(new BorderLayout());

		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Ignored while updateSliderValue moves the thumb, so the double value just stored
				// is not replaced by the slider's int.
				if (!skipChangeEvent) {
					internalSetValue(((JSlider) e.getSource()).getValue());
					updateValueLabel();
				}
			}
		});

		if (text != null) {
			nameLabel.setText(text);
			this.add(nameLabel, BorderLayout.WEST);
		}
		this.add(slider, BorderLayout.CENTER);
		this.add(valueLabel, BorderLayout.EAST);

		valueLabel.getLabelClickEventProducer().addEventListener(new IEventListener() {
			@Override
			public void eventReceived(Event event) {
				ClickableValueLabel.LabelMouseClickEvent clickEvent = (ClickableValueLabel.LabelMouseClickEvent) event;
				if (MouseEvent.BUTTON1 == clickEvent.getMouseButtonClicked()) {
					WholeNumberSelectionDialog dialog = new WholeNumberSelectionDialog(frame, Language.translate("Value selection"), WholeNumberSelectionDialog.NumberMode.POSITIVE_INTEGER);
					dialog.setDescription(Language.translate("Select exact value") + " : ");
					// convert value to integer
					dialog.setIntegerValue((int) getValue());
					dialog.setMinimalValue(slider.getMinimum());
					dialog.setMaximalValue(maximum);
					dialog.setVisible(true);
					if (dialog.isOkResult()) {
						// convert value to double
						setValue(dialog.getIntegerValue());
					}
				}
			}
		});
	}

	public void setValue(double value) {
		internalSetValue(value);
		updateSliderValue();
		updateValueLabel();
	}

	public double getValue() {
		return value;
	}

	public void setValueFormat(String unit) {
		this.valueFormat = unit;
	}

	public void addChangeListener(IEventListener listener) {
		eventProducer.addEventListener(listener);
	}

	public void setSliderMaximum(int max) {
		slider.setMaximum(max);
	}

	public void setMaximum(int max) {
		this.maximum = max;
	}

	public void setMinimum(int min) {
		slider.setMinimum(min);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		slider.setEnabled(b);
	}

	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		// The inner slider never takes focus, whatever the panel is given.
		slider.setFocusable(false);
	}

	public ClickableValueLabel getValueLabel() {
		return valueLabel;
	}

	protected void internalSetValue(double newValue) {
		// Equal values fire nothing; listeners receive a plain Event whose source is this panel.
		if (value != newValue) {
			value = newValue;
			eventProducer.fireEvent(new Event<>(this));
		}
	}

	protected void updateValueLabel() {
		// With the default pattern, 12.5 is shown as "12.50 deg".
		valueLabel.setText(MessageFormat.format(valueFormat, getValue()));
	}

	private boolean skipChangeEvent = false;

	/**
	 * Example: value 2.75 moves the thumb to 2; without the flag, the slider event would set value
	 * back to 2.
	 */
	protected void updateSliderValue() {
		try {
			skipChangeEvent = true;
			slider.setValue((int) value);
		} finally {
			skipChangeEvent = false;
		}
	}
}
