package telvetro.entity.tmaa;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.extention.BasicExtension;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MedicalFile;
import lorratec.om.image.dicomFile;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.routingDm.AbstractReceiverVector;
import lorratec.om.routingDm.DicomInstanceAvailabilityReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.util.FileUtilities;
import lorratec.util.SafeFileOutputStream;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;

/**
 * Class used to generate a DICOM Instance Availability Notification.
 * <p>
 * This is implemented as an SCP extension.
 * <p>
 * The generated temporary DICOM file is queued in the routing together with the configured send commands.
 * Each send command must contain '{$file$}', which refers to the generated file.
 * <p>
 * The following properties must be defined
 * <table  summary="Command Line Arguments Extended Property">
 *  <tr>
 *      <th>key</th>
 *      <th>value</th>
 *      <th>description</th>
 *  </tr>
 *  <tr>
 *      <td>retrieveAET</td>
 *      <td>The AE title of the TMAA</td>
 *      <td align="right">Mandatory</td>
 *  </tr>
 *  <tr>
 *      <td>instanceAvailabilityNotificationSendCommands</td>
 *      <td>The send commands, separated by ';'</td>
 *      <td align="right">Mandatory</td>
 *  </tr>
 * </table>
 *
 */
	
public class DicomInstanceAvailabilityNotificationMppsScp  extends BasicExtension implements InstanceAvailabilityNotificationMppsScp {
	
	private final static Logger LOGGER 					  = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * Notify
	 * @see telvetro.entity.tmaa.InstanceAvailabilityNotificationMppsScp#notify(telvetro.entity.tmaa.MPPSObjectSequence, java.util.List)
	 */
	@Override
	public void notify(MPPSObjectSequence curInstance, List<? extends MedicalFile> medicalFiles) {
		// An empty MPPS object sequence produces no file and no notification; the temp file name
		// is only reserved after this check.
		if (curInstance.isEmpty()) return;
		// The notification file is created in the routing receiver directory so the queued send
		// commands can reach it through the '{$file$}' placeholder.
		File f=FileUtilities.getTempFileName(new File(AbstractReceiverVector.getDirectory()), "DicomIan", ".dcm");
		dicomHeader dh=createDicomHeader(curInstance,medicalFiles);
		// A null header means the mandatory retrieveAET property was missing; nothing is written
		// or queued then.
		if (dh!=null) {
			// The file is queued for sending only when it was fully written, so a failed write
			// never reaches the routing.
			if (dumpDicomHeader(f, dh))
				sendDicomFile(f);
		}
	}
	
	/**
	 * Create the 'dicom' object
	 * @param mppsObjects
	 * @param medicalFiles
	 * @return dicomHeader
	 */
	private dicomHeader createDicomHeader(MPPSObjectSequence mppsObjects,List<? extends MedicalFile> medicalFiles) {
		try {
			dicomHeader dh=new dicomHeader();
			// Add SPECIFIC Character Set
			dh.addTextTLV(0x80005, "ISO_IR 100");
			String retrieveAET=getRetrieveAET();
			// The Referenced Performed Procedure Step sequence holds one item with the MPPS SOP
			// class and instance UIDs.
			dicomTLV rtOSc=dh.addSequenceTlv(0x81111);
			Vector<dicomTLV> vRtOSc=new Vector<dicomTLV>();
			rtOSc.getRelatedTLV().add(vRtOSc);
			// Add Referenced SOP Class UID 
			dicomHeader.addUidTLV(0x81150, mppsObjects.getSopClassUID(), vRtOSc);
			// Add Referenced SOP Instance UID
			dicomHeader.addUidTLV(0x81155, mppsObjects.getSopInstanceIuid(), vRtOSc);
			// Add study instance uid
			dicomTLV   studyIUID=mppsObjects.getTlv(0x20000D);
			// Study instance UID comes first from the MPPS itself, then from the first medical
			// file when that is a dicomFile, otherwise a fixed placeholder UID is written and an
			// error is logged, so the tag is never absent.
			if (studyIUID!=null)
				dh.addATLV(studyIUID);
			else if (medicalFiles!=null && !medicalFiles.isEmpty() && medicalFiles.get(0) instanceof dicomFile)
				dh.addUidTLV(0x20000D, ((dicomFile)medicalFiles.get(0)).getStudyInstanceUID());
			else {
				dh.addUidTLV(0x20000D, "1.2.3.4.5.6");
				System_Out_Display.addSaveError("Unable to find study instance uid");
			}
			
			
			// One referenced-series item is added per performed series item of the MPPS; if the
			// MPPS has no performed series, this sequence stays empty.
			dicomTLV rSOr=dh.addSequenceTlv(0x81115);
			dicomTLV seq=mppsObjects.getTlv(0x400340);
			if (seq!=null) {
				Vector<Vector<dicomTLV>> vseq=seq.getRelatedTLV();
				if (vseq!=null) {
					// send all instances as ONLINE;
					for (List<dicomTLV> aPerfSeq : vseq) {
						Vector<dicomTLV> locSeq=new Vector<dicomTLV>();
						rSOr.getRelatedTLV().add(locSeq);
						// A missing series UID in the MPPS item is copied as returned by
						// getTlvValue; no check is made here.
						String seriesIuid=(String) dicomHeader.getTlvValue(0x20000E, (Vector<dicomTLV>) aPerfSeq);
						dicomHeader.addUidTLV(0x20000E, seriesIuid, locSeq);
						
						// Each series item gets its own referenced SOP sequence, filled from the
						// referenced image items of the same performed series.
						dicomTLV rSopSeq=dicomHeader.addSequenceTlv(0x81199, locSeq);
						
						dicomTLV images=dicomHeader.findTLVInVector(0x81140, (Vector<dicomTLV>) aPerfSeq);
						if (images!=null) {
							Vector<Vector<dicomTLV>> vimages=images.getRelatedTLV();
							if (vimages!=null) {
								// send all instances as ONLINE;
								for (List<dicomTLV> searchedImageRef : vimages) {
									Vector<dicomTLV> locIm=new Vector<dicomTLV>();
									rSopSeq.getRelatedTLV().add(locIm);
									// The double cast is needed because the loop variable is typed
									// as List; the items are Vector instances in practice.
									String sopIuid=(String) dicomHeader.getTlvValue(0x81155, (Vector<dicomTLV>) (Vector<?>) searchedImageRef);
									dicomHeader.addUidTLV(0x81155, sopIuid, locIm);
									String sopClIuid=(String) dicomHeader.getTlvValue(0x81150, (Vector<dicomTLV>) (Vector<?>) searchedImageRef);
									dicomHeader.addUidTLV(0x81150, sopClIuid, locIm);
									// Every instance is reported ONLINE and retrievable from the
									// configured retrieveAET, regardless of its actual storage
									// state.
									dicomHeader.addTextTLV(0x80056, "ONLINE", locIm);
									dicomHeader.addTextTLV(0x80054, retrieveAET, locIm);
								}
							}
						}
					}
				}
			}
			return dh;
		} catch (LorratecProperties.NoSuchPropertyException e) {
			System_Out_Display.addSaveError("In DicomIanMppsScp extension, "+e.getMessage());
			return null;
		}
		
	}
	
