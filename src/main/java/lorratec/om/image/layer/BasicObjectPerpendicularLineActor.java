/*
 * Draws a perpendicular line on one image slice. The related line recomputes its position through
 * adaptPerpendicularLine once when the actor is built and again before every paint, and the
 * inherited line actor then does the drawing.
 */
package lorratec.om.image.layer;

import java.awt.Graphics;

import lorratec.om.image.ImageSlice;

public class BasicObjectPerpendicularLineActor extends BasicObjectLineActor {
    
    private final BasicObjectPerpendicularLine relatedPerpendicularLine;
    
    public BasicObjectPerpendicularLineActor(BasicObjectPerpendicularLine relatedPerpendicularLine,
            ImageSlice imageSlice) {
        super(relatedPerpendicularLine, imageSlice);
        this.relatedPerpendicularLine = relatedPerpendicularLine;
        relatedPerpendicularLine.adaptPerpendicularLine();
    }
    
    /**
     * A basic object is painted if it must be displayed on this slice
     */
    @Override
    public void paint(Graphics g, IRenderingStrategy s) {
        if (!displayedOnThisSlice()) {
            return;
        }
        // Recomputed only after the slice check, so slices that do not show the line skip this
        // work.
        relatedPerpendicularLine.adaptPerpendicularLine();
        super.paint(g, s);
    }
    
}
