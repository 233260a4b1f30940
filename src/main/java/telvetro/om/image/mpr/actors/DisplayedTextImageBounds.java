/*
 * Debug text actor that shows, in magenta, the bounds of the slice filter's last filtering pass
 * and the filter's voxel spacing. getText gets its source from the overridable getFilter hook and
 * its label from getTitle, so a subclass can point it at another filter. It is hidden while the
 * slice is in special paint mode, and its visibility follows the axis-info debug flag.
 */
package telvetro.om.image.mpr.actors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Locale;

import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextBasicPainter;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.util.geometry.SpacePosition3D;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSliceFilter;
import telvetro.om.image.mpr.workspaces.MprDebug;
import telvetro.vtk.interfaces.lorratec.MatrixTools;

public class DisplayedTextImageBounds extends DisplayedTextActor {

	public DisplayedTextImageBounds(MprImageWindowSlice imageSlice, 
			DisplayedTextList.Corner corner) {
		this(imageSlice, corner, 0);
	}
	public DisplayedTextImageBounds(MprImageWindowSlice imageSlice, 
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
    	// Without a slice no text is returned at all, which differs from the "-" shown when the
    	// slice has no filter.
    	if(getImageSlice() == null)
    		return null;
    	MprImageWindowSlice 		mprSlice = (MprImageWindowSlice)imageSlice;
    	MprImageWindowSliceFilter	filter = getFilter(mprSlice);
    	StringBuilder				text = new StringBuilder(getTitle());
    	
    	if(filter != null) {
    		double[]	bounds = filter.getLastFilterBounds();
    		
    		text.append(MatrixTools.toString(bounds, "%6.1f"));
    		text.append(" ");
    		text.append("spacing: ");
    		SpacePosition3D	spacing = filter.getSpacing();
    		// Locale.ENGLISH keeps a dot as the decimal separator whatever the default locale, so
    		// a spacing of 0.5 prints as 0.500.
    		text.append(String.format(Locale.ENGLISH, "%.3f, %.3f, %.3f", spacing.getX(), spacing.getY(), spacing.getZ()));
    	}
    	else
    		text.append("-");
    	return text;
    }

    public MprImageWindowSliceFilter	getFilter(MprImageWindowSlice mprSlice) {
    	return mprSlice.getFilter();
    }
    
    public String getTitle() {
    	return "Bounds: ";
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
		// Plain arrow cursor over this text, whereas the size, pixel-position and MIP texts show a
		// hand.
		return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	}


}
