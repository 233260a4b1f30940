/*
 * Stand-in for dcm4che3 (org.dcm4che3.data.UID), the DICOM toolkit that no registry serves here.
 * The transfer syntax and SOP class UIDs (DICOM Part 6) that the project and the other stand-ins
 * name.
 */
package org.dcm4che3.data;

/**
 * Well-known DICOM UIDs.
 */
public final class UID {

	/**
	 * Only these UIDs exist in this stub; dcm4che3 names all standard UIDs.
	 */
	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
	public static final String DeflatedExplicitVRLittleEndian = "1.2.840.10008.1.2.1.99";
	public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";

	public static final String CTImageStorage = "1.2.840.10008.5.1.4.1.1.2";
	public static final String EnhancedCTImageStorage = "1.2.840.10008.5.1.4.1.1.2.1";
	public static final String MRImageStorage = "1.2.840.10008.5.1.4.1.1.4";
	public static final String EnhancedMRImageStorage = "1.2.840.10008.5.1.4.1.1.4.1";
	public static final String PositronEmissionTomographyImageStorage = "1.2.840.10008.5.1.4.1.1.128";
	public static final String EnhancedPETImageStorage = "1.2.840.10008.5.1.4.1.1.130";

	private UID() {
	}
}
