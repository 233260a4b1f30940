package lorratec.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A saved search names its criteria by id; the ids are sparse (0 to 66, 92, 93), so the last ones
 * lie above the number of entries.
 */
class SearchCriteriaDictionaryTest {

	@Test
	void criterionFoundByIdAboveTheEntryCount() {
		SearchCriteriaDictionary dictionary = SearchCriteriaDictionary.getInstance();

		// The id is passed as text, and the definition found must carry that same numeric id.
		assertEquals(64, dictionary.getCriteriaDefinition("64").getId());
		assertEquals(66, dictionary.getCriteriaDefinition("66").getId());
	}
}
