/*
 * Each constant holds the exact text key of a property that names a default DICOM destination, for
 * general, CD, scan or video imports, returned by getValue.
 */
package lorratec.om.image.enums;

public enum DefaultDicomDestination {
	DEFAULT_DICOM_DESTINATION_PROPERTY_NAME("defaultDicomDestination"),
	DEFAULT_DICOM_DESTINATION_FOR_IMPORT_PROPERTY_NAME("defaultDicomDestinationForImport"),
	DEFAULT_DICOM_DESTINATION_FOR_IMPORT_CD_PROPERTY_NAME("defaultDicomDestinationForImportCd"),
	DEFAULT_DICOM_DESTINATION_FOR_IMPORT_SCAN_PROPERTY_NAME("defaultDicomDestinationForImportScan"),
	DEFAULT_DICOM_DESTINATION_FOR_VIDEO_IMPORT_PROPERTY_NAME("defaultDicomVideoDestinationForImport");
	
	private String value;

	DefaultDicomDestination(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
