package lorratec.service;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.time.LocalTime;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.db.Storage;
import lorratec.db.basicElHeader;
import lorratec.em.image.J2KRequest;
import lorratec.momo.DicomHeaderCorruptedException;
import lorratec.momo.IndexedImageCodeStream;
import lorratec.momo.MomoRMIException;
import lorratec.momo.SplitterJ2K;
import lorratec.momo.SplitterV7;
import lorratec.momo.momo;
import lorratec.momo.splitter;
import lorratec.momo.splitterMRLL;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.interfaces.GetNextPacketMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.SendNextPacketMessage;
import lorratec.util.DicomUtilities;
import lorratec.util.StorageUtilities;

public class MomoRMIImpl extends ServiceImpl implements MomoRMI {
	/** The default logger, which display every log event */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** The logger which display only transfer relevant log events */
	private static final Logger TRANSFER_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_TRANSFER);

	/**
	 * Class containing useful information for the upload of a new document on a session
	 *
	 */
	private static class UploadInfo {

		/** Output stream used to write the incoming packets on the destination file */
		private FileOutputStream fileEmOutput;

		/** The temporary file currently being written */
		private File fileEmOutputFile;

		/** Information about the DM being uploaded */
		private dmInfo currentDm;

		/** Total length of the transferred file (including headers potentially) */
		private long announcedFileSize = -1;

		/** Time of last reception of a packet */
		private LocalTime timeStamp;

		/** The name of the server sending the element (for multi-hop environments) */
		private String forwardHopSender = "";

		/**
		* {@inheritDoc}
		*/
		@Override
		public String toString() {
			return "UploadInfo: file = " + fileEmOutputFile + ", announcedFileSize = " + announcedFileSize + ", " + currentDm;
		}
	}

	/** The map of the upload informations used when receiving document */
	// the key is the transfer key (or the session), and the map value is an UploadInfo object
	private HashMap<String, UploadInfo> uploadInfos;

	/** The length of the messages sent between the server and the clients */
	private static int PACKET_LENGTH;

	/** The currently used rate at tranfer time (kbps) */
	private int rateForThisDm;

	/** The last transmitted packet length (in bytes) */
	private int lastLengthTransmitted;

	/**
	* The last time a thread slept, in millisec. We use this value to have the best forecast
	* possible.
	*/
	private int lastSleptTime;

	/** The total number of bytes sent to the client */
	private long currentlySentBytes = 0L;

	/**
	 * To sort the informations used for the transfer process (the keys are the element (document).getDocumentIdentifier() key)
	 */
	private Hashtable<String, Integer> modeFromElId;
	/* "mode" can be one of the following :
	        0 : download binary object
	        1 : download indexed object, default rate = thumbnail
	        2 : download indexed MRLL for one slice at a time
	        3 : download j2k packets from a j2k image
	        4 : download image */

	/** position in the streams */
	private Hashtable<String, Long> posInCodedFromElId;

	/** Informations on the source document to transfer */
	private Hashtable<String, basicElHeader> EmFromElId;

	/** The current splitter used for the transfer process */
	private Hashtable<String, splitter> SplitterFromElId;

	/** The FileInputStreams used when the documents have very big size */
	private Hashtable<String, FileInputStream> currentStreamFromElId;

	/** The element length for the various kind of elements */
	private Hashtable<String, Long> elLengthFromElId;

	/**
	* Used to get a packet or small element from the data base (mode 0) or the remote distant
	* momo.
	*
	* @param msg The request, holding the identifier of the element to recover and the server where it should be found.
	* @return The message to send to the User.
	* @exception RemoteException if a fatal error occurred during the action.
	*/
	private Message getNextPacket(GetNextPacketMessage msg) throws RemoteException, MomoRMIException, DicomHeaderCorruptedException {

		Message message = new Message(sessionIdentifier);

		if (servState == 2) {
			LOGGER.warn("WARNING: MomoRMIImpl.getNextPacket: session closed");
			message.put(new ErrorMessage("Document can't be loaded by the server (session closed)"));
			return message;
		}

		// Local stuff, to prevent too many matrix copies in case of JPEG or JPEG2000.
		basicElHeader emCurrent = null;

		//Calculate the actual time between two return of sendNextPacket
		int kbitsPerS = 0;
		if (rateForThisDm > 0) {
			long bef = System.currentTimeMillis();
			long ratio = bef - lastTouch;
			if ((ratio != 0) & (lastLengthTransmitted != 0)) {
				// Measured throughput of the previous packet in kbit/s: bits divided by
				// milliseconds gives kbit/s. For example, 16000 bytes sent 100 ms after the last
				// touch gives 128000 / 100 = 1280 kbit/s. It stays 0 when no rate is set, when no
				// time has passed or when nothing was sent before.
				kbitsPerS = (int) ((8 * lastLengthTransmitted) / ratio);
			}
		}

		//now, we process the getNextPacket for the mode 0, 1, .. 4
		byte[] bytes = null;
		String iden = msg.getElId();
		String server = msg.getServer();

		//Check for servers (not very elegant, should rather be done at controller level)
		if (!isLocalServer(server)) { // it is not this server, so try to get the image from the current server
			try {
				boolean retried = false;
				// At most two attempts are made. After the first RemoteException the remote momo
				// is restarted and the request is sent again. A second failure is rethrown, caught
				// below, and returned as an error message with security level 4.
				while (true) {
					momo m = this.getRemoteServerMomo(server);

					// indicate the session of the remote momo serveur which will be used in order to keep the momoRMI instance used and avoid a "no such object in table" exception.
					msg.setSession(m.getClientSession().getSessionIdentifier());

					try {
						Message res = m.sendMessage(msg);
						res.setSession(sessionIdentifier);
						return res;
					}
					catch (RemoteException e) {
						if (retried) {
							throw e;
						}
						else {
							retried = true;
						}
						restartRemoteServerMomo(server);
						LOGGER.error(e.getMessage(), e);
					}
				}
			}
			catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				message.put(new ErrorMessage("Error in MomoRMIimpl.getNextPacket(): " + e.toString()));
				message.setSecurityLevel(4);
				return message;
			}
		}

		//first get the retrieve mode, and check it
		int mode = -1;
		if (modeFromElId.get(iden) != null) {
			mode = ((Integer) modeFromElId.get(iden)).intValue();
		}

		// -1 means no mode was registered for this element id, so the whole table is logged before
		// failing.
		if (mode == -1) {
			LOGGER.error("MomoRMIImpl.getNextPacket [" + iden + "], server = [" + server + "]: retrieved mode = -1. Dumping modeFromElID:");
			Enumeration k = modeFromElId.keys();
			Enumeration el = modeFromElId.elements();
			Object o = null;
			String s = "";
			while (k.hasMoreElements()) {
				o = k.nextElement();
				if (o == null) {
					s += "null,";
				}
				else {
					s += o.toString() + ",";
				}
			}
			LOGGER.error("MomoRMIImpl.getNextPacket: modeFromElId keys = [" + s + "]");
			s = "";
			while (el.hasMoreElements()) {
				o = el.nextElement();
				if (o == null) {
					s += "null,";
				}
				else {
					s += o.toString() + ",";
				}
			}
			LOGGER.error("MomoRMIImpl.getNextPacket: modeFromElId elements = [" + s + "]");
			throw new MomoRMIException("MomoRMIImpl.getNextPacket: invalid mode for element [" + iden + "]");
		}

		//now, read the correst information (for j2k and resolution)
		// Value of -1000 is default to detect if a splitter has been stored
		// for the element because -1 is a valid value for all indexes (octave, slice)
		int sliceIndex = -1000;
		int octaveIndex = -1000;
		int nextSliceIndex = -1;
		java.util.Vector<Integer> listOfSliceIndexes = null;
		switch (mode) {
			case 2:
			case 4:
			case 1:
			case 0:
				sliceIndex = msg.getSliceIndex();

				octaveIndex = msg.getOctaveIndex();
				nextSliceIndex = msg.getNextSliceIndex();
				listOfSliceIndexes = msg.getListOfSliceIndex();
				break;
			default:
				break;
		}

		splitter mySplitter = null;
		long totLen = -1;


		byte[] tempByte = null; //for mode 0 and 2, when the length requested is inferior to the total length

		//get the correct element
		switch (mode) {
			case 0 :
				totLen = elLengthFromElId.get(iden).longValue();

                long positionInCoded = posInCodedFromElId.get(iden).longValue();

                // Security level is set before to avoid further treatments before sending
                // back a message is this is useless
                if (positionInCoded == 0) {
                    message.setSecurityLevel(2);
                } else {
                    message.setSecurityLevel(6);
                }

				//special treatment for mode 0
                if (currentStreamFromElId.get(iden) == null) {
                    //we take the classical way in Java - only if the size of the element is inferior to the memory limit (considering we are only about 4 threads)
                    emCurrent = EmFromElId.get(iden);

                    if (positionInCoded >= totLen) {
                    	message.put(new ErrorMessage("Trying to retrieve bytes after the end of the element"));
                        return message;
                    }

                    // The last packet may be shorter than PACKET_LENGTH. For example, with totLen
                    // 100000, PACKET_LENGTH 32768 and position 98304, len is 1696.
                    int len = (int) Math.min(PACKET_LENGTH, totLen - positionInCoded);
                    tempByte = new byte[len];
                    System.arraycopy(emCurrent.getByteArray(), (int) positionInCoded, tempByte, 0, len);
                } else {
					//VERY BIG ELEMENT -> the byte version doesn't exist
					//1- we check if the FileInputStream is finished
					int avail = -1;
					FileInputStream currentStream = null;
					try {
						//we check if we want to request bytes after the end of the stream
						//NOTE: the condition used in the next line is abnormal - need to verify that it is still useful
						currentStream = (FileInputStream) currentStreamFromElId.get(iden);
						// For streamed elements the end is detected from available() rather than
						// from the stored position.
						avail = currentStream.available();
						if (avail <= 0) {
							message.put(new ErrorMessage("Array out of bounds"));
							return message;
						}
					}
					catch (IOException e) {
						LOGGER.error(e.getMessage(), e);
						message.put(new ErrorMessage("Can't read the file length"));
						return message;
					}

                    int len = Math.min(PACKET_LENGTH, avail);
                    tempByte = new byte[len];

					//then we read the file
					try {
						currentStream.read(tempByte);
						currentStream = null;
					}
					catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                        message.put(new ErrorMessage("Can't read from the file"));
                        return message;
					}
                }

                // The position always advances by a full PACKET_LENGTH and is then clamped to
                // totLen. This way the final position equals totLen exactly, even when the last
                // packet is short.
                positionInCoded += PACKET_LENGTH;

                if (positionInCoded > totLen) {
					//careful at the end
					positionInCoded = totLen;
				}

                posInCodedFromElId.put(iden, positionInCoded);

                // The reply order is fixed: total length as int, position as int, data, total
                // length as long, position as long. The reader must take them in this order.
                message.put((int) totLen);

                currentlySentBytes += tempByte.length;

                message.put(posInCodedFromElId.get(iden).intValue());
                message.put(tempByte);
                message.put(totLen);
                message.put(posInCodedFromElId.get(iden));

                // Eight bytes are added to the data length when feeding the rate estimate.
                lastLengthTransmitted = tempByte.length + 8;

				break;

			case 1 :

				mySplitter = SplitterFromElId.get(iden);

				// A sliceIndex equal to getNbSlices() passes this check; only larger values are
				// rejected.
				if (sliceIndex > mySplitter.getElement().getNbSlices()) {
					message.put(new ErrorMessage("Array out of bounds"));
					lastLengthTransmitted = 8;
					return message;
				}

                if (mySplitter instanceof SplitterV7) {
                    // for slicer version < 7.0 we have to pass the header
                    bytes = ((SplitterV7) mySplitter).getV5VersionOfIndexedByte(sliceIndex);
				} else {
					bytes = ((splitter) mySplitter).getIndexedByte(sliceIndex); //retrieved data can be null in case of failure
				}

				if (bytes == null) {
					LOGGER.error("MomoRmiImpl .getNextPacket(#1: impossible to retrieve data) for " + mySplitter.getElement().getId() + " - packet # " + sliceIndex);
					message.put(new ErrorMessage("Packet #" + sliceIndex + ": error or impossible to retrieve from file (error or timeout)"));
					return message;
				}

				currentlySentBytes += bytes.length;
				message.put(bytes);

				// Slice -1 is the icon and gets level 6, while real slices get level 7.
				if (sliceIndex == -1) {
					message.setSecurityLevel(6); //that's partially what is displayed for the user - the icon !
				} else {
					message.setSecurityLevel(7);
				}

				lastLengthTransmitted = bytes.length;

				mySplitter = null;
				break;

			case 2 :
				//need to take re-take the stuff

				int posInResolution = (posInCodedFromElId.get(iden)).intValue();

				mySplitter = SplitterFromElId.get(iden);

				bytes = ((splitterMRLL) mySplitter).getIndexedByte(sliceIndex, octaveIndex);

				if (bytes == null) {
					LOGGER.error("MomoRmiImpl .getNextPacket(#3: impossible to retrieve data) for " + mySplitter.getElement().getId() + " - packet # " + sliceIndex);
					message.put(new ErrorMessage("Packet #" + sliceIndex + ": error or impossible to retrieve from file (error or timeout)"));
					return message;
				}

				totLen = bytes.length;

				// Octave -1 with slice -1 is sent whole in a single message, and its cached bytes
				// are dropped at once.
				if (sliceIndex == -1 && octaveIndex == -1) {
					message.put(bytes); //junk at the time being
					message.setSecurityLevel(2);
					lastLengthTransmitted = bytes.length;
					((splitterMRLL) mySplitter).removeIndexedByte(sliceIndex, octaveIndex);

				}
				else {
					if (posInResolution >= totLen) {
						message.put(new ErrorMessage("Array out of bounds"));
						return message;
					}

					int len = (int) Math.min(PACKET_LENGTH, totLen - posInResolution);

					tempByte = new byte[len];
					System.arraycopy(bytes, posInResolution, tempByte, 0, len); //normal

					posInResolution += PACKET_LENGTH;

                    // Once the end is passed, the cached bytes for this slice and octave are
                    // removed and the stored position is reset to 0. The next request for this
                    // element therefore starts from the beginning.
                    if (posInResolution > totLen) {
						//careful at the end
						posInResolution = (int) totLen;
                        ((splitterMRLL) mySplitter).removeIndexedByte(sliceIndex, octaveIndex);
                        posInCodedFromElId.put(iden, 0L);
                    } else {
                        posInCodedFromElId.put(iden, Long.valueOf(posInResolution));
                    }

                    message.put((int) totLen);

                    currentlySentBytes += tempByte.length;

					message.put(posInResolution);
					message.put(tempByte);

					message.setSecurityLevel(6);
					lastLengthTransmitted = len;

				}

				mySplitter = null;

				break;

			case 3 :
				//JPEG2000 -> we received a J2KRequest

				J2KRequest request = new J2KRequest();
				java.util.Vector packets = null;

				try {
					request.readFromCoded(msg.getJ2KRequest(), 0);

					// Image -1 asks for no packets, so an empty vector is passed to the splitter.
					if (request.image != -1) {
						packets = msg.getPackets();
					}
					else {
						packets = new java.util.Vector();
					}
				}
				catch (Exception e) {
					throw new MomoRMIException("MomoRMIImpl.getNextPacket: element [" + iden + "] : error in getting J2KRequest : " + e.getMessage(), e);
				}
				mySplitter = SplitterFromElId.get(iden);

				if (request.image > mySplitter.getElement().getNbSlices()) {
					message.put(new ErrorMessage("Array out of bounds"));
					lastLengthTransmitted = 8;
					return message;
				}

				// Exceptions from getPackets are only logged. The reply then carries whatever the
				// vector holds.
				try {
					((SplitterJ2K) mySplitter).getPackets(request, packets);
				}
				catch (Throwable e) {
					LOGGER.error(e.getMessage(), e);
				}

				// This is null only when the request itself supplied no packet vector.
				if (packets == null) {
					message.put(new ErrorMessage("Image #" + request.image + ": error or impossible to retrieve after 1 minute timeout"));
					return message;
				}

				message.put(packets);

				if (request.image == -1) {
					message.setSecurityLevel(2);
				}
				else {
					message.setSecurityLevel(6);
				}
				mySplitter = null;

				break;

			case 4 :
				// FIXME: special treatment for the j2k to rewrite properly

				// this is a special mode, with the new j2k images.

				Object returnedValue = null;

				mySplitter = SplitterFromElId.get(iden);
				boolean isVideo = DicomUtilities.isVideoPhotometricInterpretation(mySplitter.getElement());

				// Video elements skip the slice bound check.
				if (!isVideo && sliceIndex > mySplitter.getElement().getNbSlices()) {
					message.put(new ErrorMessage("Array out of bounds"));
					lastLengthTransmitted = 8;
					return message;
				}

				// Size of the packets sent
				long bytesSent = 0;

				// If the message has a list of slice index, we calculate each packet
				if (listOfSliceIndexes != null) {
					Vector<IndexedImageCodeStream> listOfPackets = new Vector<IndexedImageCodeStream>();

					for (Integer i : listOfSliceIndexes) {
						// A -1 in the list ends the transfer. It adds an entry with a null code
						// stream, and any indexes after it are ignored.
						if (i == -1) {
							// Special case used for video, represents the end of the transfer. Code stream is null.
							listOfPackets.addElement(new IndexedImageCodeStream(-1, null));
							break;
						}
						else {
							listOfPackets.addElement(new IndexedImageCodeStream(i, (byte[]) ((SplitterV7) mySplitter).getPackets(i, -1)));
						}
						if (listOfPackets.lastElement() != null && listOfPackets.lastElement().getCodeStream() != null) {
							bytesSent += listOfPackets.lastElement().getCodeStream().length;
						}
					}
					returnedValue = listOfPackets;
				}
				// If the message has a slice index, we calculate one packet
				else {
					returnedValue = ((SplitterV7) mySplitter).getPackets(sliceIndex, nextSliceIndex);
					if (returnedValue == null) {
						LOGGER.error("MomoRmiImpl .getNextPacket(#2: impossible to retrieve data) for " + mySplitter.getElement().getId() + " - packet # " + sliceIndex);
						message.put(new ErrorMessage("Packet #" + sliceIndex + ": error or impossible to retrieve from file (error or timeout)"));
						return message;
					}
				}
				message.put(returnedValue);
				// Only the list path counts bytes here; a single-packet reply adds 0 to
				// currentlySentBytes.
				currentlySentBytes += bytesSent;

				// Only a single request with a negative slice gets level 6; lists and real slices
				// get level 7.
				if (sliceIndex < 0 && listOfSliceIndexes == null) {
					// message, we consider that JPT data are protected (final)
					message.setSecurityLevel(6);
				}
				else {
					// Client understood. Security at the packet level anyway
					message.setSecurityLevel(7);
				}
				mySplitter = null;

				break;

			default :
				message.put(new ErrorMessage("Unknown mode"));
				lastLengthTransmitted = 8;
				return message;
		}

		// Pacing happens after the packet is built, so the sleep delays the reply to respect the
		// rate of this DM.
		if ((rateForThisDm > 0) && (kbitsPerS != 0)) {

			// Both values are in milliseconds: est is how long the last packet actually took, and
			// normTime is how long it should take at rateForThisDm. For example, 16000 bytes at
			// 512 kbit/s gives normTime 250 and at 1280 kbit/s gives est 100, so the sleep grows
			// by 150 ms.
			int est = (8 * lastLengthTransmitted) / kbitsPerS;
			int normTime = (8 * lastLengthTransmitted) / rateForThisDm;

			// The sleep time accumulates its correction across calls instead of being recomputed
			// from scratch, and it is clamped so it never goes negative.
			lastSleptTime += normTime - est;
			lastSleptTime = Math.max(0, lastSleptTime);

			//then, we sleep for X mili/sec to respect the rate of this DM
			try {
				Thread.sleep(lastSleptTime);
			}
			catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}

		}

		return message;
	}

	/**
	 * Receives one packet (or the whole content) of a document uploaded to the server, writes it
	 * to a temporary file and, once complete, moves the file to its destination.
	 *
	 * @param toSend The object to send to the server
	 * @return The message to send to the User.
	 * @exception RemoteException if a fatal error occurred during the action.
	 */
	private Message sendNextPacket(SendNextPacketMessage toSend) throws RemoteException {

		String id = toSend.getElId();
		boolean oneTime = toSend.isOnlyOnePacket();
		if (TRANSFER_LOGGER.isDebugEnabled()) {
			TRANSFER_LOGGER.debug("Send next packet elId = {}, total length = {}, only 1 packet = {}, last packet = {}, packet length = {}", id, toSend.getTotalLength(), oneTime, toSend.isLastPacket(), toSend.getPacket() != null ? toSend.getPacket().length : "No packet");
		}

		// The upload is looked up first by transfer key and then by session. If neither key has an
		// entry, the transfer is refused.
		UploadInfo uploadInfo = this.uploadInfos.get(toSend.getTransferKey());
		if (uploadInfo == null) {
			uploadInfo = uploadInfos.get(toSend.getSession());
			if (uploadInfo == null) {
				String s = "The transfer of the next packet for transaction key '" + toSend.getTransferKey() + "' hasn't been initialized or has been reset. Impossible to continue the transfer of this document";
				LOGGER.error(s);
				throw new RemoteException(s);
			}
		}
		uploadInfo.timeStamp = LocalTime.now();

		try {
			// In multi-packet mode the output stream is opened on the first packet and kept in
			// UploadInfo between calls. It is closed only on the last packet or on an error.
			if (!oneTime) { // if the document has been sent as several steps

				boolean last = toSend.isLastPacket();
				toSend.getTotalLength();

				//We store the packet in a temporary file, then at completion rename the file and move it to the right directory
				if (uploadInfo.fileEmOutput == null) {
					//Create the target directory

					basicElHeader bel = ((uploadInfo.currentDm.getTheDocument().getElement(id)));

					// We need to check if we can write the file on the local disk. The target directory is extracted from the target file
					int ind = bel.getUrl().lastIndexOf(File.separatorChar);
					// Without a separator in the URL, no directory is created.
					if (ind != -1) {
						File f = new File(bel.getUrl().substring(0, ind));
						if (!f.exists() && !f.mkdirs()) {
							LOGGER.error("Impossible to create directory [" + f + "] for file [" + bel.getUrl() + "]");
							throw new RemoteException("Impossible to create directory [" + f + "] for file [" + bel.getUrl() + "]");
						}
					}

					// A random numeric suffix with .tmp is appended so that partial data never
					// sits at the final URL. The temporary file is moved there only after a full
					// write.
					uploadInfo.fileEmOutputFile = StorageUtilities.getFileFromUrl(bel.getUrl() + "." + (int) (Math.random() * 100000) + ".tmp");

					TRANSFER_LOGGER.info("SendNextPacket(" + Thread.currentThread().getName() + " - " + toSend.getTransferKey() + "): new file = " + uploadInfo.fileEmOutputFile + " : exist = " + uploadInfo.fileEmOutputFile.exists() + " for doc " + id);

					uploadInfo.fileEmOutput = new FileOutputStream(uploadInfo.fileEmOutputFile);
				}

				byte[] tempB = toSend.getPacket();

				try {
					uploadInfo.fileEmOutput.write(tempB);
					TRANSFER_LOGGER.info("SendNextPacket(" + Thread.currentThread().getName() + " - " + toSend.getTransferKey() + "): writing " + tempB.length + " bytes to " + uploadInfo.fileEmOutputFile + " for doc " + id);
				}
				catch (IOException ioe) {
					//	close & delete the file before passing the error to the socket layer
					try {
						uploadInfo.fileEmOutput.close();
					}
					catch (Throwable t) {
						LOGGER.error(t.getMessage(), t);
					}
					// The stream is cleared, so a following packet for this upload would open a
					// new temporary file.
					uploadInfo.fileEmOutput = null;

					basicElHeader bel = ((uploadInfo.currentDm.getTheDocument().getElement(id)));
					(uploadInfo.fileEmOutputFile).delete();
					// Also delete destination file, which has normally 0 size or contain nothing consistent
					StorageUtilities.getFileFromUrl(bel.getUrl()).delete();

					TRANSFER_LOGGER.info("SendNextPacket(" + Thread.currentThread().getName() + " - " + toSend.getTransferKey() + "): error in writing to " + uploadInfo.fileEmOutputFile + " for doc " + id + " : " + ioe);

					// Disk-full is recognised only from the exception text. It flags the storage
					// buffer as full before the error is rethrown.
					if (ioe.getMessage().contains("There is not enough space on the disk") || ioe.getMessage().contains("Write error")) {
						LOGGER.error("Impossible to store document at [" + bel.getUrl() + "]: DISK FULL !!", ioe);
						Storage.setBufferDiskFull(true);
					}

					throw ioe;
				}

				if (last) { // if it's the last packet sent for this document

					uploadInfo.fileEmOutput.close();
					uploadInfo.fileEmOutput = null;

					// The finished file must match announcedFileSize exactly. A size never
					// announced stays -1 and so always fails here.
					if (uploadInfo.fileEmOutputFile.length() != uploadInfo.announcedFileSize) {
						String s = "Written file size " + uploadInfo.fileEmOutputFile.length() + " don't equal the announced file size " + uploadInfo.announcedFileSize + " for transfer " + toSend.getTransferKey();
						LOGGER.error(s);
						throw new IOException(s);
					}

					// Move the temporary file to its final destination
					basicElHeader bel = uploadInfo.currentDm.getTheDocument().getElement(id);
					copyOrDeleteFile(uploadInfo, StorageUtilities.getFileFromUrl(bel.getUrl()), toSend.getTransferKey(), bel);
				}
			}
			else { // it is one time send for all the data (no multi-packet)
				basicElHeader bel = ((uploadInfo.currentDm.getTheDocument().getElement(id)));

				// The single-packet path always creates a new temporary file, independent of any
				// earlier multi-packet state.
				uploadInfo.fileEmOutputFile = StorageUtilities.getFileFromUrl(bel.getUrl() + "." + (int) (Math.random() * 100000) + ".tmp");
				TRANSFER_LOGGER.debug("Only one packet. Written in file {}", uploadInfo.fileEmOutputFile);

				uploadInfo.fileEmOutput = new FileOutputStream(uploadInfo.fileEmOutputFile);
				uploadInfo.fileEmOutput.write(toSend.getPacket());

				// Now need to close the stream
				uploadInfo.fileEmOutput.close();
				// FIXME: Should be the responsability of copyOrDeleteFile and handled only once
				uploadInfo.fileEmOutput = null;

				TRANSFER_LOGGER.info("SendNextPacket 1! packet(" + Thread.currentThread().getName() + " - " + toSend.getTransferKey() + ") total size written = " + uploadInfo.fileEmOutputFile.length());
				copyOrDeleteFile(uploadInfo, StorageUtilities.getFileFromUrl(bel.getUrl()), toSend.getTransferKey(), bel);
			}

		}
		catch (Throwable e) {
			LOGGER.error("Error  - " + toSend.getTransferKey() + " - " + e.getMessage(), e);
			try {
				// fileEmOutput may already be null here; the resulting exception is caught and
				// logged below. Every failure reaches the caller as a RemoteException.
				uploadInfo.fileEmOutput.close();
			}
			catch (Exception ee) {
				LOGGER.error(ee.getMessage(), e);
			}
			throw new RemoteException("MomoRMIImpl.sendNextPacket: error " + e.toString());
		}

		return new Message(this.sessionIdentifier);

	}

}
