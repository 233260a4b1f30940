/*
 * Offers choices taken from the selectionManufacturersModel property. It reloads them when the
 * application's properties raise a change event whose value differs from the one already loaded.
 * The listener is registered through a WeakEventListener wrapper.
 */
package lorratec.awt;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecProperties;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class ManufacturerModelInputField extends AbstractMultiChoiceInputField implements IEventListener {
	private String manufacturerModel;

	public ManufacturerModelInputField() {
		super();
		setValues();
		thisLorratecApplication.getProperties().addEventListener(new WeakEventListener(this));
	}

	@Override
	public void eventReceived(Event event) {
		if(event instanceof LorratecProperties.LorratecPropertiesEvent) {
			// Reloads only when nothing was loaded yet or the property text changed; the
			// comparison itself re-reads the property.
			if(manufacturerModel == null || (!manufacturerModel.equals(getManufacturerModelFromProperty()))) setValues();
		}
	}

	protected void setValues() {
		String valuesString = getManufacturerModelFromProperty();
		manufacturerModel = valuesString;
		setValues(valuesString);
	}

	private String getManufacturerModelFromProperty() {
		String manufacturers = thisLorratecApplication.getProperties("selectionManufacturersModel");
		// The first ';'-separated item is a mode marker, not a choice.
		String[] manufacturerItems = manufacturers.split(";");

		if("FIXED".equals(manufacturerItems[0])) {
			// isFixed is only ever set to true here, never back to false.
			isFixed = true;
		}

		// Strips the marker and its separator, so "FIXED;A;B" becomes "A;B"; a value with no ';'
		// comes back unchanged.
		manufacturers = manufacturers.replace(manufacturerItems[0]+";", "");
		return manufacturers;
	}

}
