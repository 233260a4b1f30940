/*
 * Transparent panel that darkens what lies behind it by filling its whole area with black at 80
 * percent opacity before normal painting.
 */
package lorratec.awt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class ShadowGlassPane extends JPanel
{
    private static final float TRANSPARENCY= 0.80f;
    private static final Color BACKGROUND_COLOR = Color.BLACK;

    public ShadowGlassPane()
    {
        // Not opaque, so whatever lies behind still paints and the black fill blends over it
        // instead of replacing it.
        this.setOpaque( false );
    }
    
    public void paintComponent( Graphics g )
    {
        Graphics2D g2d = (Graphics2D)g;
        g.setColor( BACKGROUND_COLOR );
        Composite c = g2d.getComposite();
        g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, TRANSPARENCY ) );
        g.fillRect( 0, 0, this.getWidth(), this.getHeight() );
        // Restores the saved composite so super.paintComponent and later drawing on the same
        // Graphics are not made translucent.
        g2d.setComposite( c );
        super.paintComponent( g );
    }
}
