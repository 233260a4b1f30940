/*
 * Singleton variant of FileToDicomDcmtk for DICOM input: postProcessFile returns the file
 * unchanged, getProccess returns null, and useStrictWorklistFields returns true.
 */
package telvetro.entity.tmaa.extension;

import com.drew.metadata.MetadataException;

import java.io.File;
import java.io.IOException;

/**
 * Conversion from DICOM file to a new DICOM file using dcmtk
 * 
 */
public class DicomtoDicomDcmtk extends FileToDicomDcmtk {

    /**
     * Created when the class is loaded; the private constructor keeps it the only instance.
     */
    private static final DicomtoDicomDcmtk INSTANCE = new DicomtoDicomDcmtk();
    
    private DicomtoDicomDcmtk() {
    }

    public static DicomtoDicomDcmtk getInstance() {
        return INSTANCE;
    }

    @Override
    protected File postProcessFile(File file) throws IOException, MetadataException {
        return file;
    }

    @Override
    public String getProccess() {
        return null;
    }
    
    @Override
    boolean useStrictWorklistFields() {
        return true;
    }

}
