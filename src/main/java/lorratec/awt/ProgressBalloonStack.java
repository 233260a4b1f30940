/*
 * Floats a vertical stack of ProgressBalloons on the popup layer of the attached component's
 * window, pinned to that component's bottom-right corner minus xOffset and yOffset. addProgress
 * creates one balloon per ProgressModel and subscribes the stack to that model. When the model
 * reports stopped, stateChanged finds the matching balloon and removeBalloon takes it out. The
 * stack shows itself with its first balloon and hides when the last is removed. Its position is
 * recomputed whenever the attached component moves or resizes, the stack resizes, a child is added
 * or removed, or a balloon resizes.
 */
package lorratec.awt;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import lorratec.util.ProgressModel;

public class ProgressBalloonStack extends JPanel implements ChangeListener
{
  /**
   * Holds the balloons in the order they were added, in step with the panel's children; getBalloon
   * searches it.
   */
  private final List<ProgressBalloon> progressBalloons = new ArrayList<>();
  private final JComponent attachedComponent;
  private int xOffset = 0;
  private int yOffset = 0;

  private ComponentAdapter componentAdapter;

  public ProgressBalloonStack(JComponent attachedComponent)
  {
    super();
    this.attachedComponent = attachedComponent;
    setLayout(new GridLayout(0, 1, 2, 2));
    // Adding to the popup layer draws the stack above the window's normal content. The attached
    // component must already sit inside a root pane container.
    JLayeredPane layeredPane = LorratecSwingUtilities.getRootPaneContainer(attachedComponent).getLayeredPane();
    layeredPane.add(this, JLayeredPane.POPUP_LAYER);
    addComponentListener(new ComponentAdapter()
    {
      @Override
      public void componentResized(ComponentEvent event)
      {
        // Placement is skipped while hidden, since setVisible(true) places the stack anyway before
        // showing it.
        if (isShowing()) determineAndSetLocation();
      }
    });
    attachedComponent.addComponentListener(new ComponentAdapter()
    {
      @Override
      public void componentMoved(ComponentEvent event)
      {
        if (isShowing()) determineAndSetLocation();
      }

      @Override
      public void componentResized(ComponentEvent event)
      {
        if (isShowing()) determineAndSetLocation();
      }
    });
    addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent event)
      {
        // consume mouse clicks
        event.consume();
      }
    });
    // Adding or removing a balloon changes the preferred height, so the bottom edge is
    // re-anchored.
    addContainerListener(new ContainerListener()
    {
      @Override
      public void componentAdded(ContainerEvent event)
      {
        if (isShowing()) determineAndSetLocation();
      }

      @Override
      public void componentRemoved(ContainerEvent event)
      {
        if (isShowing()) determineAndSetLocation();
      }
    });
  }

  /**
   * The right and bottom edges are aligned with the attached component, pulled in by the offsets.
   * Example: with a converted location of (0,0), an attached size of 400x300, a preferred size of
   * 150x60 and offsets of (10,5), the bounds become x=240, y=235, 150x60.
   */
  private void determineAndSetLocation()
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    Point location = SwingUtilities.convertPoint(attachedComponent, getLocation(), this);
    Dimension size = attachedComponent.getSize();
    setBounds(location.x + size.width - getPreferredSize().width - xOffset,
            location.y + size.height - getPreferredSize().height - yOffset,
            getPreferredSize().width,
            getPreferredSize().height);
    setAlignmentY(BOTTOM_ALIGNMENT);
    validate();
  }

  /**
   * The location is computed before showing, so the stack never appears at a stale position.
   */
  @Override
  public void setVisible(boolean show)
  {
    if (show)
      determineAndSetLocation();
    super.setVisible(show);
  }

  /**
   * The balloon's own resize listener re-places the stack when a longer message widens it.
   */
  public void addProgress(ProgressModel progressModel, String title)
  {
    ProgressBalloon balloon = new ProgressBalloon(progressModel, title);
    add(balloon);
    progressBalloons.add(balloon);

    // Force position recalculation when a size change can occur (ex: message text update)
    componentAdapter = new ComponentAdapter()
    {
      @Override
      public void componentResized(ComponentEvent e)
      {
        super.componentResized(e);
        determineAndSetLocation();
      }
    };
    balloon.addComponentListener(componentAdapter);

    progressModel.addChangeListener(this);
    // Later balloons rely on the container listener for placement, because the stack is already
    // visible.
    if (progressBalloons.size() == 1) {
      // only when showing first progress
      setVisible(true);
    }
  }

  /**
   * Unsubscribing stops further model events from reaching this stack once the balloon is gone.
   */
  private void removeBalloon(ProgressBalloon balloon)
  {
    remove(balloon);
    progressBalloons.remove(balloon);
    balloon.getProgressModel().removeChangeListener(this);
    balloon.removeComponentListener(componentAdapter);
    if (progressBalloons.isEmpty()) {
      // observe there are no more progress information to show
      setVisible(false);
    }
  }

  @Override
  public void stateChanged(ChangeEvent e)
  {
    // Every event source is expected to be a ProgressModel. Events that do not report a stop are
    // ignored, and a stop for a model with no balloon does nothing.
    ProgressModel progressModel = (ProgressModel) e.getSource();
    if (progressModel.isStopped()) {
      // only update when progress is stopped
      ProgressBalloon balloon = getBalloon(progressModel);
      if (balloon != null) {
        removeBalloon(balloon);
      }
    }
  }

  /**
   * Matches by identity, not equals, and returns the first match or null.
   */
  private ProgressBalloon getBalloon(ProgressModel progressModel)
  {
    return (ProgressBalloon) IterableUtils.find(progressBalloons, new Predicate<ProgressBalloon>()
    {
      @Override
      public boolean evaluate(ProgressBalloon progressBalloon)
      {
        return progressModel == progressBalloon.getProgressModel();
      }
    });
  }

  /**
   * The new offsets are used at the next placement; nothing is moved immediately.
   */
  public void setOffset(int xOffset, int yOffset) {
    this.xOffset = xOffset;
    this.yOffset = yOffset;
  }

}
