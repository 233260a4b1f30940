/*
 * Debug text actor that prints the slice's patient axes matrix in magenta over several lines.
 * getText returns a list of lines for the multi-line painter instead of a single string. The text
 * hides in special paint mode, and its visibility follows the axis-info debug flag.
 */
package telvetro.om.image.mpr.actors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.displayedtexts.DisplayedTextMultiLinePainter;
import lorratec.util.StringUtilities;
import lorratec.util.geometry.PatientAxes;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.workspaces.MprDebug;

public class DisplayedTextPatientAxes extends DisplayedTextActor {

    public DisplayedTextPatientAxes(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);
		setPainter(new DisplayedTextMultiLinePainter(this) {
			@Override
			public Color getColor() {
				return Color.MAGENTA;
			}
		});
    }
    
    @Override
    public boolean isValid() {
    	return super.isValid() && !getImageSlice().specialPaintMode;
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
    public Object getText() {
    	String	text = "Patient axes: ";
    	PatientAxes	patientAxes = ((MprImageWindowSlice)imageSlice).getPatientAxes();
    	
    	// Without axes, the list holds the single line "Patient axes: -".
    	if(patientAxes == null)
    		text += "-";
    	else
    		text += "\n" + StringUtilities.format2DMatrix(patientAxes.getArrayReference(), null) + "\n";
    	// String.split drops trailing empty strings, so the final newline adds no blank line. The
    	// result is a header line followed by the lines of the formatted matrix.
    	List<String>	textLines = Arrays.asList(text.split("\\n"));
    	return textLines;
    }
	
	@Override
	public Cursor getActorCursor(MouseEvent e) {
		return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	}


}
