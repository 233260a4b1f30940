/*
 * Debug text actor that shows, in magenta, the slice's focus point converted to pixel coordinates
 * of the filter's voxel data. getText goes from slice to filter to voxel data to the conversion in
 * turn, printing "-" if any step yields null. The filter comes from the overridable getFilter and
 * the label from getTitle. The text hides in special paint mode, and its visibility follows the
 * axis-info debug flag.
 */
package telvetro.om.image.mpr.actors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextBasicPainter;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSliceFilter;
import telvetro.om.image.mpr.VoxelData;
import telvetro.om.image.mpr.workspaces.MprDebug;
import telvetro.vtk.interfaces.lorratec.MatrixTools;

public class DisplayedTextPixelFocusPoint extends DisplayedTextActor {

	public DisplayedTextPixelFocusPoint(MprImageWindowSlice imageSlice, 
			DisplayedTextList.Corner corner) {
		this(imageSlice, corner, 0);
	}
	public DisplayedTextPixelFocusPoint(MprImageWindowSlice imageSlice, 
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
    public Object getText() {
    	if(getImageSlice() == null)
    		return null;
    	MprImageWindowSlice 		mprSlice = (MprImageWindowSlice)imageSlice;
    	VoxelPosition3D				focusPoint = mprSlice.getFocusPoint();
    	MprImageWindowSliceFilter	filter = getFilter(mprSlice);
    	VoxelData					voxelData = null;
    	PixelPosition3D				pixelPosition = null;
    	
    	// Each step depends on the previous one, so a missing filter or missing voxel data leaves
    	// pixelPosition null without calling the conversion.
    	if(filter != null) 
    		voxelData = filter.getVoxelData();
    	if(voxelData != null) 
    		pixelPosition = voxelData.computePixelPosition(focusPoint);

    	StringBuilder				text = new StringBuilder(getTitle());
    	if (pixelPosition != null)
    		text.append(MatrixTools.toString(pixelPosition.getArray(), "%6.1f"));
    	else
    		text.append("-");
    	return text;
    }

    /**
     * Hook for the filter used by getText; a subclass can return another filter of the slice.
     */
    public MprImageWindowSliceFilter	getFilter(MprImageWindowSlice mprSlice) {
    	return mprSlice.getFilter();
    }
    
    public String getTitle() {
    	return "Pixel position: ";
    }

    @Override
    public boolean isValid() {
    	if(!super.isValid())
    		return false;
    	return !getImageSlice().specialPaintMode;
    }
    
    @Override
    public boolean isVisible() {
    	return defaultIsVisible(MprDebug.isDisplayAxisInfo());
    }


	@Override
	public DisplayedTextList.Corner getCorner() {
		return getCornerForMammo(super.getCorner());
	}

	@Override
	public Cursor getActorCursor(MouseEvent e) {
		// Hand cursor over this text, as over the image size text.
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}
}
