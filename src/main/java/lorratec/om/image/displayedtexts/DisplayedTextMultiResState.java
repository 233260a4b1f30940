/*
 * Shows a slice's multi-resolution state or an incomplete-image warning and paints that text
 * itself. getText returns a percentage when the image's multires state is neither 0 nor 1.
 * Otherwise it returns the translated Image Comments value when that value reads "Incomplete
 * image", and null in every other case. paint calls getText again instead of using its value
 * argument, upper-cases and translates the result, and draws it at the given position; the corner
 * goes through getCornerForMammo.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.util.Language;

/** si on est en multires on veut l'afficher */
public class DisplayedTextMultiResState extends DisplayedText implements DisplayedTextPainter
{

    public DisplayedTextMultiResState(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority)
    {
        super(imageSlice, corner, priority);
        setPainter(this);
    }
 
    public Object getText()
    {
        dicomImage image=getImageSlice().getCurrentlyDisplayedDicomImage();
        
        // A state of 0.25 gives "Resolution 25%"; the cast truncates, so 0.999 gives 99%.
        if(image.getMultiresState() != 0 && image.getMultiresState() != 1) {
            return "Resolution "+(int)(image.getMultiresState() * 100)+"%";
            
        }
        
        // tag (0020,4000) Image Comments
        String incomplete=image.dh.getTLV(0x00204000).getString();
        
        
        // Only this exact comment is reported; any other comment or a missing value yields null.
        if(incomplete != null && incomplete.equals("Incomplete image")) return Language.translate(incomplete);
        
        return null;
        
    }

    public Rectangle paint(Graphics g, Color color, DisplayedTextList.Corner corner, Point position, Object value)
    {

        // The returned rectangle has position as its origin and zero width and height.
        Rectangle displayTextBounds = new Rectangle(position);
        // Drawing on a copy keeps the color and font changes from reaching the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        
        String text = getText().toString();
        
        int scaleFactor=1;
        
        // Only text equal to "Incomplete image" gets the doubled font size and orange; other text
        // keeps the copy's current color and the default size.
        if("Incomplete image".equals(text)) {
            scaleFactor =2;
            g2.setColor(Color.ORANGE);
        }
        
        
        Font font = getImageSlice().getTextFont(getImageSlice().getDefaultFontSize()*scaleFactor);
        
        g2.setFont(font);
        // The upper-cased string is the key passed to Language.translate.
        g2.drawString(Language.translate(text.toUpperCase()), position.x, position.y);
        return displayTextBounds;
    }
    
    @Override
    public boolean isValid()
    {
        if (!super.isValid()) return false;
        
        // Beyond the base checks, the slice parameter's text flag must be on.
        return getImageSlice().getSliceParam().isTextDisplayed(); 
    }
    
    @Override
    public boolean isVisible()
    {

        // si on navigue exclure
        if (getImageSlice().isNavigating()) return false;
         
        // si la fenetre est trop petite
        if(!isSliceLargeEnoughToDisplayText()) return false;
        
        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
        
        // si il n'y a pas de ImageSliceParam
        if (getImageSlice().getSliceParam() == null) return false;

        // si il n'y a pas de ImageSliceViewer
        if (imageSliceViewer == null) return false;

        // si on ne peut display les textes => on n'affiche rien
        if (!imageSliceViewer.getImageWindowParam().getDisplayText()) return false;
        
        
        // si on navigue exclure
        if (getImageSlice().isNavigating()) return false;
        
        
        return true;        
    }
	
    @Override
	public DisplayedTextList.Corner getCorner() {
		return getCornerForMammo(super.getCorner());
	}
    
}
