/*
 * Debug text actor that describes one displayed image of an MPR slice in magenta: raster
 * dimensions, pixel spacing, pan offset and zoom. getText picks the image through
 * getDisplayedImage and labels it with getTitle. Both are overridable, and the fusion subclass
 * uses them to report on the second displayed image. The text is hidden in special paint mode, and
 * its visibility follows the axis-info debug flag.
 */
package telvetro.om.image.mpr.actors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Locale;

import lorratec.om.image.DisplayedImage;
import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomImage;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextBasicPainter;
import lorratec.om.image.displayedtexts.DisplayedTextList;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.workspaces.MprDebug;

public class DisplayedTextImageSizeAndOffset extends DisplayedTextActor {

	public DisplayedTextImageSizeAndOffset(MprImageWindowSlice imageSlice, 
			DisplayedTextList.Corner corner) {
		this(imageSlice, corner, 0);
	}
	public DisplayedTextImageSizeAndOffset(MprImageWindowSlice imageSlice, 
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
    	StringBuilder				text = new StringBuilder();
    	MprImageWindowSlice 		mprSlice = (MprImageWindowSlice)imageSlice;
    	List<DisplayedImage>	displayedImages = mprSlice.getDisplayedImages();
    	DisplayedImage				displayedImage = getDisplayedImage(displayedImages);

    	text.append(getTitle());
    	// With no displayed image, only the title and "-" are shown.
    	if(displayedImage != null) {
    		dicomImage dicomImage = displayedImage.getDicomImage();
    		PixelRaster pixelRaster = dicomImage.getPixelRaster();
    		// Prints the width, height and depth of the pixel raster; for example, a 512 by 512
    		// raster of depth 1 prints as 512x512x1.
    		text.append(String.format("%dx%dx%d", pixelRaster.getWidth(), pixelRaster.getHeight(), pixelRaster.getDepth()));
    		text.append(" ");
    		text.append("Pixel size: ");
    		// Spacing keeps one decimal with a dot separator, so 0.78125 prints as 0.8.
    		text.append(String.format(Locale.ENGLISH, "%.1f,%.1f", dicomImage.getPixelSpacingX(), dicomImage.getPixelSpacingY()));
    		text.append(" ");
    		text.append("Offset: ");
    		text.append(String.format(Locale.ENGLISH, "%d,%d", displayedImage.getParameters().getOffset().x, displayedImage.getParameters().getOffset().y));
    		text.append(" ");
    		text.append("Zoom: ");
    		// Prints zoomInside as a whole percent, then the integer lastRatio, then the current X
    		// zoom factor times 100, so a factor of 1.5 shows as 150%.
    		text.append(String.format(Locale.ENGLISH, "%3.0f%% x %3d%% = %3.0f%%", displayedImage.getParameters().getZoomInside(), displayedImage.getParameters().getLastRatio(), displayedImage.getParameters().getCurrentZoomX() * 100));
    	}
    	else
    		text.append("-");
    	return text;
    }
    
    public DisplayedImage	getDisplayedImage(List<DisplayedImage> displayedImages) {
    	DisplayedImage	displayedImage = null;

    	// Index 0 is used. An empty list yields null, and getText then prints "-".
    	if(!displayedImages.isEmpty())
    		displayedImage = displayedImages.get(0);
    	return displayedImage;
    }
    
    public String getTitle() {
    	return "dicomImage: ";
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
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}


}
