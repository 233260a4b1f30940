/*
 * Common contract for the basic and dose-based strategies, letting the manager pick one per call.
 */
package lorratec.om.image.layer.rt.volumecomputation;

import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.StudyLayerList;

public interface VolumeComputation {

    Float computeVolume(final StudyLayerList studyLayerList, final MultiSliceObject currentStruct);
}
