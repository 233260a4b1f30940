package lorratec.db.identifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.lorratec.model.core.enums.IdType;

import lorratec.generic.thisLorratecApplication;

/**
 * An image associated by hand in tmaac with the order of another patient takes the order's ID; tmaac, a
 * local instance, sends the order's ID as a primary identifier without issuer.
 */
class PersonIdentifiersMergeTest {

	@Test
	void associationKeepsTheOrdersId() {
		thisLorratecApplication.setProperty(IssuerManager.ID_ISSUERS_PROPERTY_NAME,
				"HOSP,Hospital Id,1.2.250.1;REGION,Other Patient Id,1.2.250.2;TMP,Temporary oid,1.2.250.3");
		thisLorratecApplication.setProperty(IssuerManager.LOCAL_OID_PROPERTY_NAME, "1.2.250.1");
		thisLorratecApplication.setProperty(IssuerManager.GLOBAL_OID_PROPERTY_NAME, "1.2.250.2");
		thisLorratecApplication.setProperty(IssuerManager.TEMP_OID_PROPERTY_NAME, "1.2.250.3");
		// The issuer map is reloaded, so getLocal() below reflects these properties and not ones
		// loaded earlier.
		IssuerManager.getInstance().reloadIssuerMap();
		// the order as tmaa reads it from tmaac (WkObjectSerialize): its primary identifier has no issuer
		PersonIdentifiers order = new PersonIdentifiers();
		// Only the value is set on the default primary identifier, which leaves it without an
		// issuer, as tmaac sends it.
		order.getPrimaryIdentifier().setValue("P009");
		PersonIdentifiers image = new PersonIdentifiers();
		image.setPrimaryIdentifier(new PersonIdentifier(IdType.PRIMARY, "P008", IssuerManager.getInstance().getLocal()));

		// The order's P009 wins over the image's P008, even though only the image's identifier
		// carries the local issuer.
		assertEquals("P009", PersonIdentifiers.mergeWithWkObjectPersonIdentifiers(order, image).getPrimaryIdentifier().getValue());
	}

	@Test
	void emptyLocalIdOfTheOrderDeletesThePrimaryId() {
		thisLorratecApplication.setProperty(IssuerManager.ID_ISSUERS_PROPERTY_NAME,
				"HOSP,Hospital Id,1.2.250.1;REGION,Other Patient Id,1.2.250.2;TMP,Temporary oid,1.2.250.3");
		thisLorratecApplication.setProperty(IssuerManager.LOCAL_OID_PROPERTY_NAME, "1.2.250.1");
		thisLorratecApplication.setProperty(IssuerManager.GLOBAL_OID_PROPERTY_NAME, "1.2.250.2");
		thisLorratecApplication.setProperty(IssuerManager.TEMP_OID_PROPERTY_NAME, "1.2.250.3");
		IssuerManager.getInstance().reloadIssuerMap();
		// the order sends the hospital issuer with no value
		PersonIdentifiers order = new PersonIdentifiers();
		// An empty value with the local issuer is not the same as an absent identifier.
		order.setPrimaryIdentifier(new PersonIdentifier(IdType.PRIMARY, "", IssuerManager.getInstance().getLocal()));
		PersonIdentifiers image = new PersonIdentifiers();
		image.setPrimaryIdentifier(new PersonIdentifier(IdType.PRIMARY, "P008", IssuerManager.getInstance().getLocal()));

		// That empty value clears the primary identifier, so P008 is not kept.
		assertFalse(PersonIdentifiers.mergeWithWkObjectPersonIdentifiers(order, image).primaryIsDefined());
	}
}
