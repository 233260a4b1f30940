/*
 * Configures three identifier issuers and builds a patient whose primary id comes from the local
 * issuer. It then anonymises that patient and checks that the real id value appears neither in the
 * anonymised primary identifier nor in the text form of the record.
 */
package lorratec.generic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import com.lorratec.model.core.enums.IdType;

import lorratec.db.Patient;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;

/**
 * A medium made with forced anonymisation (tmpTool) blinds the patient from the patient itself:
 * the real identifier must not reach the anonymised record.
 */
class AnonymousInfoTest {

	@Test
	void patientIdIsBlinded() {
		// Each issuer entry is a name, a label and an OID separated by commas, and entries are
		// separated by semicolons; the three OID properties below choose the local, global and
		// temporary issuers among them.
		thisLorratecApplication.setProperty(IssuerManager.ID_ISSUERS_PROPERTY_NAME,
				"HOSP,Hospital Id,1.2.250.1;REGION,Other Patient Id,1.2.250.2;TMP,Temporary oid,1.2.250.3");
		thisLorratecApplication.setProperty(IssuerManager.LOCAL_OID_PROPERTY_NAME, "1.2.250.1");
		thisLorratecApplication.setProperty(IssuerManager.GLOBAL_OID_PROPERTY_NAME, "1.2.250.2");
		thisLorratecApplication.setProperty(IssuerManager.TEMP_OID_PROPERTY_NAME, "1.2.250.3");
		// The map is reloaded after the properties are set, so getLocal returns the issuer that
		// was just configured.
		IssuerManager.getInstance().reloadIssuerMap();
		Patient patient = new Patient("Doe^John", new PersonIdentifier(IdType.PRIMARY, "P008", IssuerManager.getInstance().getLocal()), null);

		AnonymousInfo info = new AnonymousInfo(patient, "A1");

		assertNotEquals("P008", info.getPrimaryIdentifier().getValue());
		assertFalse(info.toString().contains("P008"));
	}
}
