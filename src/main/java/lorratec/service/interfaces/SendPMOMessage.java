/*
 * Sends one patient modification object under the given ident, stored in slot 0 for its getter,
 * with security level 4 set at construction.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.patientModifications.PatientModifObject;

public class SendPMOMessage extends Message
{
	static final long serialVersionUID = 123456L;

	public SendPMOMessage(String ident, PatientModifObject pmo)
	{
		super(ident);

		put(pmo);

		this.setSecurityLevel(4);
		
	} //  SendPMOMessage(String,PatientModifObject)

	public PatientModifObject	getPatientModifObject  () {return (PatientModifObject)get(0);}

} //  SendPMOMessage
