/*
 * Routing message for a DICOM Instance Availability Notification stored in a file. It is delivered
 * by running an external command instead of through momo, so both perform methods return false.
 * The saved form is only the IAN file path. The object is written to disk when
 * setDestinationServers is called, not when it is constructed. Deleting the message also deletes
 * the IAN file.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.entity.tms.RemoteServer;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.util.ExecuteCommand;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.receiverArray;

public final class DicomInstanceAvailabilityReceiverVector extends AbstractReceiverVector implements ExecuteCommandReceiverVector {
	public static String serialType = "InstanceAvailabilityNotification";
	private File ianFile;
	
	/**
	 * Creates a DicomInstanceAvailabilityReceiverVector.
	 * The destination servers are not set by the constructor but
	 * with setDestinationServers, which also saves the receiver to disk.
	 * @param ianFile the IAN file
	 */
	public DicomInstanceAvailabilityReceiverVector(File ianFile) {
		// Built with no destinations; saving waits for setDestinationServers.
		super(null);
		this.ianFile = ianFile;
	}
	
	
	@Override
	public void setDestinationServers(List<String> destinationServers) {
		super.setDestinationServers(destinationServers);
		saveToDisk();
	}

	/**
	 * Leaves ianFile null until readFromFile sets it, and getName, traceNotDelivered and delete
	 * all dereference it.
	 */
	public DicomInstanceAvailabilityReceiverVector() {}
	
	@Override
	public dm getDm() {
		return null;
	}

	@Override
	public String getDmId() {
		return null;
	}

	@Override
	public String getName() {
		return "IAN_"+ianFile.getName();
	}

	@Override
	public Patient getPatient() {
		return null;
	}

	@Override
	protected String getSerialType() {
		return serialType;
	}

	@Override
	public boolean performLocally(LorratecSQL remoteLorratecSQL, receiverArray remoteReceiverArray)
			throws NoDBconnectionException, Exception {
		// Both perform methods return false, because delivery goes only through executeCommand.
		return false;
	}

	@Override
	public boolean performRemotely(LorratecSQL remoteLorratecSQL, RemoteServer remoteServer, receiverArray remoteReceiverArray,
			momo remoteMomo, entityProfile sourceServerProfile) throws RemoteException, Exception {
		// Nothing done here.
		// executeCommand(String) is the way to go
		return false;
	}

	@Override
	protected void readFromFile(BufferedReader refFile, int version) throws Exception {
		ianFile=new File(refFile.readLine());
	}

	@Override
	protected void saveToDisk(DataOutputStream refFile) throws Exception {
		refFile.writeBytes(ianFile.getPath()+FileUtilities.lineSeparator);
	}

	@Override
	protected void traceNotDelivered(String serverName) {
		System_Out_Display.addSaveError("Failed to send InstanceAvailabilityNotification for "+ianFile.getPath()+" with "+serverName);
	}

	@Override
	protected File computeNewFile(String destinationServer) {
		// avoid collisions with existing files:
		int i=0;
		while (true) {
			File f= new File(directory, FileUtilities.convertStringToFileName(ianFile.getName()+i+EXT));
			if (!f.exists())
				return f;
			i++;
		}
	}
	
	@Override
	public void executeCommand(String command)	throws momo.momoNonRetryableException, momo.momoNetworkException {
		// The exit code that counts as success comes from a property, and is 0 when the property
		// is not set.
		int okExitCode = thisLorratecApplication.getIntProperty("instanceAvailabilityNotificationOkExitCode", 0);
		PropertiesObjects po = new PropertiesObjects();
		// Only the file name goes into the template, under the key file, and the command runs with
		// the file's parent directory as its working directory.
		po.put("file",ianFile.getName());
		FileTemplate template = new FileTemplate(po);
		String command2=null;
		try {
			command2=template.generateFromString(command);
			ExecuteCommand execCmd = new ExecuteCommand(ianFile.getParentFile(), command2);
			execCmd.run();
			// Any exit code other than the expected one becomes a momoNetworkException, whereas
			// failures to build or start the command become non-retryable.
			if(execCmd.getExitCode()!=okExitCode) {
				System_Out_Display.addSaveError("Failed to send IAN, command failed :" + command2);
				throw new momo.momoNetworkException("Failed to send IAN, command failed :" + command2);
			}
		} catch (FileTemplateException e) {
			System_Out_Display.addSaveError(e,"In DicomIanMppsScp, failed to build command"+e);
			throw new momo.momoNonRetryableException("In DicomIanMppsScp, failed to build command"+e);			
		} catch (IOException e) {
			System_Out_Display.addSaveError(e,"In DicomIanMppsScp, command not found "+command2);
			throw new momo.momoNonRetryableException("In DicomIanMppsScp, command not found "+command2);
		}
		
	}


	@Override
	public boolean delete() {
		// The result reflects only the superclass delete; the outcome of deleting the IAN file is
		// ignored.
		boolean result = super.delete();
		ianFile.delete();
		return result;
	}
}
