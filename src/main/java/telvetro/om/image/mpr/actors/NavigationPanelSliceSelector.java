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
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;

import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.SliceActorBorderVisibleStrategy;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.actors.ISliceActorWithVisibleStrategy;

import telvetro.om.image.mpr.MprImageWindowSlice;

/**
 * Top corner panel in navigation view, that helps to select one slice
 *
 **/
public class NavigationPanelSliceSelector implements ISliceActor,
    ISliceActorWithVisibleStrategy {

   private static final Logger MPR_LOGGER = LoggerFactory.getInstance().getLogger(
         LoggerCategory.TM_MPR);
   private static final int SIZE = 16;
   private static final int BORDER = 5;

   /** the selection cursor */
   private Cursor selectionCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
   protected boolean isCurrent;
   private final boolean isLeftLocated;

   protected final MprImageWindowSlice windowSlice;
   protected MprImageWindowSlice imageSlice;
   protected boolean isImageInitialized = false;
   protected Image image = null;
   /** the mouse adapter used to handle mouse events */
   private MouseAdapter mouseAdapter;

   private final SliceActorBorderVisibleStrategy visibleStrategy = new SliceActorBorderVisibleStrategy(
         new SliceActorBorderVisibleStrategy.SliceBorder[] {
               SliceActorBorderVisibleStrategy.SliceBorder.Top,
               SliceActorBorderVisibleStrategy.SliceBorder.Right }, 21);

   public NavigationPanelSliceSelector(MprImageWindowSlice sliceToUpdate, boolean isLeftLocated) {
      this.windowSlice = sliceToUpdate;
      this.isLeftLocated = isLeftLocated;
      this.mouseAdapter = createMouseAdapter();
   }

   /**
    * creates the mouse adapter which can be used to
    * handle mouse events.
    */
   public MouseAdapter createMouseAdapter() {
      MouseAdapter mouseAdapter = new MouseAdapter() {

         @Override
         public void mousePressed(MouseEvent e) {

            // Only the current actor applies its axes, so presses elsewhere on the slice fall
            // through unconsumed.
            if (isCurrent) {
               if (!e.isPopupTrigger()) {

                  // sets the voxel reslice axes for the main window to the
                  // voxel reslice axes of this slice
                  windowSlice.setVoxelResliceAxes(imageSlice.getVoxelResliceAxes().clone(),
                        false, true);
                  windowSlice.setZoomFactor();
                  e.consume();
               }
            }
         }

         @Override
         public void mouseReleased(MouseEvent e) {
            // Consumed so release and click on the selector do not reach other listeners of the
            // slice.
            e.consume();
         }

         @Override
         public void mouseClicked(MouseEvent e) {
            e.consume();
         }
      };
      return mouseAdapter;
   }

   @Override
   public void setImageSlice(ImageSlice imageSlice) {
      this.imageSlice = (MprImageWindowSlice) imageSlice;
   }

   @Override
   public void cleanMemory() {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public double getPaintPriority() {
      return 1.0;
   }

   @Override
   public void setCurrent(boolean current) {
      // Stores the state before refreshing so the repaint sees the new value.
      this.isCurrent = current;
      // When the actor changes state the image slice should be refreshed
      imageSlice.refresh();
   }

   @Override
   public boolean isCurrent() {
      return isCurrent;
   }

   @Override
   public MouseListener getMouseListener() {
      return mouseAdapter;
   }

   @Override
   public void paint(Graphics g) {
      Rectangle bounds = this.getBounds();
      // Falls back to a yellow cross over the icon area when the image is missing.
      if (getImage() != null && bounds != null) {
         g.drawImage(getImage(), bounds.x, bounds.y, null);
      } else {
         MPR_LOGGER.error("Image not found: arrowRightSmall.gif");
         g.setColor(Color.yellow);
         g.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
         g.drawLine(bounds.x + bounds.width, bounds.y, bounds.x, bounds.y + bounds.height);
      }
   }

   /**
    * Method returns the bounds of the image
    * as {@link Rectangle}
    * @return the bounds of the image on the slice
    */
   private Rectangle getBounds() {
      // Fixed 16-pixel square, 5 pixels from the top and from the left or right edge.
      Point positionOnScreen = null;
      if (isLeftLocated) {
         positionOnScreen = new Point(BORDER, BORDER);
      } else {
         positionOnScreen = new Point(imageSlice.getWidth() - BORDER - SIZE, BORDER);
      }

      return new Rectangle(positionOnScreen, new Dimension(SIZE, SIZE));
   }

   public Image getImage() {
      // Loads once; a failed load stays null and is not retried.
      if (!isImageInitialized) {
         isImageInitialized = true;
         image = ImageIconManager.getInstance().retrieveImage("arrowRightSmall.gif");
         if (image != null) {
            // Asks for the height only to register the observer, which repaints the slice as the
            // image finishes loading.
            image.getHeight(new ImageObserver() {

               @Override
               public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
                  imageSlice.repaint();
                  return true;
               }
            });
         }
      }
      return image;
   }

   @Override
   public Cursor getActorCursor(MouseEvent e) {
      return selectionCursor;
   }

   @Override
   public MouseMotionListener getMouseMotionListener() {
      return null;
   }

   @Override
   public double getScopePriority(MouseEvent e) {
      // Claims mouse events only inside the icon square.
      if (getBounds().contains(e.getPoint())) {
         return 1.0;
      }
      return 0;
   }

   @Override
   public void buildPopupMenu(JComponent menu, MouseEvent me) {
      // Nothing to do here. If you need to add items to the menu to perform
      // operations for this actor, appends them to the menu.

   }

   public KeyListener getKeyListener() {
      return null;
   }

   /**
    * Returns the visible strategy to be used
    *
    * @return the visible strategy to be used
    */
   @Override
   public ISliceActorWithVisibleStrategy.IVisibleStrategy getVisibleStrategy() {
      // Shown only near the top and right borders, within the given distance.
      return visibleStrategy;
   }

}
