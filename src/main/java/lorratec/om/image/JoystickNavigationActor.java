/*
 * Drives image navigation from a vertical joystick handle drawn on an ImageSlice. Dragging the
 * handle sets offset and the direction imageCountToSkip, and releasing it resets both and notifies
 * the viewer. After each slice paint, onImageSlicePainted either calls doNavigate at once or
 * schedules it on a Timer at nextRefreshTime. doNavigate then calls the subclass's navigate on the
 * Swing event thread, unless the mouse has been released. Subclasses supply the positions and the
 * one-step moves used for clicks in the comparison area.
 */
package lorratec.om.image;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import lorratec.awt.MultiResolutionImage;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.mammo.helper.MammoLateralityHelper;

/***
 * Joystick navigation
 */
public abstract class JoystickNavigationActor extends NavigationActor
{
    /**
     * Vertical drag distance in pixels; getBounds adds it to the handle's position so the handle
     * follows the mouse.
     */
    protected int offset;
    /**
     * Holds -1, 0 or +1, the sign of the drag; 0 stops the automatic stepping.
     */
    protected int imageCountToSkip;


    @Override
    protected synchronized void onImageSlicePainted()
    {
        if (imageCountToSkip == 0)
            return;

        // A step is taken only once per new position, so repaints at the same position do not
        // queue repeated steps. The drag handler clears lastNavigationPostion when the direction
        // changes, which lets the next paint step again.
        if (lastNavigationPostion != null && getCurrentNavigationPosition().equals(lastNavigationPostion))
        {
            return;
        }

        lastNavigationPostion = getCurrentNavigationPosition();

        final Object nextNavigationPosition = getNextNavigationPosition();
        int nextImageDelay = getNextImageDelay();


        // Navigation runs at once when no time is set (-1) or the set time has passed. Otherwise a
        // task is scheduled for nextRefreshTime, but only if none is pending or nextRefreshTime
        // has moved beyond the last navigation plus the delay.
        if (nextRefreshTime == -1L || nextRefreshTime < Calendar.getInstance().getTimeInMillis())
        {
            doNavigate(nextNavigationPosition);
        } else
        {
            synchronized (this)
            {
                if (refreshTimer == null)
                    refreshTimer = new Timer("NavigationActorTimer");
                if (refreshTimerTask == null || nextRefreshTime > lastRefreshTime + getNextImageDelay())
                {
                    refreshTimerTask = new TimerTask()
                            {
                                @Override
                                public void run()
                                {
                                    // The task clears its own reference before navigating, so a
                                    // later paint can schedule a new one.
                                    refreshTimerTask = null;
                                    doNavigate(nextNavigationPosition);
                                }
                            };
                    refreshTimer.schedule(refreshTimerTask, new Date(nextRefreshTime));
                }
            }
        }
        // lastRefreshTime is stamped on the event thread in doNavigate, so the next allowed time
        // follows the last completed hand-off by one delay.
        nextRefreshTime = lastRefreshTime + nextImageDelay;
    }

    @Override
    protected void onMousePressed(MouseEvent e)
    {
        mouseReleased = false;
        if (e.isConsumed())
            return;

        Rectangle bounds = getBounds();
        Rectangle comparisonBounds = getComparisonPartBounds();
        if (bounds.contains(e.getPoint()))
        {
            startDragMousePosition = e.getPoint();
            this.imageSlice.onNavigationStarted();
            e.consume();
        } else if (comparisonBounds != null && comparisonBounds.contains(e.getPoint()) && isCurrentViewerComparing())
        {
            // The single step runs under application domain 0, and the previously selected domain
            // is restored afterwards. A click in the upper half moves up and one in the lower half
            // moves down: with y=100 and height 200, a click at y<200 moves up.
            int currentTAD = imageSlice.getImageSliceViewer().getSelectedTAD();
            imageSlice.getImageSliceViewer().doChangeApplicationDomain(0);
            if (e.getPoint().y < comparisonBounds.y + comparisonBounds.height / 2)
            {
                moveOneImageUp();
            } else
            {
                moveOneImageDown();
            }
            imageSlice.getImageSliceViewer().doChangeApplicationDomain(currentTAD);
        }
    }

