/*
 * Draws the focus-point marker on every visible paint, with no check of the point's distance from
 * the slice plane, as a larger dashed cross with a circle; all other behaviour comes from the
 * parent tracker.
 */
package telvetro.om.image.mpr.actors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import lorratec.util.geometry.SpacePosition3D;

import telvetro.om.image.mpr.MprFocusPointManager;

public class FullMipFocusPointTracker extends FocusPointTracker
{

  // ////////////////////////////////////////////////////////////////////////////
  //
  // Constructor
  //
  // ////////////////////////////////////////////////////////////////////////////

  public FullMipFocusPointTracker(final MprFocusPointManager focusPointManager, final Color color)
  {
    super(focusPointManager, color);
  }

  // ////////////////////////////////////////////////////////////////////////////
  //
  // Methode to be implemented
  //
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Paints the tracked focus point.
   */
  public void paint(Graphics g)
  {
    if(!isVisible())
      return;
    
    g.setColor(color);
    // The dashed stroke (2 pixels on, 1 off) and antialiasing apply only when the graphics object
    // is a Graphics2D.
    if (g instanceof Graphics2D)
    {
      Graphics2D g2 = (Graphics2D) g;
      g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[]
      {2.0f, 1.0f}, 0));
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }
    final SpacePosition3D position3D = imageSlice.computeSpacePosition3D(focusPointManager.getFocusPoint());

    // Updated on every visible paint, so the parent's getScopePriority always measures against the
    // latest projected position.
    positionOnScreen = imageSlice.computeScreenPosition(position3D);
    final int centerX = (int) positionOnScreen.getX();
    final int centerY = (int) positionOnScreen.getY();

    // Arms reach 20 pixels from the centre, and the circle has a 10 pixel radius around the same
    // centre.
    g.drawLine(centerX - 20, centerY, centerX + 20, centerY);
    g.drawLine(centerX, centerY - 20, centerX, centerY + 20);
    g.drawOval(centerX - 10, centerY - 10, 20, 20);
  }
}
