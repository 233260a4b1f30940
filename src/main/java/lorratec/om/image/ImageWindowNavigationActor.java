/*
 * Navigates an image window's slices with a joystick-style drag on one slice. The next position
 * adds the count of images to skip to the current image number and is clamped to the study's slice
 * range. navigate applies a position only when it differs from the last one applied, then records
 * the user navigation. A press seeds that last position, and a release that ends a drag resets the
 * drag state and tells the viewer and slice that navigation stopped.
 */
package lorratec.om.image;

import java.awt.event.MouseEvent;

public class ImageWindowNavigationActor extends JoystickNavigationActor
{
    /**
     * Last slice number applied; repeated positions during one drag are ignored against it.
     */
    private int currentSliceNumber;
    
    
    @Override
    protected void navigate(final Object newPosition)
    {
        ImageWindow iw = (ImageWindow)imageSlice.getImageSliceViewer();

        int newVal = (Integer)newPosition;
        
        if (currentSliceNumber != newVal)
        {
            currentSliceNumber = newVal;
            
            iw.setSliceImage(imageSlice, newVal);
            
            String reason = "navigate slide '" + newVal + "'";
            
            iw.onUserNavigated(reason);
        }
    }
    
    @Override
    protected void onMousePressed(MouseEvent e)
    {
        if(e.isConsumed())
        {
            return;
        }
        
        super.onMousePressed(e);
        
        // Seeded after the superclass handles the press, from the slice parameters rather than the
        // image number.
        currentSliceNumber = imageSlice.getSliceParam().getSliceNumber();
    }
    
    @Override
    protected void onMouseReleased(MouseEvent e)
    {
        // The release is recorded even when another handler already consumed the event.
        mouseReleased = true;

        if(e.isConsumed())
        {
            return;
        }
        
        // Cleanup runs only when a drag actually started; otherwise the release is left for other
        // handlers.
        if (startDragMousePosition != null)
        {
            startDragMousePosition = null;
            offset = 0;
            
            imageCountToSkip = 0;
            
            imageSlice.getImageSliceViewer().handleEndNavigationTool(imageSlice);
            imageSlice.onNavigationStopped();
            
            alpha = 0;
            
            e.consume();
        }
    }
    
    @Override
    protected Object getCurrentNavigationPosition()
    {
        return imageSlice.getDicomImage().getNumber();
    }
    
    @Override
    protected Object getNextNavigationPosition()
    {
        ImageWindow iw = (ImageWindow)imageSlice.getImageSliceViewer();
        int current = imageSlice.getDicomImage().getNumber();
        int newVal = current + getImageCountToSkip();
        // Clamped to 0 through nbSlices - 1, so with 10 slices, current 8 and skip 5, the value 13
        // becomes 9.
        newVal = Math.min(iw.getDicomStudy().getNbSlices() - 1, Math.max(0, newVal));
        
        return newVal;
    }
    
    /**
     * The scroll bar value moves down by one but stops at the last slice index.
     */
    @Override
    protected void moveOneImageDown()
    {
        ((ImageWindow)imageSlice.getImageSliceViewer()).updateFirstValue(Math.min(((ImageWindow)imageSlice.getImageSliceViewer()).mainScrollBar.getValue() + 1,
                imageSlice.getImageSliceViewer().getDicomStudy().getNbSlices() - 1), false);
    }
    
    @Override
    protected void moveOneImageUp()
    {
        ((ImageWindow)imageSlice.getImageSliceViewer()).updateFirstValue(Math.max(((ImageWindow)imageSlice.getImageSliceViewer()).mainScrollBar.getValue() - 1, 0), false);
    }
}
