/*
 * Draws a phase selector bar centred near the bottom of an MPR slice, listing phase numbers with
 * the current phase in bold above a triangle marker. paint reads the phase count and current index
 * from the viewer's multi-phase navigation. It stores item width, skip step and bar height in
 * fields that getBounds and getActorCursor reuse, so the bounds always reflect the last paint. The
 * nested visibility strategy decides when the bar shows, and show forces it on for two seconds.
 * The mouse and wheel callbacks do nothing.
 */
package telvetro.om.image.mpr.actors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;

import lorratec.om.image.ActionImageNavigation;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.actors.ISliceActorWithVisibleStrategy;
import lorratec.om.image.actors.ISliceActorWithWheelListener;
import lorratec.om.image.layer.ObjectOverlay;

import telvetro.om.image.mpr.MprImageWindowSlice;

public class Mpr4DNavigationActor implements ISliceActor, ISliceActorWithVisibleStrategy,
    ISliceActorWithWheelListener, MouseListener, MouseMotionListener
{
  private static final int DEFAULT_ANGLE_TICK = 10;
  private static final Cursor CURSOR = MprCursor.getSliceHorizontalRotationCursor();
  private MprImageWindowSlice slice;

  private int sliderPosHeight = 10;
  private int sliderPosWidth = 10;
  private int padding = 10;
  private int height = 25;
  private int positionFromBottom = 15;
  private int MIN_WIDTH_ITEM = 10;
  private int widthItem;
  private int currentIndex;
  private int nbrOfPhases;
  private int skipStep = 0;

  private final Mp4DNavigationVisibleStrategy visibleStrategy;
  private boolean isValid = true;

  class Mp4DNavigationVisibleStrategy implements IVisibleStrategy
  {
    ImageSlice imageSlice = null;
    private boolean isVisible = false;

    public boolean isVisible()
    {
      if (isVisible)
        return true;
      // Besides the forced flag, the bar needs several things: its own slice set, a navigation
      // tool on that slice in a mode other than null or UNKNOWN, that slice being the last clicked
      // one, and more than one phase in the outer slice's viewer.
      if(imageSlice!=null &&
         imageSlice.getCurrentTool() instanceof ActionImageNavigation &&
          imageSlice.getImageSliceViewer().getLastClickedImageSlice() == imageSlice)
      {
        ActionImageNavigation ain = (ActionImageNavigation) imageSlice.getCurrentTool();
        if(slice.getImageSliceViewer().getMultiPhaseNavigation().getSize()>1 && 
           ain.getCurrentMode()!=null &&
           ain.getCurrentMode()!=ActionImageNavigation.Mode.UNKNOWN)
          return true;
      }
      return false;
    }

    public float getAlpha()
    {
      return 1;
    }

    public void recompute(MouseEvent e)
    {
    }

    public void setImageSlice(ImageSlice imageSlice)
    {
      this.imageSlice = imageSlice;
    }

    public void setVisible(boolean visible)
    {
      this.isVisible = visible;
    }
  }

  public Mpr4DNavigationActor()
  {
    visibleStrategy = new Mp4DNavigationVisibleStrategy();
  }

  // ////////////////////////////////////////////////////////////////////////////
  //
  // Method to be implemented
  //
  // ////////////////////////////////////////////////////////////////////////////

  public void setImageSlice(ImageSlice imageSlice)
  {
    if (imageSlice instanceof MprImageWindowSlice)
    {
      slice = (MprImageWindowSlice) imageSlice;
    }
  }

  public void cleanMemory()
  {
  }

  public void buildPopupMenu(JComponent menu, MouseEvent me)
  {
  }

  public double getPaintPriority()
  {
    return 0;
  }

  public Cursor getActorCursor(MouseEvent e)
  {
    final Cursor cursor;
    // Inside the bar the default cursor shows. Elsewhere the rotation cursor appears only while
    // ALT is held, and null is returned otherwise.
    if (getBounds().contains(e.getPoint()))
    {
      cursor = Cursor.getDefaultCursor();
    }
    else if (isMouseControlActive())
    {
      cursor = CURSOR;
    }
    else
    {
      cursor = null;
    }
    return cursor;
  }

  public MouseListener getMouseListener()
  {
    return this;
  }

  public MouseMotionListener getMouseMotionListener()
  {
    return this;
  }

  public double getScopePriority(MouseEvent e)
  {
    return 0;
  }

  public void paint(Graphics g)
  {
    if (!isValid)
    {
      return;
    }
    Font transformed;
    slice.getDefaultFontSize();
    
    final Font backupFont = g.getFont();
    transformed = slice.getTextFont(slice.getDefaultFontSize());
    g.setFont(transformed);
       
    // Bar content height is three text lines of the current font.
    height = g.getFontMetrics().getHeight() *3;
    nbrOfPhases = slice.getImageSliceViewer().getMultiPhaseNavigation().getSize();
    currentIndex = slice.getImageSliceViewer().getMultiPhaseNavigation().getCurrentIndex();
    widthItem = MIN_WIDTH_ITEM;

    // Get the max width of the phases
    for (int i = 0; i < nbrOfPhases; i++)
    {
      String text = String.valueOf(i + 1);
      // Each item is as wide as the widest phase number plus padding on both sides, and at least
      // MIN_WIDTH_ITEM: a 14 pixel wide label gives 14 + 20 = 34.
      widthItem = Math.max(widthItem, g.getFontMetrics().stringWidth(text) + padding * 2);
    }

    // Draw Background
    final Color bgColor = new Color(0, 0, 0, 110);
    g.setColor(bgColor);
    Rectangle bounds = getBounds();
    g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 20, 20);

    // Draw phase numbers
    g.setColor(new Color(255, 255, 255, 255));

    // When the items do not fit in the slice width less 200 pixels, labels are thinned. With 30
    // phases of 34 pixels (1020) on a 600 pixel slice the room is 400, so skipStep is 1020 / 400 =
    // 2 and only every third phase (1, 4, 7, ...) is labelled. Enough room, or a slice 200 pixels
    // wide or less, leaves skipStep at 0.
    skipStep = ((slice.getWidth() - 200) > 0 && (widthItem * nbrOfPhases) > ((slice.getWidth() - 200)) ?
       ((widthItem * nbrOfPhases) / (slice.getWidth() - 200)) : 0);
    skipStep = skipStep < 0 ? 0 : skipStep;

    int posI = 0;
    int posY = (int) bounds.getY() + padding + 10;
    int posX = (int) ((bounds.getX() + (bounds.getWidth() / 2)));

    posY += g.getFontMetrics().getHeight() + padding / 2;

    for (int i = 0; i < nbrOfPhases; i += (skipStep + 1))
    {
      String str = String.valueOf(i + 1);
      int stringWidth = g.getFontMetrics().stringWidth(str);
      // Labels go into consecutive slots even when phases are skipped, each centred in its
      // widthItem slot.
      posX = (int)( bounds.getX()) + widthItem * (posI++) + (widthItem - stringWidth) / 2;
      g.drawString(str, posX, posY);
    }

    // Highlight the currently selected rank
    
    final Font boldFont = slice.getTextFont(slice.getDefaultFontSize()).deriveFont(Font.BOLD);
    g.setFont(boldFont);
    String str = String.valueOf(currentIndex + 1);
    int stringWidth = g.getFontMetrics().stringWidth(str);
    // The current index maps to a slot through integer division. With currentIndex 7, skipStep 2
    // and widthItem 34, the slot starts 34 * 7 / 3 = 79 pixels in, between labelled slots when
    // that phase has no label of its own.
    posX = (int) (bounds.getX()) + widthItem * currentIndex / (skipStep + 1) + (widthItem - stringWidth) / 2;
    String[] text = new String[1];
    text[0] = str;
    ObjectOverlay.drawOutLineString(boldFont, posX - 2, posY - boldFont.getSize(), text, g, 
      g.getColor(), bgColor);

    // The triangle scales with the font: at a 16 pixel line height the factor is 1, so the marker
    // is 10 pixels wide and 10 high, with its apex 5 pixels below the label baseline.
    float sliderFactor = g.getFontMetrics().getHeight() / (float) 16;
    posY += 5;
    int[] xpos = new int[3];
    int[] ypos = new int[3];
    int currentPos = (int) bounds.getX() + widthItem * currentIndex / (skipStep + 1) + widthItem / 2;
    xpos[0] = (int) (currentPos - ((sliderPosWidth * sliderFactor) / 2));
    ypos[0] = (int) (posY + (sliderPosHeight * sliderFactor));
    xpos[1] = currentPos;
    ypos[1] = posY;
    xpos[2] = (int) (currentPos + ((sliderPosWidth * sliderFactor) / 2));
    ypos[2] = ypos[0];
    g.fillPolygon(xpos, ypos, 3);

    g.setFont(backupFont);

  }

  public void setCurrent(boolean current)
  {
  }

  public boolean isCurrent()
  {
    return false;
  }

  private Rectangle getBounds()
  {
    // The bar is centred horizontally, and its bottom edge sits positionFromBottom pixels above
    // the slice's bottom. Before the first paint, widthItem and nbrOfPhases are 0, so the bar has
    // zero width.
    Point topLeft = new Point((slice.getWidth() - getWidth()) / 2, slice.getHeight() - positionFromBottom
        - height - padding * 2);
    Dimension widthHeight = new Dimension(getWidth(),  height + padding * 2);
    return new Rectangle(topLeft, widthHeight);
  }

  private int getWidth()
  {
    // Integer division by skipStep + 1 gives the width of the labelled slots only: 1020 / 3 = 340
    // in the example above.
    return widthItem * nbrOfPhases / (skipStep + 1);
  }

  public IVisibleStrategy getVisibleStrategy()
  {
    return visibleStrategy;
  }

  public void mouseDragged(MouseEvent e)
  {
  }

  public void mouseMoved(MouseEvent e)
  {
  }

  public void mouseClicked(MouseEvent e)
  {
  }

  public void mousePressed(MouseEvent e)
  {
  }

  public void mouseReleased(MouseEvent e)
  {
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  public void onMouseWheelMoved(MouseWheelEvent e)
  {
  }

  private boolean isMouseControlActive()
  {
    boolean active = false;
    if ((slice.getImageSliceViewer().isKeyPressed(KeyEvent.VK_ALT)))
    {
      active = true;
    }
    return active;
  }

  public void show()
  {
    visibleStrategy.setVisible(true);

    // The hide task runs on this Timer's own background thread after 2000 ms, clearing the flag
    // and refreshing the slice; each call creates a new Timer.
    final Timer timer = new Timer();
    TimerTask erasePointTask = new TimerTask()
    {
      public void run()
      {
        visibleStrategy.setVisible(false);
        slice.refresh();
      }
    };
    timer.schedule(erasePointTask, 2000);
  }

}
