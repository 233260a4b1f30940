/*
 * Checks how ClientConnectionAuthorizationChecker reads an entity-to-version restriction from an
 * application property. The test sets the property and builds a fresh checker through a private
 * helper, then asks whether client ids of two entities may connect with given jar versions. The
 * after-each hook clears the property, so later tests see no restriction.
 */
package lorratec.net;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lorratec.generic.thisLorratecApplication;

/**
 * tms refuses a client whose jar version does not match the restriction configured for its entity.
 */
class ClientConnectionAuthorizationCheckerTest {

	/**
	 * Sets the property first, then builds a new checker through its declared no-argument
	 * constructor, which reflection makes accessible whatever its access level.
	 */
	private static ClientConnectionAuthorizationChecker checker(String property) throws Exception {
		thisLorratecApplication.setProperty(ClientConnectionAuthorizationChecker.CONFIG_PROPERTY, property);
		Constructor<ClientConnectionAuthorizationChecker> constructor = ClientConnectionAuthorizationChecker.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/**
	 * Resets the property to an empty string after each test, so the restriction does not leak
	 * into other tests that share thisLorratecApplication's properties.
	 */
	@AfterEach
	void noRestriction() {
		thisLorratecApplication.setProperty(ClientConnectionAuthorizationChecker.CONFIG_PROPERTY, "");
	}

	@Test
	void restrictionAppliesWhateverTheCaseOfTheEntityAndDespiteAMalformedEntry() throws Exception {
		// Entries are split by ';'. " TMR ,4\.98\..*" pairs an upper-case entity name, padded with
		// spaces, with a version pattern. "tmaa" has no comma and is the malformed entry.
		ClientConnectionAuthorizationChecker checker = checker(" TMR ,4\\.98\\..*;tmaa");

		// "4.98.7" matches 4\.98\..* and "4.97.2" does not, so a tmr client is refused only for
		// the second version. The tmaa client passes with "4.97.2".
		assertTrue(checker.checkAuthorizedClientVersion("tmr.4.98.1", "4.98.7"));
		assertFalse(checker.checkAuthorizedClientVersion("tmr.4.98.1", "4.97.2"));
		assertTrue(checker.checkAuthorizedClientVersion("tmaa.4.98.1", "4.97.2"));
	}
}
