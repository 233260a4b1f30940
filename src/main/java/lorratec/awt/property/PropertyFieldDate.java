package lorratec.awt.property;

import java.awt.Frame;
import java.util.Calendar;

import javax.swing.JComponent;

import lorratec.awt.DateTextField;
import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;

/**
 * The Class PropertyFieldDate.
 */
public class PropertyFieldDate extends AbstractPropertyField {
	/** The j date. */
	protected DateTextField jDate = null;
	
	/** The accept empty dates. */
	protected boolean acceptEmptyDates = false;

	/**
	 * Instantiates a new property field date.
	 *
	 * @param owner the owner
	 * @param date the date
	 */
	public PropertyFieldDate(Frame owner, Calendar date) {
		this(owner, date, true);
	}

	/**
	 * Instantiates a new property field date.
	 *
	 * @param owner the owner
	 * @param date the date
	 * @param acceptEmptyDates the accept empty dates
	 */
	public PropertyFieldDate(Frame owner, Calendar date,
			boolean acceptEmptyDates) {
		// A Calendar is stored as its DICOM date string.
		this(owner, util_2.getDicomStringFromDateCalendar(date,
				0), acceptEmptyDates);
	}

	/**
	 * Instantiates a new property field date.
	 *
	 * @param owner the owner
	 * @param dicomDate the dicom date
	 */
	public PropertyFieldDate(Frame owner, String dicomDate) {
		this(owner, dicomDate, true);
	}

	/**
	 * Instantiates a new property field date.
	 *
	 * @param owner the owner
	 * @param dicomDate the dicom date
	 * @param acceptEmptyDates the accept empty dates
	 */
	public PropertyFieldDate(Frame owner, String dicomDate,
			boolean acceptEmptyDates) {
		// With no owner the application reference frame is used for the date field.
		if (owner == null) {
			owner = thisLorratecApplication.getReferenceFrame();
		}
		this.acceptEmptyDates = acceptEmptyDates;
		jDate = new DateTextField(owner);
		jDate.setDicomDate(dicomDate);
		defaultValue = (String)getValue(); 
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	@Override
	public Object getValue() {
		return jDate.getDicomDate();
	}

	/**
	 * Sets the value.
	 *
	 * @param value the value
	 */
	@Override
	public void setValue(Object value) {
		// Null or empty values are ignored and leave the current date in place.
		if (value == null) {
			return;
		}
		String sValue = value.toString();
		if (sValue.isEmpty()) {
			return;
		}
		jDate.setDicomDate(sValue);
	}

	/**
	 * Sets the date.
	 *
	 * @param date the date
	 */
	public void setDate(Calendar date) {
		setValue(util_2.getDicomStringFromDateCalendar(date,
				0));
	}

	/**
	 * Gets the date.
	 *
	 * @return the date
	 */
	public Calendar getDate() {
		if (getValue() == null) {
			return null;
		}
		return util_2.getCalendarFromDicomString(getValue()
				.toString(), 0);
	}

	/**
	 * Gets the component.
	 *
	 * @param owner the owner
	 * @return the component
	 */
	@Override
	public JComponent getComponent(Frame owner) {
		return jDate;
	}

	/**
	 * Sets the enabled.
	 *
	 * @param enabled enabled status
	 */
	@Override
	public void setEnabled(boolean enabled) {
		jDate.setEnabled(enabled);
	}

	/**
	 * Validate.
	 *
	 * @throws PropertyFieldValidationException the property field validation exception
	 */
	@Override
	public void validate() throws PropertyFieldValidationException {
		// An empty field passes only when empty dates are accepted.
		if (acceptEmptyDates && jDate.isEmptyField()) {
			return;
		}
		// Any exception from the date check counts as invalid.
		try {
			if (jDate.isValidDate()) {
				return;
			}
		} catch (Exception e) {
		}
		throw new PropertyFieldValidationException(
				"The date is either empty or invalid!");
	}

}
