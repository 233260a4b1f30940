/*
 * A Swing Icon that draws a thumbnail of a print layout: a background rectangle with one outline
 * for each box of a rows x columns grid. A landscape thumbnail is 45x30. A portrait thumbnail is
 * drawn 30 wide and 45 tall, yet its reported width stays 45 and the drawing is centred, so every
 * icon takes the same width.
 */
package lorratec.om.image.dicomprint.ui.layout;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;

public class DicomPrintLayoutIcon implements Icon
{
    private static final int ICON_HEIGHT = 30;
    private static final int ICON_WIDTH = 45;
    private boolean orientationPortrait;
    private int rows;
    private int columns;
    private List<DicomPrintLayoutBox> boxes;

    public DicomPrintLayoutIcon( boolean orientationPortrait, int rows, int columns, List<DicomPrintLayoutBox> boxes )
    {
        this.orientationPortrait = orientationPortrait;
        this.rows = rows;
        this.columns = columns;
        this.boxes = boxes;
    }

    @Override
    public int getIconHeight()
    {
        if ( orientationPortrait )
        {
            return ICON_WIDTH;
        }
        else
        {
            return ICON_HEIGHT;
        }
    }

    @Override
    public int getIconWidth()
    {
        return ICON_WIDTH;
    }

    @Override
    public void paintIcon( Component component, Graphics graphics, int x, int y )
    {
        int width;
        if ( orientationPortrait )
        {
            width = ICON_HEIGHT - 1;
            // This centres the narrower portrait drawing: (45 - 30) / 2 = 7 pixels.
            x += ( ICON_WIDTH - ICON_HEIGHT ) / 2;
        }
        else
        {
            width = ICON_WIDTH - 1;
        }

        // The height is 44 in portrait and 29 in landscape.
        int height = getIconHeight() - 1;

        graphics.setColor( UIManager.getColor( "Label.background" ) );
        graphics.fillRect( x, y, width, height );

        int imageMargin = 3;

        // These are fractional cell sizes. For example, a landscape layout with 2 columns and 2
        // rows gives (44 - 3) / 2 = 20.5 by (29 - 3) / 2 = 13 pixels.
        float imageWidth = (float) ( width - imageMargin ) / columns;
        float imageHeight = (float) ( height - imageMargin ) / rows;

        graphics.setColor( UIManager.getColor( "TextField.foreground" ) );
        for ( DicomPrintLayoutBox box : boxes )
        {
            Rectangle boxBounds = getBounds( box );
            // Each outline is inset 3 pixels and shrunk by 2. In portrait a multi-column span
            // loses another width - 1 pixels, and in landscape a multi-row span loses height - 1.
            // For example, a landscape box two rows tall with 13-pixel cells is 26 - 2 - 1 = 23
            // pixels high.
            graphics.drawRect( (int) ( x + boxBounds.x * imageWidth + 1 + 2 ),
                    (int) ( y + boxBounds.y * imageHeight + 1 + 2 ),
                    (int) ( imageWidth * boxBounds.width - 2 - ( orientationPortrait ? 1 * (boxBounds.width - 1) : 0 ) ),
                    (int) ( imageHeight * boxBounds.height - 2 ) - ( orientationPortrait ? 0 : 1 * (boxBounds.height - 1) ) );
        }
    }

    private Rectangle getBounds( DicomPrintLayoutBox box )
    {
        // Row-major indices become cell coordinates, so columns must be nonzero. For example, with
        // 3 columns the box 1-5 gives x0 = 1, y0 = 0, x1 = 2 and y1 = 1, which is Rectangle(1, 0,
        // 2, 2).
        int x0 = box.getUpperLeft() % columns;
        int y0 = box.getUpperLeft() / columns;
        int x1 = box.getLowerRight() % columns;
        int y1 = box.getLowerRight() / columns;
        return new Rectangle( x0, y0, x1 - x0 + 1, y1 - y0 + 1 );
    }
}
