/*
 * Drives a 3D pointer from mouse clicks and drags on an image slice, passing positions to the
 * viewer when it implements OrthoPointerWindow. A single click schedules the update 150 ms later
 * on a one-thread scheduler so that a double click can cancel it. Drags update at once, and a
 * release either reschedules or applies at once, depending on how far the mouse moved since the
 * press.
 */
package lorratec.om.image;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class MousePointer extends ActionImage {
  public interface OrthoPointerWindow {
    void onOrthoPointer(ImageSlice src, Point pixelInSrc, boolean onMove);

    void onOrthoPointerDeactivate();

    boolean isWindowSupportingOrthoPointer();

    boolean isDisplay3DPointer();
  }

  static final long DOUBLE_CLICK_TIMEOUT = 150;
  /**
   * Movement tolerance in pixels, measured as the larger of the x and y offsets: a press at
   * (10,10) and release at (12,11) gives 2 < 3 and counts as a click; release at (13,10) gives 3
   * and does not.
   */
  static final float MAX_POSITION_MOVE = 3;
  /**
   * Each instance owns its own one-thread scheduler; scheduled updates run on that thread, not on
   * the thread that handled the mouse event.
   */
  ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
  ScheduledFuture<?> pendingUpdate = null;

  public MousePointer(String id, String dispName, String iconName, String toolname) {
    super(id);
    displayName = dispName;
    setIconName(iconName);
    toolName = toolname;
  }

  Point startPoint = null;

  public void move(ImageSlice is, MouseEvent me) {
  }

  public void start(final ImageSlice is, final MouseEvent mouseEvent) {
    switch (mouseEvent.getClickCount()) {
      case 1:
        startPoint = mouseEvent.getPoint();
        // The press position is kept for the movement test in stop.
        schedule3DPointer(is, mouseEvent, false, true);
        break;
      case 2:
        // A second click drops the update the first click scheduled.
        cancelPendingUpdate();
        break;
      default:
        return;
    }
  }

  public void schedule3DPointer(final ImageSlice is, final MouseEvent me, final boolean dragging, final boolean savePosition) {
    // Any earlier scheduled update is cancelled first, so at most one update from this instance is
    // pending.
    cancelPendingUpdate();
    pendingUpdate = executor.schedule(new Runnable() {
      @Override
      public void run() {
        MousePointer.this.set3DPointer(is, me, dragging, savePosition);
      }
    }, DOUBLE_CLICK_TIMEOUT, TimeUnit.MILLISECONDS);
  }

  public void cancelPendingUpdate() {
    // cancel(false) does not interrupt an update that has already started running; it only stops
    // one still waiting.
    if (pendingUpdate != null) pendingUpdate.cancel(false);
  }

  public void drag(ImageSlice is, MouseEvent mouseEvent) {
    cancelPendingUpdate();
    // Dragging cancels any pending click update and applies the position at once.
    set3DPointer(is, mouseEvent, true, false);
  }

  protected void set3DPointer(final ImageSlice is, final MouseEvent me, boolean dragging, boolean saveLastPosition) {
    if (is.getImageSliceViewer() instanceof OrthoPointerWindow) {
      ((OrthoPointerWindow) is.getImageSliceViewer()).onOrthoPointer(is, me.getPoint(), dragging);
    }
  }

  public void stop(ImageSlice is, MouseEvent mouseEvent) {
    // Releases belonging to a double click leave the pointer as it is.
    if (mouseEvent.getClickCount() > 1) {
      return;
    }

    // if the user clicked on one point, set on this exact position after the double-click delay
    // otherwise, cancel the update scheduled in start() and set the pointer to the release position
    if (startPoint != null && Math.max(Math.abs(startPoint.x - mouseEvent.getX()), Math.abs(startPoint.y - mouseEvent.getY())) < MAX_POSITION_MOVE) {
      schedule3DPointer(is, mouseEvent, false, false);
    }
    else {
      cancelPendingUpdate();
      set3DPointer(is, mouseEvent, false, false);
    }

    // Cleared so the next release without a fresh press takes the immediate path.
    startPoint = null;
  }

  public void deactivate(ImageSliceViewer ivc) {
    if (ivc instanceof OrthoPointerWindow) {
      ((OrthoPointerWindow) ivc).onOrthoPointerDeactivate();
    }
  }

  public boolean is3DAction() {
    return true;
  }
}
