/*
 * Multi-choice field whose choices come from the selectionTechnicians application property. The
 * choices are reloaded when the property set fires a change event and the stripped value differs
 * from the last one loaded. The first ';'-separated item is a prefix: "FIXED" sets isFixed, and
 * the prefix is removed before the rest is passed to the inherited setValues(String).
 */
package lorratec.awt;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecProperties;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * Multi-choice input field for technicians, filled from the "selectionTechnicians" property.
 */
public class TechnicianInputField extends AbstractMultiChoiceInputField implements IEventListener
{

	/**
	 * Last stripped value passed to the field, compared on each event so unchanged properties
	 * cause no reload.
	 */
	private String technicians;

	public TechnicianInputField()
	{
		setValues();
		thisLorratecApplication.getProperties().addEventListener(new WeakEventListener(this));
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * lorratec.util.event.IEventListener#eventReceived(lorratec.util.event.Event)
	 */
	@Override
	public void eventReceived(Event event)
	{
		// Other event types are ignored, and a null cached value always forces a reload.
		if (event instanceof LorratecProperties.LorratecPropertiesEvent && (technicians == null || !technicians.equals(getTechniciansFromProperty())))
		{
			setValues();
		}
	}

	protected void setValues()
	{
		String valuesString = getTechniciansFromProperty();
		technicians = valuesString;
		setValues(valuesString);
	}

	private String getTechniciansFromProperty()
	{

		String technicians = thisLorratecApplication.getProperties("selectionTechnicians");
		// get first item before ";"
		String[] technicianItem = technicians.split(
			";");
		if ("FIXED".equals(technicianItem[0]))
			isFixed = true;
		// Example: "FIXED;Ann;Bob" sets isFixed and returns "Ann;Bob". A value with no ';' comes
		// back unchanged. isFixed is only ever set to true here.
		technicians = technicians.replace(technicianItem[0] + ";", "");
		return technicians;

	}
}
