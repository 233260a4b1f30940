/*
 * Sends a VIP access justification to destination servers and, when run on this server, hands its
 * fields to VipNotificationHelper, which decides whether a notification is needed. The hop-limited
 * base class holds the message, and getMessage casts it back to its real type. The message is
 * saved as newline-separated text, and readFromFile must read the lines in exactly the order
 * saveToDisk writes them. The patient exposed to callers carries only the message's patient name.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.util.Vector;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.service.interfaces.VipAccessJustificationMessage;
import lorratec.util.System_Out_Display;
import lorratec.util.mail.VipNotificationHelper;
import lorratec.util.receiverArray;

public class VipAccessJustificationMessageReceiverVector extends AbstractHopLimitedMessageReceiverVector{

	public static final String SERIAL_TYPE = "VipAccessJustification";
	
	public VipAccessJustificationMessageReceiverVector(VipAccessJustificationMessage message,
			Vector<String> destinationServers) {
		super(message, destinationServers, "VipAccess Justification");
	}

	public VipAccessJustificationMessageReceiverVector() {
	}
	
	private VipAccessJustificationMessage getMessage() {
		return (VipAccessJustificationMessage)getHopLimitedMessage();
	}
	
	public String getName() {
		return null;
	}


	private Patient thePatient = null;
	public Patient getPatient() {
		// The Patient is built once, on first call after a message exists, and then cached; before
		// any message is set this returns null.
		if (this.thePatient == null && this.getMessage() != null) {
			this.thePatient = new Patient();
			this.thePatient.setName(this.getMessage().getPatientName());
		}
		return this.thePatient;
	}


	protected String getSerialType() {
		return SERIAL_TYPE;
	}

	public boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) throws NoDBconnectionException, Exception {

		try {
			// The helper decides whether a notification is required; any exception is logged and
			// turned into a false result instead of reaching the caller.
			VipNotificationHelper.getInstance().notifyIfRequired(this.getMessage().getElI(),
				this.getMessage().getOwnerName(),
				this.getMessage().getComments(),
				this.getMessage().getPatientName(),				
				this.getMessage().getTmUserAddress(),
				this.getMessage().getElIDescription());
			return true;
		}
		catch (Exception e) {
			System_Out_Display.addSaveError(e);
			return false;
		}
	}

	
	protected void readFromFile(BufferedReader refFile, int fileVersion) throws Exception {		
		// Layout: identifier count, that many identifiers, then comments, elI, patient name, elI
		// description, address and owner name, one per line.
		int numberOfIdentifiers = Integer.valueOf(refFile.readLine()).intValue();
		String[] dbIdentifiers = new String[numberOfIdentifiers];
		for (int i = 0 ; i < numberOfIdentifiers ; i++)
			dbIdentifiers[i] = refFile.readLine();
		String comments = refFile.readLine();
		String elI = refFile.readLine();
		String patientName = refFile.readLine();
		String elIDescription = refFile.readLine();
		String tmUserAddress = refFile.readLine();
		String ownerName = refFile.readLine();
		
		// Only the first identifier is used, so the file must hold at least one; a non-numeric elI
		// line makes new Integer throw NumberFormatException.
		this.setHopLimitedMessage(new VipAccessJustificationMessage(dbIdentifiers[0], 
				comments, new Integer(elI), patientName, elIDescription, tmUserAddress, ownerName));
	}


	protected void saveToDisk(DataOutputStream refFile) throws Exception {
		// One identifier, the session the message was built with.
		refFile.writeBytes("1\n");
		refFile.writeBytes(this.getMessage().getSession() + "\n");
		// Free-text fields go through getBytes, which encodes them in the platform charset, while
		// writeBytes keeps only the low byte of each char.
		refFile.write((this.getMessage().getComments() + "\n").getBytes());	
		refFile.writeBytes(this.getMessage().getElI() + "\n");	
		refFile.write((this.getMessage().getPatientName() + "\n").getBytes());
		refFile.write((this.getMessage().getElIDescription() + "\n").getBytes());
		refFile.writeBytes(this.getMessage().getTmUserAddress() + "\n");
		refFile.write((this.getMessage().getOwnerName() + "\n").getBytes());
	}
	
	
}
