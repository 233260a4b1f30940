/*
 * Lazily creates one shared manager on the first getInstance call and maps a DicomType to the
 * builder that produces that kind of DICOM object.
 */
package com.lorratec.dicom;

import com.lorratec.dicom.builders.DicomBuilder;
import com.lorratec.dicom.builders.DicomSeg;
import com.lorratec.dicom.builders.DicomType;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

public class DicomBuilderManager {
    private static DicomBuilderManager instance;
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM);

    private DicomBuilderManager() {
    }

    public static DicomBuilderManager getInstance() {
        if (instance == null) {
            instance = new DicomBuilderManager();
        }
        return instance;
    }

    public DicomBuilder getBuilderForSpecificDicom(DicomType type) {
        // Only DICOM_SEG has a builder; every other type returns null, so callers must check the
        // result, and a null type throws NullPointerException in the switch.
        switch (type) {
        case DICOM_SEG:
            return DicomSeg.getBuilder();
        default:
            return null;
        }
    }
}
