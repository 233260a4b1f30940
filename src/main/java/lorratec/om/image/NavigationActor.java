/*
 * Abstract base for a navigation gadget drawn with fading transparency on slices of volumic
 * studies. setImageSlice does nothing unless the displayNavigationGadget property is true and tmr
 * is HE; otherwise it wires mouse listeners that forward to the abstract onMouse hooks, but only
 * while the actor is current. It also builds a paint listener that calls onImageSlicePainted.
 * getScopePriority sets alpha from the pointer's horizontal distance to the gadget and repaints
 * when that changes, and paint draws the icon and optional comparison arrows at that alpha.
 * setCurrent registers or removes the paint listener and resets drag and refresh state, while
 * subclasses supply the icon, bounds and comparison bounds.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;

import org.slf4j.Logger;

import lorratec.awt.MultiResolutionImage;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.actors.ISliceActorWithTooltip;
import lorratec.om.image.events.ImageSlicePaintEvent;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public abstract class NavigationActor implements ISliceActor, ISliceActorWithTooltip {
    protected final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Static, so shared by every instance: distances beyond 30 give alpha 0.2, beyond 15 give 0.5,
     * and any positive distance gives 0.8.
     */
    protected static int margin = 15;
    /**
     * Default until paint replaces it with the loaded icon's dimensions.
     */
    protected Dimension size = new Dimension(7, 20);
    protected ImageSlice imageSlice;
    protected boolean isCurrent;
    protected MouseMotionAdapter mouseMotionAdapter;
    protected MouseAdapter mouseAdapter;
    /**
     * While non-null it does not lower the gadget's alpha or priority; setCurrent resets it to
     * null.
     */
    protected Point startDragMousePosition;
    protected IEventListener imageSliceListener;
    protected MultiResolutionImage mrImage = null;
    protected MultiResolutionImage mrImageCompUp = null;
    protected MultiResolutionImage mrImageCompDown = null;
    /**
     * Zero means paint draws nothing; getScopePriority is what raises it.
     */
    protected float alpha = 0;
    /**
     * Null means not yet computed; once set it is never recomputed for this actor.
     */
    protected Boolean isVolumic = null;
    /**
     * Read by getNextImageDelay; higher values give shorter delays.
     */
    protected int speed;
    /**
     * These refresh fields are reset by setCurrent, which also cancels any pending
     * refreshTimerTask.
     */
    protected long nextRefreshTime = -1;
    protected Object lastNavigationPostion = null;
    protected java.util.Timer refreshTimer;
    protected TimerTask refreshTimerTask = null;
    protected long lastRefreshTime = -1;
    protected boolean mouseReleased = true;

    /**
     * A new Cursor is made on each call: south-resize over the gadget, crosshair elsewhere.
     */
    public Cursor getActorCursor(MouseEvent e) {
        if (getBounds().contains(e.getPoint())) {
            return new Cursor(Cursor.S_RESIZE_CURSOR);
        } else {
            return new Cursor(Cursor.CROSSHAIR_CURSOR);
        }

    }

    public MouseListener getMouseListener() {
        return mouseAdapter;
    }

    public MouseMotionListener getMouseMotionListener() {
        return mouseMotionAdapter;
    }

    public double getPaintPriority() {
        return 1.0;
    }

    public double getScopePriority(MouseEvent e) {
        // OK for the icon
        if (imageSlice == null) {
            return 0.0;
        }
        // On a narrow slice alpha is forced to 0, so paint hides the gadget.
        if (!isVisible()) {
            alpha = 0;
            return 0.0;
        }
        Point point = e.getPoint();

        Rectangle bounds = getBounds();
        Rectangle comparisonBounds = getComparisonPartBounds();
        dicomImage image = imageSlice.getDicomImage();

        // Only a present image in a state other than 2 can activate the gadget.
        if (image != null && image.getState() != 2) {

            //Only shown for volumic studies
            if (imageSlice.getImageSliceViewer().getDicomStudy() == null) {
                return 0.0;
            }
            // isVolumic is computed once and then cached
            if (isVolumic == null) {
                // Blocks the calling thread for 50 ms, only on the first query before isVolumic is
                // cached; an interruption is logged and otherwise ignored.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    LOGGER.error("Problem while sleeping...", ex);
                }
                isVolumic = imageSlice.getImageSliceViewer().getDicomStudy().isVolumicStudy();
            }
            if (isVolumic != null && isVolumic) {
                double result = 0.0;
                float newAlpha = 0;
                float distance = horzDistanceFromBounds(point.x, bounds);
                // Distance is horizontal only; e.g. with bounds x=100 and width 20, a pointer at
                // x=160 is 40 away (alpha 0.2), and at x=150 is 30 away (alpha 0.5).
                if (distance > 2 * margin && (comparisonBounds == null || !comparisonBounds.contains(point))) {
                    newAlpha = .2f;
                    result = 0.0;
                } else if (distance > margin && (comparisonBounds == null || !comparisonBounds.contains(point))) {
                    newAlpha = .5f;
                    result = 0.0;
                } else if (distance > 0 && (comparisonBounds == null || !comparisonBounds.contains(point))) {
                    newAlpha = .8f;
                    result = 0.0;
                } else if (!(distance == 0 || ((comparisonBounds != null && comparisonBounds.contains(point)) || startDragMousePosition != null))) {
                    newAlpha = .0f;
                    result = 0.0;
                } else {
                    // Pointer within the gadget's horizontal span or inside the comparison bounds:
                    // full opacity and a 0.9 claim on the event.
                    newAlpha = 1f;
                    result = 0.9;
                }
                // Repaints only when the band changes, so moves within one band cause no repaint.
                if (alpha != newAlpha) {
                    alpha = newAlpha;
                    imageSlice.repaint();
                }
                return result;
            }
        }
        return 0.0;

    }

    /**
     * Both edges count as inside: with x=100 and width 20, any x from 100 to 120 gives 0, and
     * x=125 gives 5.
     */
    private float horzDistanceFromBounds(float x, Rectangle bounds) {
        if (x < bounds.x) {
            return Math.abs(x - bounds.x);
        } else if (x > bounds.x + bounds.width) {
            return Math.abs(x - (bounds.x + bounds.width));
        } else {
            return 0f;
        }
    }

    private boolean isVisible() {
        // Slices 300 pixels wide or narrower never show the gadget.
        return imageSlice.getBounds().width > 300;  // minimum display width needed
    }

    public void paint(Graphics g) {
        if (imageSlice == null) {
            return;
        }
        if (alpha <= 0f) {
            return;
        }

        Image imageToUse = mrImage.getImage();
        if (imageToUse != null) {
            // Updated before getBounds, so a getBounds that reads size sees the current icon.
            size = new Dimension(imageToUse.getWidth(null), imageToUse.getHeight(null));
        }
        Rectangle bounds = getBounds();
        Rectangle comparisonBounds = getComparisonPartBounds();
        // Draws on a copy so the alpha composite does not affect the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        // The main icon is scaled to the full bounds, unlike the comparison arrows, which are
        // drawn at their own size.
        g2.drawImage(imageToUse, bounds.x, bounds.y, bounds.width, bounds.height, imageSlice);
        //let's add comparaison parts to the image
        if (comparisonBounds != null) {
            Image imageAnatCompUpToUse = mrImageCompUp.getImage();
            if (imageAnatCompUpToUse != null) {
                g2.drawImage(imageAnatCompUpToUse, comparisonBounds.x, comparisonBounds.y, imageAnatCompUpToUse.getWidth(null), imageAnatCompUpToUse.getHeight(null), imageSlice);
            }
            Image imageAnatCompDownToUse = mrImageCompDown.getImage();
            if (imageAnatCompDownToUse != null) {
                // The down arrow is bottom-aligned: with y=40, height 100 and a 16-pixel image, it
                // is drawn at y=124.
                g2.drawImage(imageAnatCompDownToUse, comparisonBounds.x, comparisonBounds.y + comparisonBounds.height - imageAnatCompDownToUse.getHeight(null), imageAnatCompDownToUse.getWidth(null), imageAnatCompDownToUse.getHeight(null), imageSlice);
            }
        }
    }

    /**
     * Tooltip text appears only while the viewer's selected TAD is TAD_LINKED_VIEWERS.
     */
    public String getTooltipText() {
        if (isCurrentViewerComparing()) {
            return Language.translate("Navigate continuously in the series of images.");
        }
        return null;
    }

    public Point getTooltipPosition(MouseEvent mouseEvent) {
        return null;
    }

    public void setCurrent(boolean isCurrent) {
        // Repeated calls with the same value return here, so the listener is never added twice.
        if (this.isCurrent == isCurrent) {
            return;
        }
        this.isCurrent = isCurrent;

        // Needs imageSlice to be set, which setImageSlice skips when the property or tmr check
        // fails.
        imageSlice.repaint();
        startDragMousePosition = null;

        nextRefreshTime = -1;
        if (refreshTimerTask != null) refreshTimerTask.cancel();
        lastNavigationPostion = null;
        if (isCurrent) {
            // Start listening to image paint events
            imageSlice.getEventProducer().addEventListener(imageSliceListener);

        } else {
            // stop listening events
            imageSlice.getEventProducer().removeEventListener(imageSliceListener);
        }
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setImageSlice(ImageSlice imageSlice) {
        // On either early return the slice and listeners stay null, so scope and paint return
        // immediately and getMouseListener yields null.
        if (!thisLorratecApplication.getBooleanProperty("displayNavigationGadget", true)) {
            return;
        }
        if (!tmr.isTmrHE()) { //not available for tmr lite
            return;
        }
        this.imageSlice = imageSlice;
        mouseMotionAdapter = new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                // Events are ignored unless the actor is current.
                if (!isCurrent) {
                    return;
                }
                onMouseDragged(e);
            }
        };

        mouseAdapter = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (!isCurrent) {
                    return;
                }
                onMousePressed(e);
            }

            public void mouseReleased(MouseEvent e) {
                if (!isCurrent) {
                    return;
                }
                onMouseReleased(e);
            }
        };

        imageSliceListener = new IEventListener() {
            public void eventReceived(Event event) {
                if (event instanceof ImageSlicePaintEvent) {
                    onImageSlicePainted();
                }
            }
        };
        // The icon comes from the subclass; the comparison arrow images are fixed here.
        mrImage = getIcon();
        mrImageCompUp = new MultiResolutionImage(imageSlice, "anatCompUp.gif", "anatCompUpBig.gif");
        mrImageCompDown = new MultiResolutionImage(imageSlice, "anatCompDown.gif", "anatCompDownBig.gif");

    }

    /**
     * Called on each ImageSlicePaintEvent received while the actor is current.
     */
    protected abstract void onImageSlicePainted();

    protected abstract void onMouseReleased(MouseEvent e);

    protected abstract void onMousePressed(MouseEvent e);

    protected abstract MultiResolutionImage getIcon();

    protected abstract void onMouseDragged(MouseEvent e);

    protected abstract Rectangle getBounds();

    /**
     * Default: no comparison area, so paint skips the arrows and the distance checks ignore it.
     */
    protected Rectangle getComparisonPartBounds() {
        return null;
    }

    protected boolean isCurrentViewerComparing() {
        return imageSlice != null && imageSlice.getImageSliceViewer() != null && imageSlice.getImageSliceViewer().getSelectedTAD() == ImageSliceViewer.TAD_LINKED_VIEWERS;
    }

    public void buildPopupMenu(JComponent menu, MouseEvent me) {
    }

    public void cleanMemory() {
    }

    protected int getNextImageDelay() {
        // Clamps 20*(18 - speed) to the range 25–200 ms: speed 10 gives 160, speed 17 gives 20
        // raised to 25, and speed 5 gives 260 capped at 200.
        return Math.min(200, Math.max(25, 20 * (18 - speed)));
    }
}
