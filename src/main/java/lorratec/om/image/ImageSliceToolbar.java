/*
 * Adds an auto-hiding toolbar along one edge of an ImageSlice that appears when the pointer nears
 * that edge. The constructor puts the slice in a BorderLayout and registers a listener on the
 * slice whose move, drag and enter events set visibility through isDisplayed. A second listener on
 * the toolbar hides it when the pointer leaves it. A static switch shared by all instances must be
 * on for any toolbar to show.
 */
package lorratec.om.image;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import lorratec.awt.actions.ActionsToolbar;

public class ImageSliceToolbar extends ActionsToolbar
{
    private final String position;
    private final ImageSlice slice;
    private final SliceMouseMotionListener sliceMouseListener = new SliceMouseMotionListener();
    private final ThisMouseListener thisMouseListener = new ThisMouseListener();
    /**
     * Fraction of the toolbar's preferred thickness that forms the edge band which reveals it.
     */
    private static final double SENSITIVITY = 0.5;
    /**
     * Shared by every toolbar; turning it off hides a shown toolbar only at its next move, drag or
     * enter event over the slice.
     */
    private static boolean displayToolbars = false;

    public ImageSliceToolbar(ImageSlice slice, String position)
    {
        super(null, null);
        this.slice = slice;
        this.position = position;
        // Replaces the slice's layout manager, so the slice must not rely on another layout.
        slice.setLayout(new BorderLayout());
        slice.add(this, position);
        slice.addMouseMotionListener(sliceMouseListener);
        slice.addMouseListener(sliceMouseListener);
        this.addMouseListener(thisMouseListener);
        slice.setOpaque(false);
        // Any position other than NORTH or SOUTH is laid out vertically here; an unknown one only
        // fails later, in isDisplayed.
        if (position.equals(BorderLayout.NORTH) || position.equals(BorderLayout.SOUTH))
        {
            setOrientation(HORIZONTAL);
            setAlignmentY(Component.TOP_ALIGNMENT);
            setAlignmentX(Component.CENTER_ALIGNMENT);
        }
        else
        {
            setOrientation(VERTICAL);
            setAlignmentY(Component.CENTER_ALIGNMENT);
            setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        this.setFloatable(false);
        this.setVisible(false);
    }

    private boolean isDisplayed(Point point)
    {
        if (!displayToolbars)
        {
            return false;
        }
        boolean visible = false;
        Dimension preferredSize = this.getPreferredSize();
        switch (position)
        {
            case BorderLayout.NORTH:
                // Example: a preferred height of 40 shows the NORTH toolbar when y < 20; with a
                // slice height of 600 the SOUTH one shows when y > 580.
                if (point.getY() < preferredSize.height * SENSITIVITY)
                {
                    visible = true;
                }
                break;
            case BorderLayout.SOUTH:
                if (point.getY() > slice.getHeight() - preferredSize.height * SENSITIVITY)
                {
                    visible = true;
                }
                break;
            case BorderLayout.WEST:
                if (point.getX() < preferredSize.width * SENSITIVITY)
                {
                    visible = true;
                }
                break;
            case BorderLayout.EAST:
                if (point.getX() > slice.getWidth() - preferredSize.width * SENSITIVITY)
                {
                    visible = true;
                }
                break;
            default:
                // Thrown from a mouse event, not from the constructor.
                throw new IllegalArgumentException("unknown toolbar position");
        }
        return visible;
    }

    private class ThisMouseListener extends MouseAdapter
    {
        @Override
        public void mouseExited(MouseEvent e)
        {
            // The point is in toolbar coordinates, so exits that still fall inside its bounds, as
            // when the pointer moves onto one of its buttons, leave it shown.
            if (!ImageSliceToolbar.this.contains(e.getPoint()))
            {
                ImageSliceToolbar.this.setVisible(false);
            }
        }
    }

    private class SliceMouseMotionListener implements MouseMotionListener, MouseListener
    {
        public void mouseMoved(MouseEvent e)
        {
            ImageSliceToolbar.this.setVisible(isDisplayed(e.getPoint()));
        }

        public void mouseDragged(MouseEvent e)
        {
            ImageSliceToolbar.this.setVisible(isDisplayed(e.getPoint()));
        }

        public void mouseClicked(MouseEvent e)
        {
        }

        public void mouseEntered(MouseEvent e)
        {
            ImageSliceToolbar.this.setVisible(isDisplayed(e.getPoint()));
        }

        public void mouseExited(MouseEvent e)
        {
        }

        public void mousePressed(MouseEvent e)
        {
        }

        public void mouseReleased(MouseEvent e)
        {
        }
    }

    public static boolean isDisplayToolbars()
    {
        return displayToolbars;
    }

    public static void setDisplayToolbars(boolean displayToolbars)
    {
        ImageSliceToolbar.displayToolbars = displayToolbars;
    }

}
