/*
 * Checks two ways a worklist is stored and reloaded. A WkObject with a primary patient identifier
 * and one discretionary data entry is turned into text with serializeToString and parsed back. A
 * WkObjectExtended with two referring physicians is dumped to a file and read from it. Each
 * reloaded object must give back the values set before.
 */
package lorratec.worklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorratec.model.core.enums.IdType;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.generic.thisLorratecApplication;

/**
 * A worklist sent to the worklist server (WorklistStorer, WorklistDbServer) travels as the text of serializeToString.
 */
class WkObjectTest {

	@Test
	void keepsThePatientIdentifierOfAWorklistWithDiscretionaryData() {
		// The issuer map is built from application properties, so these are set and
		// reloadIssuerMap is called before findIssuerFromOid looks up an issuer below.
		thisLorratecApplication.setProperty(IssuerManager.ID_ISSUERS_PROPERTY_NAME,
				"HOSP,Hospital Id,1.2.250.1;REGION,Other Patient Id,1.2.250.2;TMP,Temporary oid,1.2.250.3");
		thisLorratecApplication.setProperty(IssuerManager.LOCAL_OID_PROPERTY_NAME, "1.2.250.1");
		thisLorratecApplication.setProperty(IssuerManager.GLOBAL_OID_PROPERTY_NAME, "1.2.250.2");
		thisLorratecApplication.setProperty(IssuerManager.TEMP_OID_PROPERTY_NAME, "1.2.250.3");
		IssuerManager.getInstance().reloadIssuerMap();

		WkObject order = new WkObject();
		order.setAccessionNumber("ACC73");
		order.setPatientName("ORDER^Discretionary");
		// The identifier uses the global OID's issuer rather than the local one, and the issuer
		// comparison at the end checks that this issuer survives the text form.
		order.getPersonIdentifiers().setPrimaryIdentifier(
				new PersonIdentifier(IdType.PRIMARY, "P73", IssuerManager.getInstance().findIssuerFromOid("1.2.250.2")));
		// A discretionary entry sits alongside the identifier in the serialized text, and the
		// identifier must still be read back correctly with it present.
		WorklistDiscretionaryData data = new WorklistDiscretionaryData();
		data.setValue("ward 3");
		data.setSourceOfData("PV1-3");
		data.setDestinationDicomAttribute("00380300");
		order.addDiscretionaryData(data);

		WkObject read = WkObject.deserializeFromString(order.serializeToString());

		assertNotNull(read);
		assertEquals("P73", read.getPersonIdentifiers().getPrimaryIdentifier().getValue());
		assertEquals(order.getPersonIdentifiers().getPrimaryIdentifier().getIssuer(), read.getPersonIdentifiers().getPrimaryIdentifier().getIssuer());
	}

	@TempDir
	Path tmp;

	@Test
	void dumpedExtendedWorklistGivesBackItsReferringPhysicians() throws Exception {
		WkObjectExtended worklist = new WkObjectExtended();
		worklist.setAccessionNumber("ACC74");
		worklist.setReferringPhysicians(List.of("DOCTOR^ONE", "DOCTOR^TWO"));
		File dump = tmp.resolve("worklist.worklist").toFile();
		assertEquals(true, worklist.dumpOnDisk(dump));

		WkObjectExtended read = new WkObjectExtended();
		read.readFromDumpedDiskVersion(dump.getPath());

		// List.copyOf turns whatever collection the getter returns into a List, so equality
		// compares the elements in order.
		assertEquals(List.of("DOCTOR^ONE", "DOCTOR^TWO"), List.copyOf(read.getReferringPhysicians()));
	}
}
