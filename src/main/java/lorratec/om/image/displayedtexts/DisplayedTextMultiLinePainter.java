/*
 * Paints a list of strings as a block of rows anchored at one corner of a position, with either a
 * one-pixel black shadow or a filled background behind the text. paint measures the block, places
 * it, draws the backdrop and then the text in the final color. drawStrings serves both the shadow
 * and the text pass and leaves the Graphics in its original color.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

/**
 * Dessinateur d'un DisplayedText dont la valeur est une liste de lignes.
 */
public class DisplayedTextMultiLinePainter extends DisplayedTextBasicPainter
{

    public DisplayedTextMultiLinePainter(DisplayedText displayedText)
    {
        super(displayedText);
    }

    @Override
    public Rectangle paint(Graphics g, Color color, DisplayedTextList.Corner corner, Point position, Object value)
    {

        // set de l'objet passé en paramètre à la liste de String. 
        List<String> lines = (List<String>) value;

        Rectangle bounds = new Rectangle();

        // Each row is as tall as the font size, so the block's height is that size times the line
        // count and its width is the widest line; an empty list gives a zero-size block.
        int rowHeight = getFontSize();
        Font font = displayedText.getImageSlice().getTextFont(rowHeight);

        g.setFont(font);
        FontMetrics fontMetrics = displayedText.getImageSlice().getFontMetrics(font);

        bounds.width = 0;
        for (String line : lines)
        {
            bounds.width = Math.max(bounds.width, fontMetrics.stringWidth(line));
        }
        bounds.height = rowHeight * lines.size();

        // For left and top corners the block grows right and down from position; for the others it
        // ends at position.
        if (corner.isLeft())
            bounds.x = position.x;
        else
            bounds.x = position.x - bounds.width;

        if (corner.isTop())
            bounds.y = position.y;
        else
            bounds.y = position.y - bounds.height;

        Color backgroundColor = getBackgroundColor();
        // Color.black is compared by reference; a black request or no background color gives the
        // shadow pass, any other case fills the block with the background color.
        if ((color == Color.black) || (backgroundColor == null))
        {
            g.setColor(Color.BLACK);
            drawStrings(g,bounds,rowHeight,fontMetrics,true,lines);
        }
        else
        {
            g.setColor(backgroundColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        g.setColor(color);

        // For non-black requests the painter's own color, when set, replaces the requested one.
        if (color != Color.black)
        {
            Color newColor = getColor();
            if (newColor != null)
            {
                g.setColor(newColor);
            }

        }
        
        drawStrings(g,bounds,rowHeight,fontMetrics,false,lines);
        
        return bounds;
    }
    

    
    public void drawStrings(Graphics g, Rectangle bounds, int rowHeight, FontMetrics fontMetrics, boolean background, List<String> lines) {

        
    	Color color= g.getColor();

    	// Works on a copy so the caller's bounds are not shifted; the shadow pass draws one pixel
    	// right and down.
    	Rectangle backgroundBounds = new Rectangle(bounds);
    	
    	if(background) {
            g.setColor(Color.BLACK);
    		backgroundBounds.x++;
    		backgroundBounds.y++;
    	}

    	for (int i = 0; i < lines.size(); i++) {
    		// Row i's baseline is its bottom edge minus the max descent: with y 100, row height 12
    		// and descent 3, rows sit at 109 and 121.
    		g.drawString(lines.get(i), backgroundBounds.x, backgroundBounds.y + rowHeight * (i + 1) - fontMetrics.getMaxDescent());
    	}

    	g.setColor(color);
    	
    }
    
}
