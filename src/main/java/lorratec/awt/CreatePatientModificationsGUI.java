/*
 * Builds a PatientModifObject from one or two selected patients by asking the user through modal
 * dialogs. With one patient, the current name, birth data and identifiers are saved as the old
 * values. An editable property list is shown, and the edited values come back as the new values
 * (type 1). With two or more patients, the first two are offered to the user, who picks which one
 * is kept. The old fields are filled from the other patient and the new fields from the kept one,
 * once the kept patient's ID passes checkPatientID (type 2). A null return means the selection was
 * empty, the user cancelled, or a check failed, and callers must treat it as no operation.
 */
package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.awt.property.DisplayableProperty;
import lorratec.awt.property.PropertyFieldCombo;
import lorratec.awt.property.PropertyFieldDate;
import lorratec.awt.property.PropertyFieldText;
import lorratec.awt.property.PropertyListDialog;
import lorratec.db.Patient;
import lorratec.db.Person;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserRole;
import lorratec.net.ClientSessionManager;
import lorratec.patientModifications.PatientModifObject;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class CreatePatientModificationsGUI {
//---Attributes-of-this-class---------------------------------------------------
   
   private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();


//---Methods-of-this-class------------------------------------------------------		

  //.....creates.the.operation.object;.if.no.selection.so.that.the.operation.can.be.performed.returns.null............	
	public PatientModifObject createTheObject(Collection<Patient> patients) {

       // With an empty selection the user is told to select patients, and no object is built.
       if (patients.isEmpty()) {
           LorratecDialog.dialog
             (Language.translate("No patient selected"),
              Language.translate("You must first select one or two patient(s)."),
              Language.translate("OK"),
              null,
              thisLorratecApplication.getReferenceFrame(),
              LorratecDialog.ICON_INFORMATION);
           return null;
       }

       PatientModifObject pmo = new PatientModifObject();
       // Update
       if (patients.size() == 1) {
          // Type 1 marks the single-patient update; the other branch sets type 2 for the
          // two-patient case.
          pmo.setType(1);

          Patient patient1 = patients.iterator().next();
          
          // A clone is stored as the old identifiers. The uncloned personIdentifiers read below is
          // what the dialog and completeNewpPersonIdentifiersForPMO receive.
          pmo.setOldPersonIdentifiers(patient1.getPersonIdentifiers().clone());
          pmo.setOldPatientName(patient1.getName());
          pmo.setOldPatientBirthDate(patient1.getBirthDate());
          pmo.setOldPatientBirthplace(patient1.getBirthPlace());          
          PersonIdentifiers personIdentifiers = patient1.getPersonIdentifiers();
          
          // Create and show the list of modifiable properties : name, id, birth date, sex, VIP status, birth place
          DisplayableProperty properties[] = new DisplayableProperty[6];
          // Indexes 0 to 5 are read back by position after the dialog closes, so any change to
          // this order must be matched in those reads.
          properties[0] = new DisplayableProperty(Language.translate("Patient name"), new PropertyFieldText(patient1.getName()), true);
          properties[1] = new DisplayableProperty(Language.translate("Patient identification"), new PropertyFieldText(patient1.getPrimaryIdentifierValue()), true);
          properties[2] = new DisplayableProperty(Language.translate("Patient birth date"), new PropertyFieldDate(null, patient1.getBirthDate(), true));
          properties[3] = new DisplayableProperty(Language.translate("Patient sex"), new PropertyFieldCombo(Person.sex_values, patient1.getSex().getDicomEquivalent()));
          // The VIP combo starts at index 1 for a VIP patient and 0 otherwise; the edited value is
          // later compared with the string "true".
          properties[4] = new DisplayableProperty(Language.translate("VIP Patient"), new PropertyFieldCombo(Patient.vip_values, ((patient1.getVipStatus()) ? 1 : 0 )));
          properties[5] = new DisplayableProperty(Language.translate("Patient birth place"), new PropertyFieldText(patient1.getBirthPlace()));
          
          PropertyListDialog listWindow =
             new PropertyListDialog(thisLorratecApplication.getReferenceFrame(),
                                    Language.translate("Patient Modification"),
                                    properties,
                                    personIdentifiers,
									Language.translate("Modify the patient data to update ALL the information stored on the server for this patient.")+"\n"
				+ Language.translate("The date format is YYYYMMDD."));
										
          final boolean hasRightToChangeVIPStatus;
         
          // Only an administrator or a user with the "VIP Patient selector" role may change the VIP status
          hasRightToChangeVIPStatus = ClientSessionManager.currentUserIsAdminOrHasRole(UserRole.PredefinedRole.VipPatientSelector.getId());
          // The VIP field is disabled before the dialog is shown, so a user without the admin role
          // or the VIP selector role sees the value but cannot change it.
          properties[4].setEnabled(hasRightToChangeVIPStatus);
 
          // isCancelResult is read as soon as setVisible returns, and a cancel drops the whole
          // operation.
          listWindow.setVisible(true);
          listWindow.pack();           
          
          if (listWindow.isCancelResult()) { return null; }          
          
          // Completes the PatientModifObject
          pmo.setNewPatientName(properties[0].getValue());
          
          try {
				// A new birth date is set only when the date field yields a non-null Calendar;
				// otherwise it stays unset. A NumberFormatException from getDate shows the entered
				// text as an invalid date and abandons the operation with null.
				if (properties[3]!=null && (PropertyFieldDate)properties[2].getPropertyField() != null) {
					Calendar birthdate = ((PropertyFieldDate)properties[2].getPropertyField()).getDate();
					if (birthdate!=null)
						pmo.setNewPatientBirthDate(birthdate);
				}
			} catch (NumberFormatException e) {
			   LorratecDialog.dialog
				(Language.translate("Patient Modification"),
				 Language.translate("Invalid date format")+" : "+properties[2].getValue(),
				 Language.translate("OK"),
				 null,
				 thisLorratecApplication.getReferenceFrame(),
				 LorratecDialog.ICON_ERROR);
			   return null;
         }
          
          pmo.setNewPatientSex(properties[3].getValue());
          // VIP becomes true only if the combo value equals "true" exactly; any other value,
          // including null, gives false.
          pmo.setNewPatientVip("true".equals(properties[4].getValue()));
          pmo.setNewPatientBirthplace(properties[5].getValue());
          
          // The new identifiers start from those edited in the dialog, and issuers the dialog
          // dropped are added back with an empty value. The primary identifier's value is then
          // replaced by the text from the identification field.
          PersonIdentifiers newPersonIdentifiers = completeNewpPersonIdentifiersForPMO(personIdentifiers, listWindow.getPersonIdentifiers());
          PersonIdentifier primary = newPersonIdentifiers.getPrimaryIdentifier();
          primary.setValue(properties[1].getValue());
          pmo.setNewPersonIdentifiers(newPersonIdentifiers);
          return pmo;
          
       } else {  
       
          // if the code arrives here, it means that 2 patients are in the selection,
          // the next step is to ask the user to choose which patient will be the target 
          pmo.setType(2);

          Patient sourcePatient = null;
          Patient destinationPatient = null;

          Iterator<Patient> patientIterator = patients.iterator();
          // Two next calls need at least two elements; only selections of two or more reach here,
          // and any patients past the second are ignored.
          Patient patient1 = patientIterator.next();
          Patient patient2 = patientIterator.next();
          // getPatientStrings reads the first two patients from a fresh iterator. Its labels 1 and
          // 2 therefore match patient1 and patient2 as long as the collection iterates in the same
          // order twice.
          String[] patientStrings = getPatientStrings(patients);

          // Create and display the dialog
          LorratecDialog dialog = new LorratecDialog
             (Language.translate("Patient Modification"),
              patientStrings[0] + "\n" + 
                      patientStrings[1] + "\n\n" +
                      StringUtilities.formatMessage(Language.translate("Press [{0}-->{1}] to keep patient {1} and move images from {0} to {1}."), new String[] {"1", "2"}) + "\n" +
                      StringUtilities.formatMessage(Language.translate("Press [{0}-->{1}] to keep patient {1} and move images from {0} to {1}."), new String[] {"2", "1"}),
              thisLorratecApplication.getReferenceFrame(),
              true);
          // The button order fixes the result index: 0 for "1-->2", 1 for "2-->1" and 2 for
          // Cancel.
          Vector<String> buttons = new Vector<String>();
          buttons.addElement("1-->2");
          buttons.addElement("2-->1");
          buttons.addElement(Language.translate("Cancel"));
          dialog.setButtons(buttons);
          dialog.setVisible(true);

          int result = dialog.getResult();
          dialog.dispose();

          // For example, pressing "2-->1" gives result 1, so patient2 becomes the source and
          // patient1 the kept destination. A result other than 0, 1 or 2 leaves both null, which
          // skips the ID check and leaves only the asserts below.
          if (result == 2) { return null; }
          if (result==0) {
             sourcePatient = patient1;
             destinationPatient = patient2;
          } 
          else if (result==1) {
             sourcePatient = patient2;
             destinationPatient = patient1;
          }
          
          if (destinationPatient!=null) {
             // The kept patient's primary identifier must pass checkPatientID, or the operation is
             // abandoned.
             if (! checkPatientID(destinationPatient.getPrimaryIdentifierValue())) return null;
          }

          // Completes the PatientModifObject
          pmo.setEventDateTime(Calendar.getInstance());
          
          assert sourcePatient!=null;
          // a patient may not have the identifier LOCAL
          if (sourcePatient.getLocalId()!=null)
          	pmo.setOldPatientID(sourcePatient.getLocalId().getValue());
          
          // Unlike the single-patient path, identifiers here are the patients' own objects, passed
          // without a clone.
          pmo.setOldPersonIdentifiers(sourcePatient.getPersonIdentifiers());
          pmo.setOldPatientName(sourcePatient.getName());
          pmo.setOldPatientBirthDate(sourcePatient.getBirthDate());
          pmo.setOldPatientBirthplace(sourcePatient.getBirthPlace());
          
          assert destinationPatient!=null;
          // a patient may not have the identifier LOCAL
          if (destinationPatient.getLocalId()!=null)
          	pmo.setNewPatientID(destinationPatient.getLocalId().getValue());
          
          pmo.setNewPersonIdentifiers(destinationPatient.getPersonIdentifiers());
          pmo.setNewPatientName(destinationPatient.getName());
          pmo.setNewPatientBirthDate(destinationPatient.getBirthDate());
          // Sex is set only as a new value from the kept patient, and VIP status is not set at all
          // in this path.
          pmo.setNewPatientSex(destinationPatient.getSex().getDicomEquivalent());
          pmo.setNewPatientBirthplace(destinationPatient.getBirthPlace());
          
          return pmo;
       }
	}
	
	/**
	 * Returns a clone of modified, plus each issuer from personIdentifiers that modified lacks;
	 * such an identifier is given an empty value and added as another patient ID. Example: if the
	 * original has issuers A and B but modified has only A, the result holds A with its edited
	 * value and B with "". The blanked object is the one taken from personIdentifiers itself.
	 */
	public static PersonIdentifiers completeNewpPersonIdentifiersForPMO(final PersonIdentifiers personIdentifiers,final PersonIdentifiers modified) {
		final PersonIdentifiers result = modified.clone();
		for (final PersonIdentifier identifier : personIdentifiers.getAllIdentifiers()) {
			final PersonIdentifier old = result.getIdentifierFromIssuer(identifier.getIssuerObject());
			if (old == null) {
				identifier.setValue("");
				result.addOtherPatientId(identifier);
			}
		}
		return result;
	}
	
	
	
	/**
	 * Builds two lines of the form "n)   [name] [primary id] [birth date] [sex]", with empty
	 * brackets for a null name, identifiers or birth date. Sex is joined by string concatenation,
	 * so a null sex prints as "null". An empty selection shows a dialog and returns null, and
	 * fewer than two patients would fail on the second next call.
	 */
	public String[] getPatientStrings(Collection<Patient> patients) {
		if (patients.isEmpty()) {
	           LorratecDialog.dialog
	             (Language.translate("No patient selected"),
	              Language.translate("You must first select one or two patient(s)."),
	              Language.translate("OK"),
	              null,
	              thisLorratecApplication.getReferenceFrame(),
	              LorratecDialog.ICON_INFORMATION);
	           return null;
		}
		Iterator<Patient> patientIterator = patients.iterator();
        Patient patient1 = patientIterator.next();
        Patient patient2 = patientIterator.next();

		// Set up the text 
        String patientString1;
        if (patient1 != null) {
           patientString1="1)   [";
           if (patient1.getName()!=null) patientString1+=patient1.getName();
           patientString1+="] [";
           if (patient1.getPersonIdentifiers()!=null) {
        	   patientString1+=patient1.getPrimaryIdentifierValue();
           }
           patientString1+="] [";
           if (patient1.getBirthDate()!=null) 
           patientString1+=util_2.getStringFromDateCalendar(patient1.getBirthDate(), 0);
           patientString1+="] [";
           patientString1+=patient1.getSex() + "]";
        } 
        else patientString1 = "";
        
        String patientString2;
        if (patient2 != null) {
           patientString2="2)   [";
           if (patient2.getName()!=null) patientString2+=patient2.getName();
           patientString2+="] [";
           if (patient2.getPersonIdentifiers()!=null) {
        	   patientString2+=patient2.getPrimaryIdentifierValue();
           }
           patientString2+="] [";
           if (patient2.getBirthDate()!=null) 
           patientString2+=util_2.getStringFromDateCalendar(patient2.getBirthDate(), 0);
           patientString2+="] [";
           patientString2+=patient2.getSex() + "]";
        }
        else patientString2 = "";
        return new String[] {patientString1,patientString2};
	}

	
	/**
	 * Accepts an ID only if it is non-null, non-empty and longer than three characters. For
	 * example, "123" is rejected as too short and "1234" passes. Each rejection shows an error
	 * dialog, records a save error through System_Out_Display, and returns false.
	 */
	private boolean checkPatientID(String id) {
		// the patient ID is used as a unique ID, so the destination patient
		// must already have a patient ID
		if (id==null || id.isEmpty()) {
   		LorratecDialog.dialog
       	   (Language.translate("Patient Modification"),
           Language.translate("The destination patient has no ID.")
           +"\n"
           +Language.translate("Impossible to perform the operation."),
           Language.translate("OK"),
           null,
           thisLorratecApplication.getReferenceFrame(),
           LorratecDialog.ICON_ERROR);
                   
			System_Out_Display.addSaveError("createPatientModificationsGUI.checkPatientID("+id+"). No ID is present");
			return false;
		}
		
		// Reject IDs that are too short to be used safely as a unique identifier
		if (id.length()<=3) {
   		LorratecDialog.dialog
       	   (Language.translate("Patient Modification"),
           Language.translate("The patient modification uses the patient ID as unique identifier for the patient.")
           +"\n"
           +StringUtilities.formatMessage(
             	Language.translate("The patient ID ''{0}'' is considered too dangerous."),
					new String[] {id}
				)
           +"\n"
           +Language.translate("Impossible to perform the operation."),
           Language.translate("OK"),
           null,
           thisLorratecApplication.getReferenceFrame(),
           LorratecDialog.ICON_ERROR);
                   
			System_Out_Display.addSaveError("createPatientModificationsGUI.checkPatientID("+id+"). ID not valid");
			return false;
		}
		
      return true;
		
	}
 
}
