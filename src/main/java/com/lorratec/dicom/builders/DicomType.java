package com.lorratec.dicom.builders;

/**
 * Kinds of DICOM object that builders can produce.
 */
public enum DicomType {

	DICOM_SEG,
	
	DICOM_BASIC
	;
	
} /// End of DicomType
