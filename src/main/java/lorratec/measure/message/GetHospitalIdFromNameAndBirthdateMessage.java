package lorratec.measure.message;

import java.util.Calendar;

import lorratec.net.Message;

/**
 * Message holding a patient name, a birth date as a Calendar and the isFromTmr flag in slots 0, 1
 * and 2, read back in that order.
 */
public class GetHospitalIdFromNameAndBirthdateMessage extends Message {

	private static final long serialVersionUID = -1916357854194443176L;

	public GetHospitalIdFromNameAndBirthdateMessage(String patientName, Calendar patientBirthdate, boolean isFromTmr) {
		put(patientName);
		put(patientBirthdate);
		put(isFromTmr);
	}

	public String getPatientName() {
		return (String) get(0);
	}

	public Calendar getPatientBirthdate() {
		return (Calendar) get(1);
	}

	public boolean isFromTmr() {
		return (Boolean) get(2);
	}


}
