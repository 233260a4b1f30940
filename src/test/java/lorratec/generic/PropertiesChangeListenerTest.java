/*
 * Checks that a PropertiesChangeListener built for a list of property names passes change events
 * to the listeners added to it. Events arrive both when user properties come from the server and
 * when a property is set directly. Firing a change while a watched property has no value must not
 * throw.
 */
package lorratec.generic;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import lorratec.generic.userPreferences.UserProperty;

/**
 * A change of a property reaches its listeners: set while running, and with the user's properties from the server at the next start.
 */
class PropertiesChangeListenerTest {

	@Test
	void aShortcutChangeReachesItsListener() {
		PropertiesChangeListener listener = new PropertiesChangeListener(Collections.singletonList("browserShortcuts"));
		List<String> heard = new ArrayList<String>();
		// Each event records the property's value at the moment it fires, so the list shows both
		// the order of the events and the value each one saw.
		listener.addEventListener(event -> heard.add(thisLorratecApplication.getProperties("browserShortcuts")));

		thisLorratecApplication.setUserPropertiesFromServer(Collections.singletonList(
				new UserProperty("", "browserShortcuts", "BurnCD,ctrl F8", "", null, null, "", "")));
		thisLorratecApplication.setProperty("browserShortcuts", "BurnCD,ctrl F7");

		// The server value comes first, then the value set locally: one event per change, each
		// seeing the value just stored.
		assertEquals(List.of("BurnCD,ctrl F8", "BurnCD,ctrl F7"), heard);
	}

	@Test
	void aWatchedPropertyWithoutValueLetsTheEventsThrough() {
		// The instance is not kept, so the test relies on its construction alone.
		// propertyWithoutValue is never given a value before the fire below.
		new PropertiesChangeListener(Collections.singletonList("propertyWithoutValue"));

		assertDoesNotThrow(() -> thisLorratecApplication.getProperties().firePropertiesChanged());
	}
}
