/*
 * Opens a video file read-only and, when isDicomVideoNotCompatibleWithXuggle55 flags its DICOM
 * header, moves the file pointer to the first picture. The file is then returned inside a
 * DicomMPEGData whose header is null.
 */
package telvetro.video2.dicomMPEG;

import java.io.File;
import java.io.RandomAccessFile;

import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.util.DicomUtilities;
import lorratec.util.SentinelRandomAccessFile;

public class LorratecMPEGExtractor {

	public static DicomMPEGData extract(File videoFile) throws Exception {

		RandomAccessFile raf = new SentinelRandomAccessFile(videoFile, "r");

		dicomFileManager dfm = DicomUtilities.isDicomFile(videoFile);

		// A non-DICOM file yields a null manager, so the file pointer stays where opening left it.
		if (dfm != null && DicomUtilities.isDicomVideoNotCompatibleWithXuggle55(dfm.getDicomHeader())){
			dfm.positionToPictureStart(raf); // raf is set to the first video image
		}
	
		dicomHeader dh = null; 
		DicomMPEGData reply = new DicomMPEGData(raf, dh);
		
		return reply;
	}
	
}
