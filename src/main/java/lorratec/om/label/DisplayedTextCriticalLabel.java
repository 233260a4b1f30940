/*
 * Critical variant of the corner label, with fixed colors and priority 101, which makes the base
 * class flag it critical. A mouse-motion listener on the slice switches it to the reduced state
 * the first time the pointer moves inside its bounds while it is not already reduced. It then
 * informs LabelPositionManager.
 */
package lorratec.om.label;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedTextList;

public class DisplayedTextCriticalLabel extends DisplayedTextAbstractLabel{
    private static final Color FOREGROUND_COLOR = new Color(230, 0, 0);
    private static final Color BACKGROUND_COLOR = new Color(255, 153, 51);

    public DisplayedTextCriticalLabel(ImageSlice imageSlice, DisplayedTextList.Corner corner, Label label) {
        super(imageSlice, corner, label, 101f);
        // The listener is attached to the slice in the constructor, so it stays registered for as
        // long as the slice keeps it.
        imageSlice.addMouseMotionListener(new MouseMotionAdapter() {
        	@Override
			public void mouseMoved(MouseEvent e) {
				// Any exception raised by the bounds check or the state switch is swallowed, so
				// mouse movement never fails.
				try {
					final Rectangle bounds = DisplayedTextCriticalLabel.this.getBounds();
	            	// Bounds can be null before the label is painted. Once the label is reduced,
	            	// further moves do nothing here.
	            	if ( !isReduced() &&  bounds != null && bounds.contains(e.getX(), e.getY())) {
	                	DisplayedTextCriticalLabel.this.setReduced(true);
	                	LabelPositionManager.switchReducedState(DisplayedTextCriticalLabel.this, true);
	                }
				} catch (Exception ex) {
				}
			}
		});
    }

    Color getBackgroundColorLabel(){
    	return BACKGROUND_COLOR;
    }

    Color getForegroundColorLabel(){
    	return FOREGROUND_COLOR;
    }

}
