/*
 * Variant of the image size and offset text that reports on the second displayed image of the
 * slice and draws in magenta. The inherited getText calls the getDisplayedImage and getTitle
 * overrides here.
 */
package telvetro.om.image.mpr.actors;

import java.awt.Color;
import java.util.List;

import lorratec.om.image.DisplayedImage;
import lorratec.om.image.displayedtexts.DisplayedTextBasicPainter;
import lorratec.om.image.displayedtexts.DisplayedTextList;

import telvetro.om.image.mpr.MprImageWindowSlice;

public class DisplayedTextFusionImageSizeAndOffset extends DisplayedTextImageSizeAndOffset {

	public DisplayedTextFusionImageSizeAndOffset(MprImageWindowSlice imageSlice, 
			DisplayedTextList.Corner corner) {
		this(imageSlice, corner, 0);
	}
	public DisplayedTextFusionImageSizeAndOffset(MprImageWindowSlice imageSlice, 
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
    public DisplayedImage	getDisplayedImage(List<DisplayedImage> displayedImages) {
    	// Index 1 is used. With zero or one displayed images this stays null, and the inherited
    	// getText then prints the title followed by "-".
    	DisplayedImage displayedImage = null;
    	if(displayedImages.size() > 1)
       	 displayedImage = displayedImages.get(1);
    	return displayedImage;
    }
    @Override
    public String getTitle() {
    	return "dicomImage fusion: ";
    }

}
