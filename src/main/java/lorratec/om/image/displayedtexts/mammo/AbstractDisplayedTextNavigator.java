package lorratec.om.image.displayedtexts.mammo;

import java.awt.Graphics;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextList;

/**
 * Base for mammography navigator overlays, which paint shapes instead of text; the empty string
 * from getText keeps isVisible from rejecting them as text-less.
 */
public abstract class AbstractDisplayedTextNavigator extends DisplayedTextActor{
    static final int POINTER_SIZE=10;

    public AbstractDisplayedTextNavigator(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);
    }

    @Override
    public Object getText() {
       return "";
    }
    /**
     * Draws a triangular pointer beside the bar, pointing to the left or to the right
     *
     * @param g g passed by Canvas paint method
     * @param pointerPosition  position of the shape on the ImageSlice
     * @param topLeft ImageSlice y coordinate of the top-left of canvas
     * @param posX the position of the bar to draw
     * @param displayPointerToTheRight display pointer to the right if true else to the left
     */
    void drawPointer(Graphics g, int pointerPosition, int topLeft, int posX, boolean displayPointerToTheRight) {
        int[] xpos=new int[3];
        int[] ypos=new int[3];
        final int halfPointerSize=POINTER_SIZE/2;
        // For a right-pointing triangle the base is moved past the bar first, so with POINTER_SIZE
        // 10 a bar at x=100 gives a tip at 110 and a base at 120.
        if(displayPointerToTheRight)
            posX+=POINTER_SIZE;

        // Shifting up by half the pointer size centres the triangle vertically on pointerPosition
        // rather than starting it there.
        topLeft-=halfPointerSize;
        // Points 0 and 2 form the base, one full POINTER_SIZE from the tip at point 1, and span
        // POINTER_SIZE vertically (half above, half below).
        xpos[0]=posX+(displayPointerToTheRight?POINTER_SIZE:-POINTER_SIZE);
        ypos[0]=topLeft+pointerPosition+halfPointerSize;

        xpos[1]=posX;
        ypos[1]=topLeft+pointerPosition;

        xpos[2]=posX+(displayPointerToTheRight?POINTER_SIZE:-POINTER_SIZE);
        ypos[2]=topLeft+pointerPosition-halfPointerSize;

        g.fillPolygon(xpos,ypos,3);
    }
    @Override
    public boolean isVisible(){
        // Never true for this class itself, since getText returns an empty string; it matters for
        // subclasses that return null.
        if(getText()==null) return false;

        if (!isSliceLargeEnoughToDisplayText() || !isSliceHighEnoughToDisplayText()) return false;

        // A slice with no viewer has nothing to draw onto.
        return getImageSlice().getImageSliceViewer() != null;
    }
}
