package lorratec.om.image.layer.rt.volumecomputation;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Vector;

import org.slf4j.Logger;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.StudyLayerList;

public class DoseVolumeComputation implements VolumeComputation {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    @SuppressWarnings("unchecked")
    @Override
    public Float computeVolume(final StudyLayerList studyLayerList, final MultiSliceObject currentStruct) {
        /* selection of the referenced ROI */
        Vector<Vector<dicomTLV>> structureSetRoiSequence = (Vector<Vector<dicomTLV>>) dicomHeader.getTlvValue(
                805699616, currentStruct.getStudyLayer().getDicomHeader());
        // A boxed Integer, so the later equals() comparison works by value rather than by
        // reference.
        Integer referencedRoiNumber = 0;
        for (Vector<dicomTLV> roiObservationSequence : structureSetRoiSequence) {
            /* Parsing the Structure Set Roi Sequence to find the referenced ROI number of the good ROI name */
            String roiName = (String) dicomHeader.getTlvValue(805699622, roiObservationSequence);
            if (currentStruct.getName().equals(roiName)) {
                /* The good referenced ROI number has been found */
                referencedRoiNumber = (Integer) dicomHeader.getTlvValue(
                        805699618, roiObservationSequence);
                break;
            }
        }
        // Zero doubles as the "not found" marker. It stays 0 when no entry carries this struct's
        // name, so a real ROI number of 0 would also land here.
        if (referencedRoiNumber == 0) {
            LOGGER.error("This struct hasn't a Referenced ROI Number. Cannot go further");
            return 0.0f;
        }
        StudyLayerDosePlane dosePlane = (StudyLayerDosePlane) studyLayerList
                .getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
        /* pick the DVH sequence in the rtdose dicom */
        Vector<Vector<dicomTLV>> dvhSequence = (Vector<Vector<dicomTLV>>) dicomHeader.getTlvValue(
                805568592, dosePlane.getDicomHeader());
        // Each DVH item names its ROIs in a nested sequence. The first item that references this
        // ROI number supplies the value.
        for (Vector<dicomTLV> dvh : dvhSequence) {
            /* In the dvh there is the list of dvhCurve to pick to find the good ROI */
            Vector<Vector<dicomTLV>> dvhReferencedRoiSequence = (Vector<Vector<dicomTLV>>) dicomHeader.getTlvValue(
                    805568608, dvh);
            for (Vector<dicomTLV> dvhRefenrecedRoi : dvhReferencedRoiSequence) {
                Integer dvhReferencedRoiNumber = (Integer) dicomHeader.getTlvValue(
                        805699716, dvhRefenrecedRoi);
                if (referencedRoiNumber.equals(dvhReferencedRoiNumber)) {
                    /*
                     * The good referenced roi has been found, pick the second value of the dvh data.
                     */
                    String dvhVolumeUnits = (String) dicomHeader.getTlvValue(805568596, dvh);
                    if (dvhVolumeUnits != null && !"CM3".equals(dvhVolumeUnits.trim())) {
                        /* relative volumes cannot give the volume in cm3, try the next DVH item */
                        break;
                    }
                    Vector<Float> dvhData = (Vector<Float>) dicomHeader.getTlvValue(805568600, dvh);
                    String dvhType = (String) dicomHeader.getTlvValue(805568513, dvh);
                    if (dvhType != null && "DIFFERENTIAL".equals(dvhType.trim())) {
                        /* a differential histogram holds one volume per bin, their sum is the volume */
                        float volume = 0.0f;
                        for (int i = 1; i < dvhData.size(); i += 2) {
                            volume += dvhData.get(i);
                        }
                        return volume;
                    }
                    // Index 1 is the second value of the DVH data, and it is returned as the
                    // volume. A shorter data vector throws here.
                    return dvhData.get(1);
                }
            }
        }
        // Returned when no DVH item references the ROI. The caller cannot tell this apart from a
        // real zero volume.
        return 0.0f;
    }

}
