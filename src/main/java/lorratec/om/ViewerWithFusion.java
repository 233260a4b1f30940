/*
 * Declares a fusion refresh from an instance and window values, plus a completion check.
 */
package lorratec.om;

import lorratec.om.image.DicomInstance;

public interface ViewerWithFusion {
    public void refreshFusion(DicomInstance dicomInstance, int windowCenter, int windowWidth, boolean inversePt);
    public boolean isFusionDone();
}