    @Override
    protected void onMouseReleased(MouseEvent e)
    {
        mouseReleased = true;
        if (e.isConsumed())
            return;

        if (startDragMousePosition != null)
        {
            startDragMousePosition = null;
            offset = 0;
            imageCountToSkip = 0;
            this.imageSlice.getImageSliceViewer().handleEndNavigationTool(this.imageSlice);
            this.imageSlice.onNavigationStopped();
            alpha = 0;
            e.consume();
        }
    }

    @Override
    protected void onMouseDragged(MouseEvent e)
    {
        if (e.isConsumed())
            return;

        if (startDragMousePosition == null)
            return;

        /*
         * dead zone = 1 px
         */
        int distance = -startDragMousePosition.y + e.getPoint().y;
        offset = distance;

        int minimumOffset = 1;
        // With a threshold of 1, only a distance of 0 counts as centered. A distance of ±1 is left
        // unchanged, and larger distances are reduced by 1 toward zero, so 5 becomes 4 with
        // direction +1.
        if (Math.abs(distance) < minimumOffset)
        {
            imageCountToSkip = 0;
        } else
        {
            if (distance > minimumOffset)
            {
                distance -= 1;
            } else if (distance < -minimumOffset)
            {
                distance += 1;
            }

            int newImageCountToSkip = (int) Math.signum(distance);

            if (newImageCountToSkip != imageCountToSkip)
            {
                if (newImageCountToSkip != 0)
                    lastNavigationPostion = null;

                imageCountToSkip = newImageCountToSkip;
            }


            // Integer division happens before abs, so speed rises by one for every 10 px: a
            // reduced distance of 24 gives 2, and 4 gives 0.
            speed = Math.abs(distance / 10);


        }

        e.consume();

        imageSlice.repaint();
    }

    @Override
    protected Rectangle getBounds()
    {
        Dimension dimensions = imageSlice.getSize();
        // calculate translation
        int positionOffset = dimensions.width - this.margin - this.size.width;

        ImageSliceViewer imageSliceViewer = this.imageSlice.getImageSliceViewer();
        if (
            imageSliceViewer != null
            && imageSliceViewer.getImageWindowParam() != null
            && imageSliceViewer.getImageWindowParam().getMode() == ViewerMode.MAMMO
            && MammoLateralityHelper.isMammoImageRightLaterality(this.imageSlice)
           )
        {
            positionOffset = this.margin;
        }
        return new Rectangle(positionOffset, dimensions.height / 2 - this.size.height / 2 + offset, this.size.width, this.size.height);
    }

    protected void doNavigate(final Object nextNavigationPosition)
    {
        // The navigation step runs on the Swing thread. A timer task can fire after release, so
        // the step is skipped once mouseReleased is set, although the time is still recorded.
        SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    lastRefreshTime = Calendar.getInstance().getTimeInMillis();
                    if (!mouseReleased)
                    {
                        navigate(nextNavigationPosition);
                    }
                }
            });
    }

    @Override
    public void setImageSlice(final ImageSlice imageSlice)
    {
        super.setImageSlice(imageSlice);
        // Leaving the slice hides the handle (alpha 0), but only when no drag is in progress.
        imageSlice.addMouseListener(new MouseAdapter()
            {

                @Override
                public void mouseExited(MouseEvent e)
                {
                    if (alpha != 0 && startDragMousePosition == null)
                    {
                        alpha = 0;
                        imageSlice.repaint();
                    }
                }
            });
    }

    @Override
    public void setCurrent(boolean isCurrent)
    {
        // Repeating the same state resets nothing. A real change clears offset and direction
        // before the parent updates its state.
        if (this.isCurrent == isCurrent)
            return;

        offset = 0;
        imageCountToSkip = 0;

        super.setCurrent(isCurrent);
    }

    protected int getImageCountToSkip()
    {
        return imageCountToSkip;
    }

    @Override
    protected MultiResolutionImage getIcon()
    {
        return new MultiResolutionImage(imageSlice, "navJoystick.png", "navJoystickBig.png");
    }

    protected abstract void moveOneImageUp();

    protected abstract void moveOneImageDown();

    protected abstract void navigate(Object nextNavigationPosition);

    protected abstract Object getCurrentNavigationPosition();

    protected abstract Object getNextNavigationPosition();
}
