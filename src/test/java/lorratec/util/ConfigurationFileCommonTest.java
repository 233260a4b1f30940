package lorratec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The listeners of the configuration files return false for "not my key" (the measure service
 * looking for measuresStorePath in database.properties): the reading goes on past them.
 */
class ConfigurationFileCommonTest {

	@Test
	void readingGoesOnPastAListenerReturningFalse() throws Exception {
		List<String> found = new ArrayList<String>();
		// The listener returns false for dbHost, the first line. If false stopped the load,
		// measuresStorePath would never be read and found would stay empty.
		new ConfigurationFileCommon(new BufferedReader(new StringReader("dbHost = 127.0.0.1\nmeasuresStorePath = data/measures\n"))).load(prop -> {
			if (!"measuresStorePath".equals(prop.getName())) {
				return false;
			}
			found.add(prop.getValue());
			return true;
		});
		assertEquals(List.of("data/measures"), found);
	}
}
