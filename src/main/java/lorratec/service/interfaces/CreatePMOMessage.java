package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.patientModifications.PatientModifObject;

/**
 * 
 * This class represents the message for the creation of a patient modif object
 *
 */
public class CreatePMOMessage extends Message {
  
  /**
   * Carries one patient modification object at field 0, sent with security level 4.
   */
  static final long serialVersionUID = 123456L;
  
  public CreatePMOMessage(String ident, PatientModifObject pmo) {
    super(ident);
    put(pmo);
    setSecurityLevel(4);
  } // end of CreatePMOMessage

  public PatientModifObject getPatientModifObject() {
    return (PatientModifObject)get(0);
  } // end of getPatientModifObject   
  
} // end of class CreatePMOMessage
