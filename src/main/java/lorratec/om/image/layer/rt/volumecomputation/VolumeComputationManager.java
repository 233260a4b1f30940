/*
 * Chooses, per call, how a structure's volume is obtained. The volume comes from the dose plane's
 * DVH data when the current planes layer has a DVH sequence and references the current structure
 * set; otherwise it comes from the structure's own geometry. computeVolume asks
 * useDoseComputation, creates the matching strategy and delegates to it. One eagerly created
 * instance is shared through getInstance. It keeps no mutable state, so the choice depends only on
 * the current layers of the list passed in.
 */
package lorratec.om.image.layer.rt.volumecomputation;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Vector;

import org.slf4j.Logger;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.StudyLayerObjects;

/**
 * This class will be responsible to determine which way of computation of the volume to apply.
 */
public final class VolumeComputationManager {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Built when the class loads, so getInstance needs no locking.
     */
    private static final VolumeComputationManager VOLUME_COMPUTATION_MANAGER = new VolumeComputationManager();

    private VolumeComputationManager() {
        // Singleton implementation
    }

    public static VolumeComputationManager getInstance() {
        return VOLUME_COMPUTATION_MANAGER;
    }

    /**
     * A null structure returns null. Otherwise a new strategy object is created on each call, so
     * no strategy state carries over between calls.
     */
    public Float computeVolume(final StudyLayerList studyLayerList, final MultiSliceObject currentStruct) {
        if (currentStruct == null) {
            return null;
        }
        VolumeComputation volumeComputation;
        if (useDoseComputation(studyLayerList)) {
            volumeComputation = new DoseVolumeComputation();
        } else {
            volumeComputation = new BasicVolumeComputation();
        }
        return volumeComputation.computeVolume(studyLayerList, currentStruct);
    }

    /**
     * Dose mode needs three things: a current planes layer with a DVH sequence, a current objects
     * layer, and a match between the first UID referenced in the dose header and the objects
     * layer's own UID. If any is missing, the basic computation is used.
     */
    private boolean useDoseComputation(final StudyLayerList studyLayerList) {
        StudyLayerDosePlane dosePlane = (StudyLayerDosePlane) studyLayerList
                .getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
        StudyLayerObjects rtStruct = (StudyLayerObjects) studyLayerList
                .getCurrentLayer(StudyLayerList.LayerCategory.OBJECTS);
        if (dosePlane == null || dicomHeader.getTlvValue(805568592,
                dosePlane.getDicomHeader()) == null) {
            LOGGER.info("There is no rt dose, or no dicom field DVHSeq (0x30040050)."
                    + " It is not possible to retrieve the volume from the dose.");
            return false;
        }
        if (rtStruct != null) {
            @SuppressWarnings("unchecked")
            Vector<Vector<dicomTLV>> referencedRTPlanSequence = (Vector<Vector<dicomTLV>>) dicomHeader.getTlvValue(
                    806092896, dosePlane.getDicomHeader());
            String refSOPInstanceUID = (String) dicomHeader.getTlvValue(528725,
                    referencedRTPlanSequence.get(0));
            String currentSOPInstanceUID = (String) dicomHeader.getTlvValue(524312,
                    rtStruct.getDicomHeader());
            LOGGER.info("Check if the current rtstruct : " + currentSOPInstanceUID + " is the same than "
                    + "the rtstruct referenced in the rtdose : " + refSOPInstanceUID);
            LOGGER.info("If not, we recompute the volume instead of taking from the dose, because "
                    + "it is not the same volume.");
            return currentSOPInstanceUID.equals(refSOPInstanceUID);
        }
        return false;
    }
}
