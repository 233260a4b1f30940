/*
 * Draws a one-pixel frame in a chosen colour around the visible area of an MPR slice, as a slice
 * actor that takes no input. Every listener and cursor getter returns null, it never becomes
 * current, and its priorities are constants. setImageSlice must run before paint or setColor,
 * since both use the slice.
 */
package telvetro.om.image.mpr.actors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActor;

import telvetro.om.image.mpr.MprImageWindowSlice;

public class ColorIndicatorActor implements ISliceActor
{
    private Color color; 
    private MprImageWindowSlice imageSlice;

    public ColorIndicatorActor(Color color)
    {
        this.color = color;
    }

    public void paint(Graphics g)
    {
        Rectangle bounds = this.imageSlice.getVisibleRect();
        ((Graphics2D) g).setStroke(new BasicStroke(1.0F));
        g.setColor(color);
        // drawRect covers width+1 by height+1 pixels, so subtracting one keeps the right and
        // bottom edges inside the view; a 200-pixel-wide view gets a frame spanning x to x+199.
        g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
    }

    public double getPaintPriority() {
        return 1.0;
    }
    public void buildPopupMenu(JComponent menu, MouseEvent me) {
    }
    public void cleanMemory() {
    }
    public Cursor getActorCursor(MouseEvent e) {
        return null;
    }


    public MouseListener getMouseListener() {
        return null;
    }

    public MouseMotionListener getMouseMotionListener() {
        return null;
    }

    public double getScopePriority(MouseEvent e) {
        return 0.;
    }

    public void setCurrent(boolean b) {
        // The actor must never be made current; with assertions disabled the call has no effect.
        assert !b;
    }

    public boolean isCurrent() {
        return false;
    }

    public void setImageSlice(ImageSlice imageSlice)
    {
        // Only MprImageWindowSlice is accepted; any other ImageSlice type throws
        // ClassCastException here.
        this.imageSlice = (MprImageWindowSlice)imageSlice;
    }

    public KeyListener getKeyListener() {
        return null;
    }

    public void setColor(Color color) {
        this.color = color;
        // The repaint makes the new colour show at once instead of on the next unrelated paint.
        this.imageSlice.repaint();
    }

    /**
     * @return Returns the color.
     */
    public Color getColor() {
        return color;
    }
}
