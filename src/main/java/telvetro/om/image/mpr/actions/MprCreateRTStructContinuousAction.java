/*
 * Continuous RT structure creation, limited for MPR: enabled only when a last clicked slice with
 * reslice axes exists and element (2, 2) of those axes is exactly 1.0; for example, 0.9999 leaves
 * it disabled.
 */
package telvetro.om.image.mpr.actions;

import lorratec.entity.tmr.actions.CreateRTStructContinuousAction;
import lorratec.om.image.ImageSliceViewer;

public class MprCreateRTStructContinuousAction extends CreateRTStructContinuousAction{
	
	
	public MprCreateRTStructContinuousAction(ImageSliceViewer iw) {
		super(iw);
		
	}
	
	@Override
	public boolean isActionEnabled() {
		if(getImageSliceViewer() != null && getImageSliceViewer().getLastClickedImageSlice() != null && 
				getImageSliceViewer().getLastClickedImageSlice().getVoxelResliceAxes() != null){
			return Double.compare(getImageSliceViewer().getLastClickedImageSlice().getVoxelResliceAxes().getElement(2, 2), 1.) == 0;
		}
		return false;
	}
	
}
