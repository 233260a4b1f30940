/*
 * Sends RemoteServiceMessage objects to a Remote Service endpoint. Addresses are "RemoteService:"
 * followed by a profile login. The constructor strips that prefix, finds the profile and builds a
 * client from its IP and port. The nested receiver vector holds one message, addresses it with the
 * same prefix, and saves itself when it is built. executeReceiverVector casts the vector to that
 * nested type and hands its message to the client. Unknown messages are reported as non-retryable,
 * and other failures return false.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Arrays;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.remoteService.RemoteServiceClient;
import lorratec.entity.tms.remoteService.RemoteServiceMessage;
import lorratec.entity.tms.remoteService.UnknownRemoteServiceMessage;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

/**
 * ReceiverVector destination manager for Remote Service messages.
 */
public class RemoteServiceDestinationManager extends AbstractDestinationManager {
	
	private entityProfile destinationProfile;
	private RemoteServiceClient remoteServiceClient;
	
	public static final String ADDRESS_PREFIX = "RemoteService:";
	
	public RemoteServiceDestinationManager(routingDm routingdm, String address) {
		super(routingdm, address, "RoutingDm Remote Service : " + address);
		// Example: "RemoteService:SITE1" gives the profile name "SITE1"; the first prefix-length
		// characters are cut whatever they contain.
		String destinationName = address.substring(ADDRESS_PREFIX.length());
		destinationProfile = entityProfile.findProfile(destinationName);
		remoteServiceClient = new RemoteServiceClient(destinationProfile.getIp(), destinationProfile.getPort());
		start();
	}

	/**
	 * addressToCheck == prefix followed by the destination login (ignoring case)
	 */
	@Override
	public boolean isAddressHandled(String addressToCheck) {
		// Compares against the prefix plus the profile's login, not the raw constructor address,
		// ignoring case.
		return addressToCheck.equalsIgnoreCase(ADDRESS_PREFIX + destinationProfile.getLogin());
	}

	@Override
	protected boolean executeReceiverVector(AbstractReceiverVector recv, String addressToDeliver) throws momo.momoException {
		try {
			// Expects the nested vector type; any other type raises ClassCastException, which the
			// last clause logs before returning false.
			remoteServiceClient.execute(((RemoteServiceMessageReceiverVector) recv).message);
			return true;
		} catch (UnknownRemoteServiceMessage e) {
			// An unknown message type is reported as non-retryable.
			throw new momo.momoNonRetryableException(e.getMessage());
		} catch (RemoteException e) {
			// Remote failures are logged, and false is returned.
			System_Out_Display.addSaveError(e, e.getMessage());
			return false;
		} catch (Exception e) {
			System_Out_Display.addSaveError(e, e.getMessage());
			return false;
		}
	}
	
	/**
	 * Remote Service Message
	 */
	public static class RemoteServiceMessageReceiverVector extends AbstractReceiverVector {
		/**
		 * Serial type is the fully qualified class name.
		 */
		public static String serialType = RemoteServiceMessageReceiverVector.class.getName();
		
		private RemoteServiceMessage message;

		public RemoteServiceMessageReceiverVector(RemoteServiceMessage message, String lorratecName) {
			this.message = message;
			// Exactly one destination: the prefix followed by the given name.
			setDestinationServers(Arrays.asList(ADDRESS_PREFIX + lorratecName));
			// Saved only after the message and destination are set, so both are written.
			saveToDisk();
		}
		
		/**
		 * Used when reading back from disk; readDataFromFile then fills in the message.
		 */
		public RemoteServiceMessageReceiverVector() {
			
		}
		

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
			return "RemoteServiceMessage:" + message.toString();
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
		public boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) throws NoDBconnectionException, Exception {
			// Not used by the manager above, which delivers through the client instead.
			return false;
		}

		@Override
		public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo, entityProfile destProfile) throws RemoteException, Exception {
			return false;
		}

		@Override
		protected void readFromFile(BufferedReader refFile, int fileVersion) throws Exception {
			// Skips the single header line that saveToDisk writes; the message itself comes from
			// the data stream.
			refFile.readLine();
		}

		@Override
		protected void saveToDisk(DataOutputStream refFile) throws Exception {
			refFile.writeBytes(message.toString() + FileUtilities.lineSeparator);
		}

		@Override
		protected void saveDataToDisk(OutputStream outputStream) throws Exception {
			// The message is stored by Java serialization as one object, which readDataFromFile
			// reads back.
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
			objectOutputStream.writeObject(message);
			objectOutputStream.flush();
		}

		@Override
		protected void readDataFromFile(InputStream inputStream, int fileFormatVersion) throws Exception {
			ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
			message = (RemoteServiceMessage) objectInputStream.readObject();
		}

		@Override
		protected void traceNotDelivered(String address) {
			System_Out_Display.addSaveError("Failed to send Remote Service Message : " + message.toString());
		}
		
		@Override
		protected File computeNewFile(String destination) {
			// Tries suffixes 0, 1, 2 and so on; if name0 and name1 already exist, name2 is
			// returned.
			int i = 0;
			while (true) {
				File f = new File(directory, FileUtilities.convertStringToFileName(getName() + i + EXT));
				if (!f.exists()) {
					return f;
				}
				i++;
			}
		}
	}
}
