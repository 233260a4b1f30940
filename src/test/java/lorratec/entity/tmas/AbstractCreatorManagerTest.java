/*
 * Builds a document holding one image and passes it to CreateADocument with no worklist order. It
 * then checks that the image takes the chosen patient's name. The issuer map is configured and
 * reloaded first, because patients are identified through it.
 */
package lorratec.entity.tmas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import lorratec.db.El2D;
import lorratec.db.Patient;
import lorratec.db.identifier.IssuerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import telvetro.entity.tmas.bundle.CreateADocument;

/**
 * tmas gives the documents it makes the patient that the user chose, with or without an order of the worklist.
 */
class AbstractCreatorManagerTest {

	@Test
	void aChosenPatientWithoutWorklistIsGivenToTheDocument() {
		thisLorratecApplication.setProperty(IssuerManager.ID_ISSUERS_PROPERTY_NAME, "HOSP,Hospital Id,1.2.250.1");
		thisLorratecApplication.setProperty(IssuerManager.LOCAL_OID_PROPERTY_NAME, "1.2.250.1");
		IssuerManager.getInstance().reloadIssuerMap();
		dm document = new dm();
		El2D image = new El2D();
		document.getElementsVector().addElement(image);
		Vector documents = new Vector();
		documents.addElement(document);
		// Null stands for the worklist entry and false is used as it stands; the patient has a
		// name but no identifier.
		new CreateADocument().modifyDocumentsWithWorklist(documents, null, new Patient("DOE^JOHN", null), false);
		assertEquals("DOE^JOHN", image.getPatient().getName());
	}
}
