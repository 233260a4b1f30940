/*
 * Carries a patient VIP status change to destination servers and, when run on this server, stores
 * it through LorratecSQL.updatePatientVipStatus. The patient is built lazily from the message's
 * name, birth date and ID and then cached. The message is saved as four lines (name, ID, birth
 * date, status), which readFromFile reads back in the same order. getLogFromMessage turns a
 * message into a readable log line.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.db.util_2;
import lorratec.service.interfaces.VipStatusModificationMessage;
import lorratec.util.CalendarUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

public class VipStatusModificationMessageReceiverVector extends
		AbstractHopLimitedMessageReceiverVector {

	public static final String SERIAL_TYPE = "VipStatusModification";

	
	public VipStatusModificationMessageReceiverVector(VipStatusModificationMessage message,
			Vector<String> destinationServers) {
		super(message, destinationServers, "VipStatus modification");
	}

	public VipStatusModificationMessageReceiverVector() {
	}

	private VipStatusModificationMessage getMessage() {
		return (VipStatusModificationMessage)getHopLimitedMessage();
	}
	
	public String getName() {
		// Needs a message to be set, because getPatient returns null without one and this call
		// would then fail.
		return "vipStatusModification_"	+ this.getPatient().getPrimaryIdentifierValue();
	}

	private Patient thePatient = null;
	public Patient getPatient() {
		if (this.thePatient == null && this.getMessage() != null) {
			this.thePatient = new Patient();
			this.thePatient.setName(this.getMessage().getPatientName());
			this.thePatient.setBirthDate(this.getMessage().getPatientBirthDate());			
			this.thePatient.setPrimaryIdValue(this.getMessage().getPatientID());
		}
		return this.thePatient;
	}


	protected String getSerialType() {
		return SERIAL_TYPE;
	}

	public boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) throws NoDBconnectionException, Exception {
		try {
			// Any failure in the update is logged and reported as false.
			lorratecSql.updatePatientVipStatus(this.getPatient(), this.getMessage().isNewPatientVipStatus());
			return true;
		}
		catch (Exception e) {
			System_Out_Display.addSaveError(e);
			return false;
		}
	}

	protected void readFromFile(BufferedReader refFile, int fileVersion) throws Exception {
		
		String patientName = refFile.readLine();
		String patientId = refFile.readLine();
		String patientBirthDateAsString = refFile.readLine();
		Calendar patientBirthDate = null;
		// A line reading literally "null" leaves the birth date null; any other line is parsed by
		// util_2 with the same 0 argument that saveToDisk uses to format it.
		if (!"null".equals(patientBirthDateAsString)) {
			patientBirthDate = util_2.getCalendarFromString(patientBirthDateAsString, 0);
		}
		// Only the exact text "true" gives true; any other line, or null at end of file, gives
		// false.
		boolean newVipStatus = "true".equals(refFile.readLine());
		super.setHopLimitedMessage(new VipStatusModificationMessage(patientName, patientId, patientBirthDate, newVipStatus));
	}


	protected void saveToDisk(DataOutputStream refFile) throws Exception {
		refFile.write((this.getMessage().getPatientName() + "\n").getBytes());
		refFile.write((this.getMessage().getPatientID() + "\n").getBytes());
		refFile.writeBytes(util_2.getStringFromCalendar(this.getMessage().getPatientBirthDate(), 0) + "\n");
		// The status is written as "true" or "false" so that the equals check in readFromFile can
		// read it back.
		refFile.writeBytes((this.getMessage().isNewPatientVipStatus() ? "true" : "false") + "\n");
	}
	
	public static String getLogFromMessage(VipStatusModificationMessage message) {
		if (null == message) {
			return "no message";
		}
		// Example: status true, name "N1", no ID or birth date gives "VIP status set to true for
		// patient N1," and the trailing comma is then removed.
		StringBuffer sb = new StringBuffer("VIP status set to " + message.isNewPatientVipStatus() + " for patient ");
		if (null != message.getPatientName()) {
			sb.append(message.getPatientName() + ",");
		}
		if (null != message.getPatientID()) {
			sb.append(message.getPatientID() + ",");
		}
		if (null != message.getPatientBirthDate()) {
			sb.append(CalendarUtilities.getStringFromDateCalendar(message.getPatientBirthDate(), 0));
		}
		// Removes only a comma left by the last field that was added; if every field is null the
		// string ends in a space and stays as it is.
		if (",".equals(sb.substring(sb.length() -1))) {
			sb.deleteCharAt(sb.length() -1);	
		}
		return sb.toString();
	}
}
