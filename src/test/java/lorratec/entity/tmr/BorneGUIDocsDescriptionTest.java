/*
 * Builds one document named CT holding a series whose patient has a local primary ID. It then
 * checks the description BorneGUI gives for a one-document list. The expected text is the name
 * with its caret turned into a space, then the ID, then the document name, joined by " - ".
 */
package lorratec.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lorratec.model.core.enums.IdType;

import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.Patient;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.generic.thisLorratecApplication;

/**
 * The reporting confirmations and the label dialog describe the documents by the patient's name
 * and ID as the browser shows them.
 */
class BorneGUIDocsDescriptionTest {

	@Test
	void describesThePatientByNameAndId() {
		// The map is reloaded before getLocal is called, so the patient's identifier uses the
		// configured local issuer.
		thisLorratecApplication.setProperty(IssuerManager.ID_ISSUERS_PROPERTY_NAME, "HOSP,Hospital Id,1.2.250.1;REGION,Region,1.2.250.2;TMP,Temporary oid,1.2.250.3");
		thisLorratecApplication.setProperty(IssuerManager.LOCAL_OID_PROPERTY_NAME, "1.2.250.1");
		thisLorratecApplication.setProperty(IssuerManager.GLOBAL_OID_PROPERTY_NAME, "1.2.250.2");
		thisLorratecApplication.setProperty(IssuerManager.TEMP_OID_PROPERTY_NAME, "1.2.250.3");
		IssuerManager.getInstance().reloadIssuerMap();
		El2D series = new El2D();
		series.setId("tmr.hospital.fr.1.1");
		series.setName("Series");
		series.setCreator("tmr.hospital.fr");
		series.setCreationDate(Calendar.getInstance());
		series.setObjectType(false);
		// The patient is set on the series, not on the document, so the description has to reach
		// it through the series the document contains.
		series.setPatient(new Patient("STORED^ALICE", new PersonIdentifier(IdType.PRIMARY, "SA001", IssuerManager.getInstance().getLocal()), null));
		DocMM doc = new DocMM();
		doc.setName("CT");
		doc.setObjectType(false);
		doc.addElement(series);

		// false and 0 are used as they stand, and "STORED^ALICE" is expected as "STORED ALICE".
		assertEquals("STORED ALICE - SA001 - CT", BorneGUI.getDocsDescription(List.of(doc), false, 0));
	}
}
