/*
 * Wraps one MailRequest as a queued routing job. Storing and loading are left to MailRequest
 * itself. Before handing the request to the MailSender singleton, sendMail fills in the SMTP port,
 * host, user name and password from MailProperties. A failed send is logged and thrown as
 * momoNetworkException, the form the destination manager catches.
 */
package lorratec.om.routingDm.mail;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.rmi.RemoteException;
import java.util.List;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.entity.tms.RemoteServer;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.om.routingDm.AbstractReceiverVector;
import lorratec.profile.entityProfile;
import lorratec.util.FileUtilities;
import lorratec.util.MailSender;
import lorratec.util.System_Out_Display;
import lorratec.util.mail.MailProperties;
import lorratec.util.mail.MailRequest;
import lorratec.util.receiverArray;

public final class SendMailReceiverVector extends AbstractReceiverVector {
	public static String serialType = SendMailReceiverVector.class.getName();
	private MailRequest mailRequest;
	public void setDestinationServers(List<String> destinationServers) {
		super.setDestinationServers(destinationServers);
		saveToDisk();
	}
	public SendMailReceiverVector(MailRequest mailRequest) {
		super(null);
		this.mailRequest = mailRequest;
	}
	
	/**
	 * Leaves mailRequest null until readFromFile builds it; saveToDisk, traceNotDelivered and
	 * sendMail all dereference it.
	 */
	public SendMailReceiverVector() {
	}
	
	public dm getDm() {
		return null;
	}
	
	public String getDmId() {
		return null;
	}	
	
	protected String getSerialType() {
		return serialType;
	}
	
	public String getName() {
		// A constant name, so every mail job's file differs only by the numeric suffix from
		// computeNewFile, such as "SendMail0" then "SendMail1" plus EXT.
		return "SendMail";
	}
	
	public Patient getPatient() {
		return null;
	}

	public boolean performLocally(LorratecSQL lorratecSql,receiverArray rcvArray) throws NoDBconnectionException,Exception {
		return false;
	}
	
	public boolean performRemotely(LorratecSQL lorratecSql,RemoteServer remoteServer,receiverArray rcvArray,momo currentMomo,entityProfile destProfile) throws RemoteException,Exception {
		return false;	
	}
	
	protected void readFromFile(BufferedReader refFile,int fileVersion) throws Exception {
		// Parsing of the rest of the file is left to the MailRequest constructor; fileVersion is
		// not used.
		mailRequest = new MailRequest(refFile);
	}

	protected void saveToDisk(DataOutputStream refFile) throws Exception {
		mailRequest.saveToDisk(refFile);
	}

	protected void traceNotDelivered(String address) {
		System_Out_Display.addSaveError("Failed to send email : "+mailRequest.toString());
	}

	protected File computeNewFile(String destination) {
		int i;
		File f;
		
		i = 0;
		while (true) {
			f = new File(directory,FileUtilities.convertStringToFileName(getName()+(i++)+EXT));
			if (!f.exists())
				return f;
		}
	}
	
	public void sendMail() throws momo.momoNonRetryableException,momo.momoNetworkException {
		boolean succeeded;
		// Server settings are overwritten on every attempt, so a retried request uses whatever
		// MailProperties holds at send time, not values saved with it.
		mailRequest.setSmtpPort(MailProperties.getASsmtpPort());
		mailRequest.setAddress(MailProperties.getASsmtp());
		mailRequest.setUserName(MailProperties.getASusername());
		mailRequest.setPassword(MailProperties.getASpassword());
		succeeded = MailSender.getInstance().sendRequest(mailRequest);
		// The boolean from sendRequest is the only failure signal checked here.
		if (!succeeded) {
			System_Out_Display.addSaveError("Failed to send eMail :"+mailRequest);
			throw new momo.momoNetworkException("Failed to send eMail :"+mailRequest);
		} else
			System_Out_Display.addSaveMsg("Mail delivered :"+mailRequest);
	}	
}