	/**
	 * Get the Retrieve AE Title of the TMAA
	 * @return String
	 * @throws LorratecProperties.NoSuchPropertyException
	 */
	public static String getRetrieveAET() throws LorratecProperties.NoSuchPropertyException {
		return thisLorratecApplication.getMandatoryProperty("retrieveAET");
	}
	
	
	/**
	 * Send a dicom file
	 * @param f
	 * @return boolean
	 */
	public static boolean sendDicomFile(File f) {
		if (f==null) return false;
		try {
			//send notification messages
			String sendCommandArg = thisLorratecApplication.getMandatoryProperty(
					"instanceAvailabilityNotificationSendCommands");
			// An empty property value is treated like a missing one and nothing is queued.
			if (sendCommandArg!=null && !sendCommandArg.isEmpty()) {
				List<String> sendCommands = StringUtilities.getTokensList(sendCommandArg, ";");
				// All commands are checked before any is queued, so one command lacking '{$file$}'
				// blocks the whole notification.
				for (String sendCommand : sendCommands) {
					if(!sendCommand.contains("{$file$}")) {
						System_Out_Display.addSaveError("In DicomIanMppsScp extension, in the extension argument 'sendCommandLine', " +
								"the '{$file$} " +
										"must be used. In '"+sendCommand+"'");
						return false;
					}
				}
				// queue this notify file in the routing
				routingDm.getDefaultRoutingDm().queueCommandReceiverVector(new DicomInstanceAvailabilityReceiverVector(f), sendCommands);
			} else {
				System_Out_Display.addSaveError("In DicomIanMppsScp extension, the extension argument " +
						"'sendCommandLine' must be defined");
				return false;
			}
		} catch (LorratecProperties.NoSuchPropertyException e1) {
			System_Out_Display.addSaveError("In DicomIanMppsScp extension, "+e1.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false on any failure, including errors, so the caller never queues a partially
	 * written file; the stream is closed in every case.
	 */
	private boolean dumpDicomHeader(File f,dicomHeader dh) {
		SafeFileOutputStream fos = null;
		try {
			fos = new SafeFileOutputStream(f);
			// The header dump goes to the debug log only; the separator lines are always emitted
			// through addSaveMsg inside this branch.
			if (LOGGER.isDebugEnabled()) {
				System_Out_Display.addSaveMsg("-------------------- DICOM INSTANCE AVAILABILITY NOTIFICATION --------------------------------------------------------");
				String  []s=dh.toStrings();
				for (String value : s) LOGGER.debug("dicomHeader dump: {}", value);
				System_Out_Display.addSaveMsg("----------------------------------------------------------------------------");
			}
			dh.writeToDicomFile(fos, 1, 0, true);
		} catch (Throwable e) {
			System_Out_Display.addSaveError (e,"QueryRetrieveRspGenerator.writeResult: "+e);
			return false;
		} finally {
			try {
				if (fos!=null) 	fos.close();
			} catch (IOException e) {
				System_Out_Display.addSaveError(e);
			}
		}
		return true;
	}
}
