/*
 * Variant of DisplayedTextVoxelDataInfo that overrides getFilter to return the slice's fusion
 * filter and getTitle to return a fusion label, and installs a magenta painter.
 */
package telvetro.om.image.mpr.actors;

import java.awt.Color;

import lorratec.om.image.displayedtexts.DisplayedTextBasicPainter;
import lorratec.om.image.displayedtexts.DisplayedTextList;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSliceFilter;

public class DisplayedTextFusionVoxelDataInfo extends DisplayedTextVoxelDataInfo {
    
    
	public DisplayedTextFusionVoxelDataInfo(MprImageWindowSlice imageSlice, 
    		DisplayedTextList.Corner corner) {
    	this(imageSlice, corner, 0);
    }
    
	public DisplayedTextFusionVoxelDataInfo(MprImageWindowSlice imageSlice, 
    		DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);
		setPainter(new DisplayedTextBasicPainter(this) {
			
			@Override
			public Color getColor() {
				return Color.MAGENTA;
			}
			
		});
    }

    @Override
    public MprImageWindowSliceFilter	getFilter(MprImageWindowSlice mprSlice) {
    	// Points getFilter at the slice's fusion filter, and any null it returns is passed on
    	// unchanged.
    	return mprSlice.getFusionFilter();
    }

	@Override
	public String getTitle() {
		return "Voxel data fusion: ";
	}

}
