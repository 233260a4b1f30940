package lorratec.awt.icon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import lorratec.om.image.MouseToolsManager;

/**
 * MouseDrawer.java - This class is able to draw basic mouse icon, either complete mouse
 * icon, according to a requested Dimension and color
 * 
 */

public class MouseDrawer {

     /**
      * All drawing state is static and shared, so draw() is not safe to call from two threads at
      * once; each call overwrites every field before use.
      */
     private static Color mouseColor;
     private static Color backgroundColor;
     private static Point leftUpperCorner;
     private static int buttonHeight;
     private static int width;
     private static int height;
     private static int arcHeight;
     private static int buttonWidth;
     private static int smallButtonHeight;
     private static int smallButtonWidth;
     private static Color buttonColor;

     /**
     * Draw mouse icon and fill the requested side with a brighter version of the mouse color.
     * 
     * @param g2
     *          2d graphics context within to draw icon
     * @param dim
     *          immediate mouse draw dimension
     * @param mouseColor
     *          mouse contour color, its brighter version is used to fill the colored side
     * @param backgroundColor
     *          mouse background color, used behind the wheel arrow
     * @param side
     *          colored side
     * @param complete
     *          true to draw complete icon, false, to just draw basic icon
     */
     public static void draw(final Graphics2D g2, final Dimension dim, final Color mouseColor,
               final Color backgroundColor,
               final MouseToolsManager.ToolSides side, final boolean complete) {
          // These must be stored before initVariables, which derives buttonColor from the stored
          // mouse color.
          MouseDrawer.mouseColor = mouseColor;
          MouseDrawer.backgroundColor = backgroundColor;
          initVariables(dim);
          g2.setColor(MouseDrawer.mouseColor);
          drawBasic(g2);
          if (complete) {
               drawSupplementaryButtons(g2);
          }
          fillSide(g2, side);
     }


     /**
      * Draws the outline in mouse-local coordinates: top edge, button divider at buttonHeight,
      * bottom arc, both sides and the two vertical button separators. Width 30 gives buttons 10 px
      * wide and 10 px high.
      */
     private static void drawBasic(final Graphics2D g2) {
          g2.drawLine(leftUpperCorner.x, leftUpperCorner.y, width, leftUpperCorner.y); // superieur
          g2.drawLine(leftUpperCorner.x, buttonHeight, width, buttonHeight); // intermediaire
          // The half ellipse starts at 180 degrees and sweeps 180 more, so only the lower half is
          // drawn, starting a quarter of the height above the bottom.
          g2.drawArc(leftUpperCorner.x, height - height / 4, width, arcHeight, 180, 180); // arc
          g2.drawLine(leftUpperCorner.x, leftUpperCorner.y, leftUpperCorner.x, height); // gauche
          g2.drawLine(width, leftUpperCorner.y, width, height); // droit
          g2.drawLine(buttonWidth, leftUpperCorner.y, buttonWidth, buttonHeight); // gauche2
          g2.drawLine(width - buttonWidth, leftUpperCorner.y, width - buttonWidth, buttonHeight);
     }

     /**
     * Draw the back and forward side buttons.
     * 
     * @param g2
     *          2d graphics context within to draw
     */
     private static void drawSupplementaryButtons(final Graphics2D g2) {
          // Two stacked side buttons on the left edge, starting one and a half and two and a half
          // button heights down; each is half a button wide.
          g2.drawRect(leftUpperCorner.x, buttonHeight + buttonHeight / 2, smallButtonWidth,
                    smallButtonHeight);
          g2.drawRect(leftUpperCorner.x, 2 * buttonHeight + buttonHeight / 2, smallButtonWidth,
                    smallButtonHeight);
     }

     /**
     * Initialize all variables used to draw each icon components
     * 
     * @param dim
     *          mouse draw dimension
     */
     private static void initVariables(final Dimension dim) {
          // Button size is derived from the width alone, so a tall narrow dimension leaves space
          // below the buttons.
          width = (int) dim.getWidth();
          height = (int) dim.getHeight();
          leftUpperCorner = new Point(0, 0);
          buttonHeight = width / 3;
          buttonWidth = width / 3;
          arcHeight = width / 2;
          smallButtonHeight = buttonHeight;
          smallButtonWidth = buttonWidth / 2;
          // With a null mouse color the fill color is also null; brighter() is only called on a
          // non-null color.
          buttonColor = mouseColor;
          if (mouseColor != null) {
               buttonColor = mouseColor.brighter(); // by default colored button color
          }
     }

