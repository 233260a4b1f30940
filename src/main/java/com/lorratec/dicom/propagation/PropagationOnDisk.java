/*
 * Writes a DICOM built by a DicomBuilder to the File that the destination wraps, using dcm4che's
 * DicomOutputStream, and reports the outcome as a boolean. Any exception during the write is
 * logged and turns into false. A null destination also gives false without touching the disk.
 */
package com.lorratec.dicom.propagation;

import com.lorratec.dicom.builders.DicomBuilder;
import com.lorratec.dicom.propation.destination.PropagationDestination;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

import org.dcm4che3.io.DicomOutputStream;
import org.slf4j.Logger;

public class PropagationOnDisk extends PropagationChannel {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM);

	PropagationOnDisk() {
		super();
	}

	@Override
	public boolean send(DicomBuilder dicombuilder, PropagationDestination destination, JFrame parent) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Preparing to write Dicom on disk ... ");
		}
		boolean resultOfPropagation = true;

		// The destination must hold a File; any other type makes the cast below throw, and the
		// catch turns that into false.
		if (destination != null && destination instanceof PropagationDestination) {

			try (OutputStream out = new FileOutputStream((File) destination.getDestination())) {
				// The second argument is the transfer syntax UID, read from the file meta
				// information, which decides how the dataset is encoded.
				DicomOutputStream dos = new DicomOutputStream(new BufferedOutputStream(out), dicombuilder.getFileMetaInformations().getString(0x00020010));

				dos.writeDataset(dicombuilder.getFileMetaInformations(), dicombuilder.getDataset());
				dos.finish();
				dos.flush();
				// The size uses integer division, so a 3000-byte file is logged as 2 Kb.
				LOGGER.info("Dicom written " + ((File) destination.getDestination()).length() / 1024 + " Kb on disk : " + ((File) destination.getDestination()).getPath());
			} catch (Exception e) {
				LOGGER.error("Cannot write Dicom on disk", e);
				resultOfPropagation = false;
			}
		} else {
			resultOfPropagation = false;
		}
		return resultOfPropagation;

	}



}
