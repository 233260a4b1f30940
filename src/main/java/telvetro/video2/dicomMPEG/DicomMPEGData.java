/*
 * Bundles an open random-access file with a DICOM header object so both can be returned as one
 * result.
 */
package telvetro.video2.dicomMPEG;

import java.io.RandomAccessFile;

import lorratec.om.image.dicomHeader;

public class DicomMPEGData {
	private RandomAccessFile raf;
	private dicomHeader dh;
	
	public DicomMPEGData(RandomAccessFile raf, dicomHeader dh) {
		this.raf = raf;
		this.dh = dh;
		
	}

	public dicomHeader getDicomHeader() {
		return dh;
	}

	public RandomAccessFile getRandomAccessFile() {
		return raf;
	}

}
