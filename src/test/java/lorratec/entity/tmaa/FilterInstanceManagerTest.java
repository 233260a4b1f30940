package lorratec.entity.tmaa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * A document complete without recipient waits for its recipients, so that tmaac's "Choose a recipient" may give it one.
 */
class FilterInstanceManagerTest {

	@Test
	void aCompleteDocumentWithoutRecipientWaitsForItsRecipients() {
		FilterInstanceManager manager = new FilterInstanceManager(new Filter());
		manager.addEndFile(new File("end"));
		assertEquals(FilterInstanceRemoteStatus.WAITING_FOR_RECIPIENTS, manager.getFilterInstance().getRemoteStatus());
	}
}
