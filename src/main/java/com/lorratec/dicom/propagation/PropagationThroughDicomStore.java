/*
 * Sends a built DICOM to a DICOM store node by first writing it to a temporary .dcm file under
 * rootFolder through the disk channel, then running a DicomStore on that file. When no destination
 * is given, the default preset for the current session's server is used. After a run that did not
 * succeed, a dialog asks the user whether to retry, and the temporary file is deleted only once
 * the last run succeeded. The dicomStore field holds the latest run and is read by both the retry
 * loop and the cleanup, so a send must set it before either runs.
 */
package com.lorratec.dicom.propagation;

import com.lorratec.dicom.builders.DicomBuilder;
import com.lorratec.dicom.propation.destination.DestinationDicomSendInfo;
import com.lorratec.dicom.propation.destination.DestinationOnDisk;
import com.lorratec.dicom.propation.destination.PropagationDestination;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;

import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.DicomStore;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class PropagationThroughDicomStore extends PropagationChannel {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM);
	/**
	 * Replaced on every send attempt; its doesLastRunSucced state drives both the retry loop and
	 * the cleanup result.
	 */
	DicomStore dicomStore;

	PropagationThroughDicomStore() {
		super();

		// The temporary folder is created once, when the channel is built, so later sends can
		// write into it.
		if (!rootFolder.exists()) {
			rootFolder.mkdirs();
		}

	}

	@Override
	public boolean send(DicomBuilder dicombuilder, PropagationDestination destination, JFrame parent) {
		// Nothing is sent if the temporary file could not be written.
		File tempFile = createTempDicom(dicombuilder);
		if (tempFile == null) {
			return false;
		}
		PropagationDestination<DicomSendInfo> finalDestination = destination != null ? destination : retrieveDefaultDicomDestination();

		// sendDicom returns true when the send threw, so an exception ends the call with false and
		// leaves the temporary file on disk.
		if (sendDicom(dicombuilder, tempFile, finalDestination)) {
			return false;
		}

		// A run that finished without throwing may still have failed; the retry loop handles that
		// case before the cleanup decides the result.
		retryIfFailedToSend(tempFile, finalDestination, parent);
		return cleanupTempFile(tempFile);

	}

	private void retryIfFailedToSend(File tempFile, PropagationDestination<DicomSendInfo> finalDestination, JFrame jFrame) {
		boolean retry = true;
		// Loops until a run succeeds or the user declines; each retry replaces dicomStore with a
		// new run on the same temporary file.
		while (!dicomStore.doesLastRunSucced() && retry) {
			int button = LorratecDialog.dialog(Language.translate("Error"), Language.translateMessage("Failed to send the DICOM to {0}", finalDestination.getDestination().getMyAeTitle()) + "\n" + Language.translate("Do you want to try again ?"), Language.translate("Retry"),
					Language.translate("Cancel"), jFrame, 0);
			// Button index 0 is taken as Retry; any other value stops the loop.
			if (button == 0) {
				sendDicomToFinalDestionation(tempFile, finalDestination);
			} else {
				retry = false;
			}
		}
	}

	private boolean sendDicom(DicomBuilder dicombuilder, File tempFile, PropagationDestination<DicomSendInfo> finalDestination) {
		try {
			sendDicomToFinalDestionation(tempFile, finalDestination);
		} catch (Exception e) {
			LOGGER.error("Cannot send dicom" + dicombuilder.getModality() + " through dicomStore.", e);
			// Here true means the send threw, which is how send reads it.
			return true;
		}
		return false;
	}

	private boolean cleanupTempFile(File tempFile) {
		// The result depends only on the last store run; the outcome of delete itself does not
		// change it.
		if (dicomStore.doesLastRunSucced()) {
			try {
				tempFile.delete();
			} catch (Exception e) {
				LOGGER.warn("Cannot delete temporary dicom file from disk :", e);
			}
			return true;
		} else {
			LOGGER.info("Since dicomStore failed to perform the send, the file " + tempFile.getName() + " is still on disk.");
			return false;
		}
	}

	/**
	 * Returns null if building the name or writing the file throws, or if the disk channel reports
	 * that the write failed.
	 */
	private File createTempDicom(DicomBuilder dicombuilder) {
		File tempFile = null;
		try {
			tempFile = buildTempDestinationOfDicom(dicombuilder);

			writeTemporaryDicomOnDisk(dicombuilder, tempFile);

		} catch (Exception e) {
			LOGGER.error("Cannot write dicomSeg on disk :", e);
			tempFile = null;
		}
		return tempFile;
	}

	/**
	 * For accession ACC1 and modality CT the name is ACC1_CT_ followed by the millisecond clock
	 * and .dcm; the clock part keeps names apart between calls for the same study and modality.
	 */
	private File buildTempDestinationOfDicom(DicomBuilder dicombuilder) {
		StringBuilder stringBuilder = new StringBuilder();
		// (0008,0050) Accession Number
		stringBuilder.append(new String(dicombuilder.getTVLFromBuilderParam(0x00080050)));
		stringBuilder.append("_" + dicombuilder.getModality());
		stringBuilder.append("_" + System.currentTimeMillis());
		stringBuilder.append(".dcm");
		return new File(rootFolder, stringBuilder.toString());
	}

	private void writeTemporaryDicomOnDisk(DicomBuilder dicombuilder, File tempFile) {
		// Reuses the disk channel so the temporary file is encoded the same way as a disk export;
		// a false result becomes an exception that createTempDicom turns into null.
		PropagationChannel propagationOnDisk = PropagationChannelManager.getInstance().getPropagationChannel(PropagationChannelType.PROPAGATION_ON_DISK);
		PropagationDestination<File> destinationOnDisk = new DestinationOnDisk(tempFile);
		if (!propagationOnDisk.send(dicombuilder, destinationOnDisk, null)) {
			throw new IllegalStateException("Cannot write temporary dicom file " + tempFile.getName());
		}
	}

	private PropagationDestination<DicomSendInfo> retrieveDefaultDicomDestination() {

		// The server login of the current client session selects which default preset applies.
		String server = DMManager.getBrowserDMManager().getMomo().getClientSession().getServerLogin();
		DicomSendPresetManager sendPresetManager = DicomSendPresetManager.getPresetManager();
		return new DestinationDicomSendInfo(sendPresetManager.getDefaultDicomDestination(server));
	}

	private void sendDicomToFinalDestionation(File tempFile, PropagationDestination<DicomSendInfo> dicomSendInfo) {
		// DicomStore works from the file, not the builder, so the temporary file must stay on disk
		// until a run succeeds.
		dicomStore = new DicomStore(dicomSendInfo.getDestination(), tempFile);
		// run is called directly, and doesLastRunSucced is read right after it by the retry loop
		// and the cleanup.
		dicomStore.run();

	}

}
