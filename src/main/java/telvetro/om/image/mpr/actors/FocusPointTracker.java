/*
 * Draws a small cross at the shared focus point on an MPR slice and lets the user move that point,
 * or tilt the slice around it, with the mouse. setImageSlice must run first: it stores the slice
 * that every other method dereferences, and it subscribes to focus-point events and resizes, each
 * of which schedules a repaint. A press while current records the start screen position and a copy
 * of the reslice axes. Drags then either move the focus point or rotate the axes from that copy,
 * and release commits the last result and resets the drag state. cleanMemory unsubscribes and
 * drops the slice and the manager.
 */
package telvetro.om.image.mpr.actors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.actors.ISliceActor;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprFocusPointManager;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.events.FocusPointEvent;
import telvetro.om.image.mpr.util.ScreenPosition2D;

public class FocusPointTracker
    implements ISliceActor
{
  protected MprImageWindowSlice imageSlice;
  private IEventListener focusPointListener;
  /**
   * Half-size in pixels of the hit area: getScopePriority accepts offsets below SIZE + 1 on both
   * axes, and paint draws cross arms of SIZE - 2 pixels on each side of the centre.
   */
  private final static int SIZE = 7;

  /**
   * Screen position of the cross as last computed by paint; it stays null until paint has drawn
   * the cross once, so getScopePriority returns 0 before then.
   */
  protected ScreenPosition2D positionOnScreen;
  private Cursor moveCursor = new Cursor(Cursor.MOVE_CURSOR);
  private Cursor tiltCursor= new Cursor(Cursor.HAND_CURSOR);
  protected MprFocusPointManager focusPointManager;
  /**
   * Button of the press that started the current drag; mouseReleased sets it to -1 so later drags
   * match neither button until a new press.
   */
  private int lastMouseButtonPressed = 0;
  private boolean isCurrent;
  /**
   * Focus point computed by the latest left-button drag, held until release commits it; null when
   * no move drag happened since the last release.
   */
  private VoxelPosition3D newFocusPoint;
  private MouseMotionAdapter mouseMotionAdapter;
  private MouseAdapter mouseAdapter;
  private ScreenPosition2D startDragPosition;
  private VoxelResliceAxes startResliceAxes;
  /**
   * Axes computed by the latest tilt drag, applied again through the one-argument setter on
   * release; onMouseDragged clears it at the start of every drag.
   */
  private VoxelResliceAxes tiltResliseAxes = null;
  private boolean allowTilt = false;
  protected Color color = null;
  private boolean visible = true;

  // ////////////////////////////////////////////////////////////////////////////
  //
  // Constructor
  //
  // ////////////////////////////////////////////////////////////////////////////

  public FocusPointTracker(final MprFocusPointManager focusPointManager)
  {
    this(focusPointManager, Color.BLUE);
  }

  public FocusPointTracker(final MprFocusPointManager focusPointManager, final Color color)
  {
    this.focusPointManager = focusPointManager;
    this.color = color;

    mouseMotionAdapter = new MouseMotionAdapter()
    {
      public void mouseDragged(MouseEvent e)
      {
        onMouseDragged(e);
      }
    };
    mouseAdapter = new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        // Only the current tracker starts a drag: always with the left button, and with the middle
        // button only when tilting is allowed. Other presses are left unconsumed for other
        // listeners.
        if ((isCurrent && e.getButton() == MouseEvent.BUTTON1) || 
            (isCurrent && allowTilt && e.getButton() == MouseEvent.BUTTON2))
        {
          lastMouseButtonPressed = e.getButton();
          startDragPosition = new ScreenPosition2D(imageSlice, e);
          // Cloned so every tilt drag rotates from the axes at press time rather than from axes
          // already changed by earlier drag events.
          startResliceAxes = imageSlice.getVoxelResliceAxes().clone();
          if (e.getButton() == MouseEvent.BUTTON2 && allowTilt)
          {
            imageSlice.setCursor(tiltCursor);
          }
          e.consume();
        }
      }

      @Override
      public void mouseReleased(MouseEvent e)
      {
        if (isCurrent)
        {
          if (newFocusPoint != null)
          {
            // Commits the last dragged point once more, passing false where each drag step passes
            // true.
            imageSlice.getMprImageWindow().setAndAjustFocusPoint(focusPointManager, newFocusPoint, false);
          }
          newFocusPoint = null;
          lastMouseButtonPressed = -1;
          startDragPosition = null;
          startResliceAxes = null;
          imageSlice.setCursor(moveCursor);
          if (tiltResliseAxes!=null)
          {
            imageSlice.setVoxelResliceAxes(tiltResliseAxes);
            tiltResliseAxes = null;
          }
          e.consume();
        }
      }
    };
  }

  // ////////////////////////////////////////////////////////////////////////////
  //
  // Methode to be implemented
  //
  // ////////////////////////////////////////////////////////////////////////////

  public void setImageSlice(ImageSlice imageSlice)
  {
    this.imageSlice = (MprImageWindowSlice) imageSlice;

    focusPointListener = new IEventListener()
    {
      public void eventReceived(Event event)
      {
        if (event instanceof FocusPointEvent)
        {
          redrawLater();
        }
      }
    };

    focusPointManager.addEventListener(focusPointListener);

    ComponentAdapter redrawAdapter = new ComponentAdapter()
    {
      @Override
      public void componentResized(ComponentEvent e)
      {
        redrawLater();
      }
    };
    // Resizes trigger the same deferred repaint as focus-point events.
    imageSlice.addComponentListener(redrawAdapter);
  }

  public void cleanMemory()
  {
    if (focusPointListener != null && focusPointManager != null)
    {
      focusPointManager.removeEventListener(focusPointListener);
    }

    focusPointListener = null;
    focusPointManager = null;
    imageSlice = null;
  }

  public Cursor getActorCursor(MouseEvent e)
  {
    return moveCursor;
  }

  public double getPaintPriority()
  {
    return 1;
  }

  public double getScopePriority(MouseEvent e)
  {
    // Hidden trackers, and trackers whose cross has never been painted, never claim the mouse.
    if (!isVisible() || positionOnScreen == null)
    {
      return 0;
    }

    final ScreenPosition2D position = new ScreenPosition2D(imageSlice, e);
    final double dx = Math.abs(positionOnScreen.getX() - position.getX());
    final double dy = Math.abs(positionOnScreen.getY() - position.getY());
    // Priority grows as the mouse nears either line of the cross, using the smaller of the two
    // offsets. With dx = 3 and dy = 5, dist is 3 and the result is 7 - 3 = 4, while an offset of 8
    // or more on either axis gives 0.
    if (dx < SIZE + 1 && dy < SIZE + 1)
    {
      final double dist = Math.min(dx, dy);
      return SIZE - dist;
    }
    return 0;
  }

  protected boolean isVisible()
  {
    // Hidden when the slice is being navigated and is also the viewer's last clicked slice, and
    // whenever the viewer's display text level is below 1.
    if (!visible || (imageSlice.isNavigating() && (imageSlice.getImageSliceViewer().getLastClickedImageSlice() == imageSlice)))
    {
      return false;
    }
    int level = imageSlice.getImageSliceViewer().getImageWindowParam().getDisplayTextLevel();
    if (level < 1)
    {
      return false;
    }
    return true;
  }

  public void setCurrent(boolean current)
  {
    this.isCurrent = current;
    final ImageSliceViewer imageSliceViewer = imageSlice.getImageSliceViewer();
    // The info line is only set or cleared when tilting is allowed.
    if(isAllowTilt())
    {
      if(current)
        imageSliceViewer.setInfoLine(Language.translate("Drag with left mouse button to change center. Drag with mouse wheel button to rotate around this center."));
      else
        imageSliceViewer.setInfoLine(null);
    }
  }

  public boolean isCurrent()
  {
    return isCurrent;
  }

  public MouseMotionListener getMouseMotionListener()
  {
    return mouseMotionAdapter;
  }

  public MouseListener getMouseListener()
  {
    return mouseAdapter;
  }

  /**
   * Mouse event handling.
   */
  protected void onMouseDragged(final MouseEvent e)
  {
    if (e.isConsumed())
    {
      return;
    }
    // Cleared on every drag so that only a tilt drag leaves axes for mouseReleased to apply.
    tiltResliseAxes = null;
    if (isCurrent && lastMouseButtonPressed == MouseEvent.BUTTON1)
    {
      final ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
      newFocusPoint = imageSlice.computeVoxelPosition(screenPosition);
      imageSlice.getMprImageWindow().setAndAjustFocusPoint(focusPointManager, newFocusPoint, true);
      e.consume();
    }
    if (isCurrent && allowTilt && lastMouseButtonPressed == MouseEvent.BUTTON2)
    {
      final ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
      // The offset from the press point is scaled so that dragging half the smaller side of the
      // slice turns 90 degrees. On a 400 by 300 slice the divisor is 150, so a 75 pixel move gives
      // 75 * 90 / 150 = 45 degrees.
      final ScreenPosition2D move = 
        startDragPosition.minus(screenPosition).multiply(90).divide
        (Math.min(imageSlice.getSize().getWidth(),imageSlice.getSize().getHeight())/2.0);
      VoxelResliceAxes newAxes = new VoxelResliceAxes(startResliceAxes);
      // Horizontal movement turns around the Y axis, then vertical movement turns around the X
      // axis of the already rotated axes. Both start from startResliceAxes, so the angle is
      // measured from the press and does not accumulate across drag events.
      newAxes = newAxes.rotateInDegrees(newAxes.getYAxe(), move.getX());
      newAxes = newAxes.rotateInDegrees(newAxes.getXAxe(), move.getY());
      imageSlice.setVoxelResliceAxes(newAxes, true);
      tiltResliseAxes = newAxes;
      e.consume();
    }
  }

  private void redrawLater()
  {
    // Deferred to the Swing event thread; the null check skips the repaint if cleanMemory ran
    // before the task.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if (imageSlice != null)
        {
          imageSlice.repaint();
        }
      }
    });
  }

  /**
   * Paints the tracked focus point.
   */
  public void paint(Graphics g)
  {
    if(!isVisible())
      return;
    g.setColor(color);
    ((Graphics2D) g).setStroke(new BasicStroke(1.0f));
    final SpacePosition3D position3D = imageSlice.computeSpacePosition3D(focusPointManager.getFocusPoint());
    // The cross is drawn only when the focus point lies less than one unit from the slice plane;
    // otherwise positionOnScreen keeps its previous value.
    if(Math.abs(position3D.getZ())<1)
    {
      positionOnScreen = imageSlice.computeScreenPosition(position3D);
      final int centerX = (int) positionOnScreen.getX();
      final int centerY = (int) positionOnScreen.getY();
      // Each arm reaches SIZE - 2 = 5 pixels from the centre, giving an 11 pixel cross.
      g.drawLine(centerX - SIZE + 2, centerY, centerX + SIZE - 2, centerY);
      g.drawLine(centerX, centerY - SIZE + 2, centerX, centerY + SIZE - 2);
    }
  }

  // ////////////////////////////////////////////////////////////////////////////
  //
  // Methode not implemented
  //
  // ////////////////////////////////////////////////////////////////////////////
  public void buildPopupMenu(JComponent menu, MouseEvent me)
  {
  }

  public boolean isAllowTilt()
  {
    return allowTilt;
  }

  public void setAllowTilt(boolean allowTilt)
  {
    this.allowTilt = allowTilt;
  }
  
  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }
}
