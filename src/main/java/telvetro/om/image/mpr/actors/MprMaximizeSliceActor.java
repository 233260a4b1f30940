/*
 * Draws a small maximize or restore icon near the top-left of an MPR slice and, on a plain left
 * click, asks the slice's MPR image window to toggle that slice's maximized state. setImageSlice
 * must run before any painting or hit-testing, since it stores the slice, builds the mouse
 * listener and loads both icon images. It also disables the actor when the workspace cannot
 * maximize this slice. getImage picks the icon from the window's current state and also refreshes
 * the icon size and the visible-strategy margin that getBounds, hit-testing and the tooltip
 * position depend on.
 */
package telvetro.om.image.mpr.actors;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

import org.slf4j.Logger;

import lorratec.awt.MultiResolutionImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.SliceActorBorderVisibleStrategy;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.actors.ISliceActorWithTooltip;
import lorratec.om.image.actors.ISliceActorWithVisibleStrategy;
import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithMaximizableSlices;
import telvetro.om.image.mpr.workspaces.MprWorkspace;

public class MprMaximizeSliceActor implements ISliceActor, ISliceActorWithTooltip, ISliceActorWithVisibleStrategy
{
    private static final Logger MPR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);

    private static final String MAXIMIZE_IMAGE_SMALL = "maximize-slice_16.png";
    private static final String MAXIMIZE_IMAGE_BIG = "maximize-slice_32.png";
    private static final String MINIMIZE_IMAGE_SMALL = "minimize-slice_16.png";
    private static final String MINIMIZE_IMAGE_BIG = "minimize-slice_32.png";

    /**
     * Default icon size, used until getImage first reads the real icon dimensions; with it
     * getBounds gives x = 20 + 5 + 5 = 30 and y = 5.
     */
    private Dimension size = new Dimension(20, 20);  // default size
    private static final int BORDER = 5;

    private ImageSlice imageSlice;
    private boolean isCurrent = false;
    private Cursor selectionCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    private MultiResolutionImage maximizeMrImage = null;
    private MultiResolutionImage minimizeMrImage = null; 
    private MouseAdapter mouseAdapter;

    private final SliceActorBorderVisibleStrategy visibleStrategy;
    /**
     * Cleared in setImageSlice when the workspace lacks maximizable slices or refuses this one;
     * while false the actor neither paints nor claims mouse events.
     */
    private boolean isValid = true;

    /**
     * Starts with a margin of 5 + 20 = 25 from the default size, measured from the top and left
     * slice borders; getImage later replaces it with the margin for the real icon size.
     */
    public MprMaximizeSliceActor()
    {
        // NOTE: parameters have to be coherent with the margin
        //       set in getImage
        visibleStrategy = new SliceActorBorderVisibleStrategy(
              new SliceActorBorderVisibleStrategy.SliceBorder[] {SliceActorBorderVisibleStrategy.SliceBorder.Top,
                      SliceActorBorderVisibleStrategy.SliceBorder.Left}, 
              BORDER + Math.max(size.width, size.height));
    }

    public void setImageSlice(ImageSlice imageSlice)
    {
        this.imageSlice = imageSlice;
        // The cast requires the slice to be an MprImageWindowSlice; any other slice type throws
        // ClassCastException here.
        MprWorkspace workspace = ((MprImageWindowSlice)imageSlice).getMprImageWindow().getWorkspace();
        if (!(workspace instanceof IWorkspaceWithMaximizableSlices) ||
                !((IWorkspaceWithMaximizableSlices)workspace).isSliceMaximizable((MprImageWindowSlice)imageSlice))
            isValid = false;

        mouseAdapter = new MouseAdapter()
        {
            // Consuming the press keeps other actors from acting on it; MprNavigationActor, for
            // one, returns early from onMousePressed when the event is already consumed.
            @Override
            public void mousePressed(MouseEvent e) { e.consume(); }
            @Override
            public void mouseReleased(MouseEvent e)
            {
                // Toggles only on a single left-button release that is not a popup trigger, so
                // double clicks and context-menu clicks leave the slice unchanged.
                if (e.getClickCount() == 1 &&
                    !e.isPopupTrigger() &&
                    e.getButton() == MouseEvent.BUTTON1)
                {
                    toggleMaximizeSlice();
                    e.consume(); 
                }
            }
        };

        maximizeMrImage = new MultiResolutionImage(imageSlice, MAXIMIZE_IMAGE_SMALL, MAXIMIZE_IMAGE_BIG);
        minimizeMrImage = new MultiResolutionImage(imageSlice, MINIMIZE_IMAGE_SMALL, MINIMIZE_IMAGE_BIG);
    }

    public void cleanMemory() {}

    public void buildPopupMenu(JComponent menu, MouseEvent me) {}

    public double getPaintPriority() { return 1.0; }

    public Cursor getActorCursor(MouseEvent e)
    {
        return selectionCursor;
    }

    public MouseListener getMouseListener()
    {
        return mouseAdapter;
    }

    public MouseMotionListener getMouseMotionListener()
    {
        return null;
    }

    /**
     * Returns 1 only when the image is usable, the actor is valid and the pointer lies inside the
     * icon rectangle, so the actor wins mouse events over the icon and yields everywhere else.
     */
    public double getScopePriority(MouseEvent e)
    {
        // state 2 marks an image that cannot be used
        if(   imageSlice.getDicomImage() == null
           || imageSlice.getDicomImage().getState() == 2)
            return 0d;

        if (!isValid)
            return 0d;

        if (getBounds().contains(e.getPoint()))
            return 1d;
        else
            return 0d;
    }

    public void paint(Graphics g)
    {
        if (!isValid)
            return;
        
        // Nothing is drawn while a drag is in progress on the slice.
        if (imageSlice.isDragInProgress())
            return;
        // Bounds are taken before getImage runs below, so they use the size stored by the previous
        // getImage call, which is the 20 by 20 default on the first paint.
        Rectangle bounds = getBounds();

        // The fallback draws a yellow cross over the icon rectangle on a copy of the Graphics, so
        // the caller's color is left unchanged.
        if (getImage() == null || bounds == null)
        {
            MPR_LOGGER.error("Image not found: " + MAXIMIZE_IMAGE_SMALL);
            g = g.create();
            g.setColor(Color.yellow);
            g.drawLine(bounds.x, bounds.y,
                       bounds.x + bounds.width, bounds.y + bounds.height);
            g.drawLine(bounds.x + bounds.width, bounds.y,
                       bounds.x, bounds.y + bounds.height);
        } else  {
            g.drawImage(getImage(), bounds.x, bounds.y, null);
        }
    }

    /* ### Internal use tools  ###################################################### */
    
    /**
     * Returns the image to display, according to maximized state. 
     */
    public Image getImage()
    {
        Image maximizeImage = maximizeMrImage.getImage();
        Image minimizeImage = minimizeMrImage.getImage();
        // Width comes from the maximize icon and height from the minimize icon; for two 16 by 16
        // icons the size is 16 by 16 and the margin becomes 5 + 16 = 21.
        size = new Dimension(maximizeImage.getWidth(null), minimizeImage.getHeight(null));
        visibleStrategy.setMargin(BORDER + Math.max(size.width, size.height));
        MprImageWindowSlice mprImageSlice = (MprImageWindowSlice) imageSlice;
        boolean maximized = (mprImageSlice).getMprImageWindow().isSliceMaximized(mprImageSlice);
        // A maximized slice shows the minimize icon, which offers the way back; an unmaximized
        // slice shows the maximize icon.
        if (maximized)
            return minimizeImage;
        return maximizeImage;
    }

    public void setCurrent(boolean current)
    {
        this.isCurrent = current;
    }

    public boolean isCurrent()
    {
        return isCurrent;
    }

    /**
     * Computes the maximize/minimize icon position in the screen coordinates system.
     * 
     * @return maximize icon position
     */
    private Rectangle getBounds()
    {
        // Places the icon one icon width plus 10 pixels from the left edge and 5 pixels from the
        // top; for a 16 by 16 icon the rectangle spans x 26 to 42 and y 5 to 21.
        Point positionOnScreen = new Point(size.width + BORDER + 5, BORDER);
        return  new Rectangle(positionOnScreen, size);
    }

    /**
     * Overridden to implements ISliceActorWithTooltip
     */
    public java.awt.Point getTooltipPosition(MouseEvent mouseEvent)
    {
        Rectangle bounds = getBounds();
        // Anchors the tooltip at the icon's lower-left corner, for example (26, 21) for a 16 by 16
        // icon.
        return new java.awt.Point(bounds.x, bounds.y+bounds.height);
    }

    /**
     * Overridden to implements ISliceActorWithTooltip
     */
    public String getTooltipText()
    {
        return Language.translate("Click to show this image larger");
    }

    public IVisibleStrategy getVisibleStrategy()
    {
        return visibleStrategy ;
    }

    private void toggleMaximizeSlice()
    {
        MprImageWindowSlice mprImageSlice = (MprImageWindowSlice)imageSlice;
        // The MPR image window performs the toggle and keeps the state; this actor stores no
        // maximized flag and reads the state back in getImage.
        mprImageSlice.getMprImageWindow().toggleMaximizeSlice(mprImageSlice, true);
    }
}
