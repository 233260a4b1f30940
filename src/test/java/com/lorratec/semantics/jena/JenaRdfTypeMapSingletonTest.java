/*
 * Checks that a LocalDate written as an xsd:date literal and read back keeps the same day under a
 * default time zone east of UTC and one west of UTC. The JVM default zone is changed for each case
 * and restored at the end.
 */
package com.lorratec.semantics.jena;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.lorratec.semantics.RdfTypeMap;

/**
 * The xsd:date literals of local dates, written and read back on hosts east and west of UTC.
 */
class JenaRdfTypeMapSingletonTest {

	@Test
	void aDateKeepsItsDayInZonesEastAndWestOfUtc() {
		RdfTypeMap typeMap = JenaRdfTypeMapSingleton.getInstance();
		LocalDate date = LocalDate.of(2024, 1, 31);
		// The current default zone is saved because TimeZone.setDefault changes it for the whole
		// JVM.
		TimeZone zone = TimeZone.getDefault();
		try {
			// Paris is ahead of UTC and New York behind it, so a shift by a day would show in one
			// direction or the other.
			for (String id : new String[] { "Europe/Paris", "America/New_York" }) {
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				String literal = typeMap.getXSDTypedLiteral(date);
				// The literal always carries the "Z" suffix with 31 January unchanged, whatever
				// the default zone is.
				assertEquals("\"2024-01-31Z\"^^<http://www.w3.org/2001/XMLSchema#date>", literal, id);
				assertEquals(date, typeMap.getValueFromXSDTypedLiteral(literal), id);
				// A literal without a zone suffix must read back to the same day.
				assertEquals(date, typeMap.getValueFromXSDTypedLiteral("\"2024-01-31\"^^<http://www.w3.org/2001/XMLSchema#date>"), id);
			}
		} finally {
			// Restores the saved zone even when an assertion fails, so later tests see the
			// original default.
			TimeZone.setDefault(zone);
		}
	}
}
