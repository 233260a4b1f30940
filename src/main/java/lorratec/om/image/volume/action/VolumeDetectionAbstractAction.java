/*
 * Base for volume-computation toolbar actions bound to one viewer. Validity adds a permission
 * property to the inherited check. Enablement requires a loaded, fully decompressed study with
 * more than five MPR images. The stop and clear actions call this enablement before their own
 * tests.
 */
package lorratec.om.image.volume.action;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.om.image.dicomImage;

public abstract class VolumeDetectionAbstractAction  extends ImageSliceViewerAction {

    public VolumeDetectionAbstractAction(ImageSliceViewer viewer,String actionCommand, String actionName) {
        super(viewer,actionCommand, actionName);
    }
    
    @Override
    public boolean isValid() {
        // The property defaults to false, so the action is invalid unless
        // "volumeComputationPermission" is set to true.
        return super.isValid() &&
                thisLorratecApplication.getBooleanProperty("volumeComputationPermission", false);
    }     
    


    @Override
    public boolean isActionEnabled() {
        // Tested first so the study is never dereferenced while null or still decompressing.
        if (getImageSliceViewer().getDicomStudy() == null || !getImageSliceViewer().isDecompressionFinished()) {
            return false;
        }
        dicomImage[] mprDicomImages = getImageSliceViewer().getDicomStudy().getMprDicomImages();
        // A study with exactly 5 MPR images fails here, and so does one with 3; 6 or more pass on
        // to the inherited check.
        if (!super.isActionEnabled() || mprDicomImages == null || mprDicomImages.length <= 5) {
            return false;                                
        }
        return super.isActionEnabled();
    }        
   
}
