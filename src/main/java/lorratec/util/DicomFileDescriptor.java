/*
 * Holds the modality, transfer syntax and number of images of a DICOM file. build reads each value
 * from the file's header with dicomHeader.findATLV. A missing modality or transfer syntax becomes
 * null, and a missing image count becomes 1.
 */
package lorratec.util;

import java.io.RandomAccessFile;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;

public class DicomFileDescriptor implements IDicomFileDescriptor {

	private String transfertSyntax;
	private String modality;
	private int numberOfImages;

	public static DicomFileDescriptor build(RandomAccessFile raf) {
		dicomTLV modality = dicomHeader.findATLV(0x80060, raf);
		dicomTLV transfertSyntax = dicomHeader.findATLV(0x20010, raf);
		dicomTLV numberOfImages = dicomHeader.findATLV(0x280008, raf);
		// The default of 1 means a file without a count tag reports a single image.
		return new DicomFileDescriptor(modality == null ? null : modality.getString(), transfertSyntax == null ? null
				: transfertSyntax.getString(), numberOfImages == null ? 1 : numberOfImages.getInt());
	}

	public DicomFileDescriptor(String modality, String transfertSyntax, int numberOfImages) {
		this.transfertSyntax = transfertSyntax;
		this.modality = modality;
		this.numberOfImages = numberOfImages;
	}

	@Override
	public String getModality() {
		return modality;
	}

	@Override
	public int getNumberOfImages() {
		return numberOfImages;
	}

	@Override
	public String getTransfertSyntax() {
		return transfertSyntax;
	}

}
