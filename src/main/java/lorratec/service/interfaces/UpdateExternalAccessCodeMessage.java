/*
 * Updates the external access code of a study identified by study instance UID and accession
 * number. The four values go in slots 0 to 3 in constructor order, the last being a flag for
 * whether the scheduler sent it. Security level 4 is set.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;

public class UpdateExternalAccessCodeMessage extends Message {

	private static final long serialVersionUID = -987921622708048406L;

	public UpdateExternalAccessCodeMessage(String ident, String studyInstanceUID, String accessionNumber, String externalAccessCode,
			boolean fromScheduler) {
		
		super(ident);

		put(studyInstanceUID);
		put(accessionNumber);
		put(externalAccessCode);
		put(fromScheduler);
		this.setSecurityLevel(4);
	}

	public String getStudyInstanceUID() {
		return (String)get(0);
	}
	
	public String getAccessionNumber() {
		return (String)get(1);
	}
	
	public String getExternalAccessCode() {
		return (String)get(2);
	}

	public boolean getFromScheduler() {
		return (Boolean)get(3);
	}
}
