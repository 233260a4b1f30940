package lorratec.generic;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lorratec.util.LorratecProperties;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Listens to Lorratec Properties change
 *
 */
public class PropertiesChangeListener extends DefaultEventProducer implements IEventListener {

	/**
	 * Stores property/value association
	 *
	 */
	private class PropertyAndValue {
		/** recorded property */
		String property;
		/** recorded value */
		Object value;

		protected PropertyAndValue(String property) {
			this.property = property;
			updateValue();
		}

		/**
		 * Update recorded value according to the current LorratecPRoperties one.
		 */
		private void updateValue() {
			// Reads the field of the enclosing listener, so that field must be set before any
			// PropertyAndValue is built.
			value = lorratecProperties.getProperty(property);
		}
	}

	/** recorded properties association */
	List<PropertyAndValue> propertiesAndValues = new ArrayList<PropertyAndValue>();

	/** Lorratec properties */
	LorratecProperties lorratecProperties = thisLorratecApplication.getProperties();

	/**
	 * Constructor define the properties to listen to changes.
	 * @param properties the properties to listen to changes.
	 */
	public PropertiesChangeListener(List<String> properties) {
		for (String string : properties) {
			propertiesAndValues.add(new PropertyAndValue(string));
		}

		// Registration comes last so no event arrives before every snapshot is taken.
		lorratecProperties.addEventListener(this);
	}

	/**
	 * Update the properties and values recorded within this class.
	 */
	private void updatePropertyValues() {
		for (PropertyAndValue property : propertiesAndValues) {
			property.updateValue();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see lorratec.util.event.IEventListener#eventReceived(lorratec.util.event.Event)
	 */
	@Override
	public void eventReceived(Event event) {
		// we listen to lorratec properties change
		if (event instanceof LorratecProperties.LorratecPropertiesEvent) {

			// look for properties that changed
			boolean changed = false;
			for (PropertyAndValue propAndVal : propertiesAndValues) {
				if (!Objects.equals(lorratecProperties.getProperty(propAndVal.property), propAndVal.value)) {
					// One difference is enough; the remaining entries are refreshed together
					// below.
					changed = true;
					break;
				}
			}

			// send the event if changed.
			if (changed) {
				// Snapshots are refreshed before firing so that a repeated event with no new
				// change is not passed on.
				updatePropertyValues();
				fireEvent(event);
			}
		}
	}

}
