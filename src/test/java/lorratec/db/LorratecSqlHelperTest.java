/*
 * Checks two pieces of the documents query's WHERE clause that LorratecSqlHelper builds: a search
 * outside a year, and a patient ID search with two alternatives. Each test starts from an empty
 * StringBuffer and passes " AND " as the connector, so the expected text begins with it.
 */
package lorratec.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lorratec.generic.thisLorratecApplication;

/**
 * The search screens turn each criterion into a piece of the WHERE clause of the documents query.
 */
class LorratecSqlHelperTest {

	@Test
	void searchOutsideAYearMatchesDatesBeforeOrAfterIt() {
		StringBuffer sql = new StringBuffer();
		// With the final flag true, the year "2020" becomes a range outside the year: dates before
		// its first second, or from the first second of 2021 on, joined by OR inside parentheses.
		LorratecSqlHelper.appendDateToQuery(sql, " AND ", "MMel.acquisitionDate", "2020", true);
		assertEquals(" AND ( MMel.acquisitionDate<'2020-01-01 00:00:00' OR MMel.acquisitionDate>='2021-01-01 00:00:00')", sql.toString());
	}

	@Test
	void patientIdSearchWithTwoAlternativesLooksForEachOne() {
		// The issuer list and the local, global and temporary OIDs are application-wide
		// properties, so they are set before the query is built and stay set for later tests.
		thisLorratecApplication.setProperty("persons.id.issuers", "local,LOCAL,1.2.250.1;global,GLOBAL,1.2.250.2;TM-Temp,TEMP,1.2.250.3");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", "1.2.250.1");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", "1.2.250.2");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.temp.oid", "1.2.250.3");
		// The separator is taken from LorratecSqlConstants rather than written as a literal, so
		// the test follows whichever character the search screens use between alternatives.
		String or = LorratecSqlConstants.getSearchSubFieldOrCharacter();
		StringBuffer sql = new StringBuffer();
		LorratecSqlHelper.appendToQueryEqualLike(sql, " AND ", 2, "value", "P123" + or + "P456", false);
		String text = sql.toString();
		// A split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
		// the exact count of matches. For example, one match gives 2 pieces, so the count is 1.
		// Each value must appear exactly once, and the failure message is the whole clause.
		assertEquals(1, text.split("personidentifier.value ='P123'", -1).length - 1, text);
		assertEquals(1, text.split("personidentifier.value ='P456'", -1).length - 1, text);
	}
}
