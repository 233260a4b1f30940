/*
 * Draws an echo label on a slice. When the label is painted and shown on this slice, it sets up a
 * copied graphics context with a scaled font, draws the label text 20 pixels left of the label
 * position and a "1" at the position itself, and after each string sets the label's hit rectangle
 * and draws a box around the label text's bounds.
 */
package lorratec.om.image.layer;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ScreenPoint;

/**
 * Basic Object Echo Label Actor.
 */
public class BasicObjectEchoLabelActor extends BasicObjectLabelActor
{
    public BasicObjectEchoLabelActor(BasicObjectLabel relatedLabel, ImageSlice imageSlice)
    {
        super(relatedLabel, imageSlice);
    }

    /**
     * Paints this <code>BasicObjectEchoLabelActor</code>.
     * {@inheritDoc}
     */
    @Override
    public void paint(Graphics g, IRenderingStrategy s)
    {
        if(relatedLabel.getParams().isPainted() && displayedOnThisSlice())
        {
            // Working on a copy keeps the hint and font changes below out of the caller's
            // Graphics.
            Graphics2D g2=(Graphics2D)g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);        

            int size=imageSlice.getDefaultFontSize();
            // The font size is a product of four factors; for example, size 12, actor factor 1,
            // thickness ratio 1.5 and label factor 1 give an 18-point font.
            Font labelFont = g2.getFont().deriveFont((float)(size*fontSizeFactor*relatedLabel.getComplexObject().getRatioLargeThickness()*relatedLabel.getParams().getFontSizeFactor()));
            g2.setFont( labelFont );
            
            applyStrategy(g2,s,false);
        
            // The stored label position is in image coordinates and is converted to screen
            // coordinates for this slice before drawing.
            ScreenPoint labelScreenPosition = getRelatedBasicObject().getComplexObject().toScreenPoint(relatedLabel.getParams().getLabelPosition().getParams().getImagePoint(),imageSlice);

            // Add a rectangle around the desired text
            Rectangle excludeRect = relatedLabel.getComplexObject().drawString(relatedLabel.getParams().getLabelText(),
                                                         labelScreenPosition.getX() - 20,
                                                         labelScreenPosition.getY(),
                                                         relatedLabel.getParams().getTextAnchor(),
                                                         g2,
                                                         imageSlice);
            int rectWidth = relatedLabel.getComplexObject().getObjectOverlayParams().getLabelRectWidth();
            int rectHeight = relatedLabel.getComplexObject().getObjectOverlayParams().getLabelRectHeight();
            // The hit rectangle is centered on the label position, with integer halving; for
            // example, a position of (100,50) with width 40 and height 20 gives the rectangle
            // (80,40,40,20).
            relatedLabel.getLabelRectangle().setRect(labelScreenPosition.getX()-rectWidth/2,labelScreenPosition.getY()-rectHeight/2,rectWidth,rectHeight);
            g2.drawRect(excludeRect.x, excludeRect.y, excludeRect.width, excludeRect.height);
            
            // The "1" is drawn at the unshifted label position, to the right of the text drawn
            // above.
            relatedLabel.getComplexObject().drawString(new String[]{"1"},
                                         labelScreenPosition.getX(),
                                         labelScreenPosition.getY(),
                                         relatedLabel.getParams().getTextAnchor(),
                                         g2,
                                         imageSlice);

            // The overlay's width and height are read again, so the hit rectangle stays centered
            // on the label position.
            rectWidth = relatedLabel.getComplexObject().getObjectOverlayParams().getLabelRectWidth();
            rectHeight = relatedLabel.getComplexObject().getObjectOverlayParams().getLabelRectHeight();
            relatedLabel.getLabelRectangle().setRect(labelScreenPosition.getX()-rectWidth/2,labelScreenPosition.getY()-rectHeight/2,rectWidth,rectHeight);
            g2.drawRect(excludeRect.x, excludeRect.y, excludeRect.width, excludeRect.height);
        }
    }
}
