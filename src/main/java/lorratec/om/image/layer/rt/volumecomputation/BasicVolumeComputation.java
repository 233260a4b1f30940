/*
 * Computes a structure's volume from its own contour geometry and converts it to cm³; the study
 * layer list is not used.
 */
package lorratec.om.image.layer.rt.volumecomputation;

import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.StudyLayerList;

public class BasicVolumeComputation implements VolumeComputation {

    @Override
    public Float computeVolume(final StudyLayerList studyLayerList, final MultiSliceObject currentStruct) {
        float volumeInMillimeter = currentStruct.computeRtStructVolume(); // This volume is always in mm3
        // Dividing by 1000 turns mm³ into cm³, so 2500 becomes 2.5.
        float volumeInCentimeter = volumeInMillimeter / 1000.0f;
        return volumeInCentimeter;
    }
}
