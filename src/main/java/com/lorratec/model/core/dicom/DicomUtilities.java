package com.lorratec.model.core.dicom;

public class DicomUtilities {
}
