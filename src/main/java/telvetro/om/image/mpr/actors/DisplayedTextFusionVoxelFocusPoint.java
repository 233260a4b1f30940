/*
 * Variant of DisplayedTextVoxelFocusPoint that only changes the title and makes getFilter return
 * the slice's fusion filter. No painter is set here, so the colour is whatever the base class
 * sets.
 */
package telvetro.om.image.mpr.actors;

import lorratec.om.image.displayedtexts.DisplayedTextList;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSliceFilter;

public class DisplayedTextFusionVoxelFocusPoint extends DisplayedTextVoxelFocusPoint {
	
    public DisplayedTextFusionVoxelFocusPoint(MprImageWindowSlice imageSlice, 
    		DisplayedTextList.Corner corner,
    		float priority) {
        super(imageSlice, corner, priority);
    }
    
    @Override
    public String getTitle() {
    	return "Voxel position fusion: ";
    }

    @Override
    public MprImageWindowSliceFilter	getFilter(MprImageWindowSlice mprSlice) {
    	return mprSlice.getFusionFilter();
    }

}
