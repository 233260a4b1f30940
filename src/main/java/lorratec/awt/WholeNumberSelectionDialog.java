package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WholeNumberSelectionDialog extends AbstractOkCancelDialog {

	/**
	 * Both modes set a minimum of 0; the maximum stays at the field's default unless set.
	 */
	public static enum NumberMode {
		POSITIVE_INTEGER,
		POSITIVE_DOUBLE;
	}
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Width of the input field, in text columns.
	 */
	private static final int DEFAULT_NUMBER_INPUT_COLUMNS_COUNT = 5;
	
	private NumberMode numberMode;
	
	private String description = null;
	private WholeNumberField wholeNumberField = null;
		
	/**
	 * Creates a new dialog with a label displaying body text and a field
	 * validating user number input in it
	 * @param owner
	 * @param title
	 * @param numberMode
	 */
	public WholeNumberSelectionDialog(Frame owner, String title, NumberMode numberMode) {
		super(owner, title);
		// creates the input field with its number of columns
		this.wholeNumberField = new WholeNumberField(DEFAULT_NUMBER_INPUT_COLUMNS_COUNT);
		this.numberMode = numberMode;
		// A null mode leaves the field at its own defaults, and all typed getters and setters then
		// throw.
		if (NumberMode.POSITIVE_DOUBLE.equals(numberMode)) {
			wholeNumberField.setDoubleAllowed(true);
			wholeNumberField.setMinimum(0d);
		} else if (NumberMode.POSITIVE_INTEGER.equals(numberMode)) {
			wholeNumberField.setDoubleAllowed(false);
			wholeNumberField.setMinimum(0d);
		}
	}
	
	/**
	 * Sets body message on the left of its field
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}	

	/**
	 * Initializes dialog panel (buttons from parent and add body with label and field)
	 */
	@Override
	protected void initDialog() {
		// The parent builds the buttons first; the body is then laid out with the label on the
		// left and the field in the center.
		super.initDialog();
		
		JPanel panel = getMainPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.setLayout(new BorderLayout());
		// creates a new descriptive label for the field input
		JLabel descriptionLabel = new JLabel(description);
		// adds description to main panel on left side
		panel.add(descriptionLabel, BorderLayout.WEST);
		// adds the field to the main panel on center
		panel.add(wholeNumberField, BorderLayout.CENTER);
	}

	/**
	 * Input is valid when the field reports no error
	 */
	@Override
	protected boolean validateInput() throws Exception {
		// The OK action is accepted only when the field reports no error, such as a value out of
		// range.
		return !wholeNumberField.isError();
	}

	/**
	 * @param value the integer value to set in the field (integer mode only)
	 */
	public void setIntegerValue(int value) {
		if (NumberMode.POSITIVE_INTEGER.equals(numberMode)) {
			wholeNumberField.setValue(value);
		} else {
			// Calling the integer accessor on a double-mode dialog is a programming error and
			// fails right away.
			throw new IllegalStateException("WholeNumberSelectionDialog has been set to handle INTEGER value, not DOUBLE");
		}
	}

	/**
	 * @param value the double value to set in the field (double mode only)
	 */
	public void setDoubleValue(double value) {
	    if (NumberMode.POSITIVE_DOUBLE.equals(numberMode)) {
	        wholeNumberField.setDoubleValue(value);
	    } else {
	        throw new IllegalStateException("WholeNumberSelectionDialog has been set to handle DOUBLE value, not INTEGER");
	    }
	}

	/**
	 * @return the integer value of the field (integer mode only)
	 */
	public int getIntegerValue() {
		if (NumberMode.POSITIVE_INTEGER.equals(numberMode)) {
			return wholeNumberField.getValue();
		} else {
			throw new IllegalStateException("WholeNumberSelectionDialog has been set to handle INTEGER value, not DOUBLE");
		}
	}

	/**
	 * @return the double value of the field (double mode only)
	 */
	public double getDoubleValue() {
		if (NumberMode.POSITIVE_DOUBLE.equals(numberMode)) {
			return wholeNumberField.getDoubleValue();
		} else {
			throw new IllegalStateException("WholeNumberSelectionDialog has been set to handle DOUBLE value, not INTEGER");
		}
	}

	
	/**
	 * @param minimum the minimal value accepted by the field
	 */
	public void setMinimalValue(double minimum) {
		// Overrides the minimum of 0 set by the constructor, so negative values can be allowed.
		wholeNumberField.setMinimum(minimum);
	}

	/**
	 * @param maximum the maximal value accepted by the field
	 */
	public void setMaximalValue(double maximum) {
		wholeNumberField.setMaximum(maximum);
	}

}