     /**
     * Draw a double side arrow between the two given points.
     */
     private static void drawDoubleSideArrow(final Graphics g, final int x1, final int y1, final int x2,
               final int y2) {
          // The arrow head size is a fifth of the vertical span; it is meant for a top-to-bottom
          // line with y2 greater than y1, otherwise the heads point the wrong way.
          final int height = y2 - y1;
          final int arrowHeight = height / 5;
          final Graphics2D g2 = (Graphics2D) g;
          g2.drawLine(x1, y1, x2, y2);
          g2.drawLine(x1, y1, x1 - arrowHeight, y1 + arrowHeight);
          g2.drawLine(x1, y1, x1 + arrowHeight, y1 + arrowHeight);
          g2.drawLine(x2, y2, x2 - arrowHeight, y2 - arrowHeight);
          g2.drawLine(x2, y2, x2 + arrowHeight, y2 - arrowHeight);
     }

     /**
      * A null side throws NullPointerException in the switch; unlisted sides fill nothing.
      */
     private static void fillSide(final Graphics2D g2, final MouseToolsManager.ToolSides side) {
          g2.setColor(buttonColor);
          switch (side) {
               case LEFT:
                    fillLeftButton(g2);
                    break;
               case RIGHT:
                    fillRightButton(g2);
                    break;
               case CENTER:
                    fillCenterButton(g2);
                    break;
               case WHEEL:
                    fillWheelButton(g2);
                    break;
               case BACK:
                    fillBackButton(g2);
                    break;
               case FORWARD:
                    fillForwardButton(g2);
                    break;
               case LEFTANDRIGHT:
                    fillLeftButton(g2);
                    fillRightButton(g2);
                    break;
               case LEFTANDCENTER:
                    fillLeftButton(g2);
                    fillCenterButton(g2);
                    break;
               case CENTERANDRIGHT:
                    fillCenterButton(g2);
                    fillRightButton(g2);
                    break;
               default:
          }
     }

     private static void fillWheelButton(final Graphics2D g2) {
          // The wheel area is first cleared with the background color, then the arrow is drawn in
          // the fill color saved here.
          final Color previousColor = g2.getColor();
          g2.setColor(backgroundColor);
          // The clear rectangle is two pixels taller than the button so that it also covers the
          // divider line below the middle button.
          g2.fillRect(buttonWidth + 1, leftUpperCorner.y + 1, width - 2 * buttonWidth - 1,
                    buttonHeight + 2); // full fill
          g2.setColor(previousColor);
          drawDoubleSideArrow(g2, buttonWidth + buttonWidth / 2 + 1, buttonHeight - (buttonHeight * 2) / 3,
                    buttonWidth + buttonWidth / 2 + 1, 2 * buttonHeight);
     }

     private static void fillForwardButton(final Graphics2D g2) {
          // The one-pixel inset on each side keeps the fill inside the outline drawn by
          // drawSupplementaryButtons.
          g2.fillRect(leftUpperCorner.x + 1, buttonHeight + buttonHeight / 2 + 1, smallButtonWidth - 1,
                    smallButtonHeight - 1);
     }

     private static void fillBackButton(final Graphics2D g2) {
          g2.fillRect(leftUpperCorner.x + 1, 2 * buttonHeight + buttonHeight / 2 + 1, smallButtonWidth - 1,
                    smallButtonHeight - 1);
     }

     private static void fillCenterButton(final Graphics2D g2) {
          g2.fillRect(buttonWidth + 1, leftUpperCorner.y + 1, width - 2 * buttonWidth - 1, buttonHeight - 1);
     }

     private static void fillRightButton(final Graphics2D g2) {
          g2.fillRect(width - buttonWidth + 1, leftUpperCorner.y + 1, buttonWidth - 1, buttonHeight - 1);
     }

     private static void fillLeftButton(final Graphics2D g2) {
          g2.fillRect(leftUpperCorner.x + 1, leftUpperCorner.y + 1, buttonWidth - 1, buttonHeight - 1);
     }

}
