/*
 * Keeps an image window's stored window parameters in step with its on-screen bounds after each
 * resize or move. On continuous screens, a maximized window is first snapped to a single screen.
 * Registered position listeners are told after every update, once a resize has also redrawn the
 * window.
 */
package lorratec.om.image;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

import lorratec.awt.ScreenUtilities;


public class ImageWindowComponentAdapter extends ComponentAdapter{
  private ImageWindow imageWindow;

  public ImageWindowComponentAdapter(ImageWindow imageWindow) {
    this.imageWindow = imageWindow;
  }

  @Override
  public void componentResized(ComponentEvent e){
    checkMaximized();
    // Bounds are read after the snap, so the parameters record the corrected single-screen bounds.
    imageWindow.getImageWindowParam().updateFromWindowBounds(imageWindow.getBounds());
    imageWindow.getImageWindowParam().setAlreadyDisplay(true);
    imageWindow.setResized(false);
    imageWindow.redrawInside();

    // Empty hook that subclasses can fill; it runs after the redraw and before listeners are
    // notified.
    componentResizedOptionalProcess();

    // Listeners are notified by index, in list order.
    for(int i=0; i< imageWindow.windowPositionListeners.size(); i++){
      imageWindow.windowPositionListeners.get(i).onWindowPositionned(imageWindow);
    }
  }

  protected void componentResizedOptionalProcess(){}


  private void checkMaximized(){
    // The test is true when either maximized bit is set. The window is then moved to the top-left
    // corner of the screen found from its parameters and sized to one screen, so it does not
    // stretch across all screens.
    if (ScreenUtilities.isContinuousScreens() &&
        (imageWindow.getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0){

      int screen = ScreenUtilities.findTheScreen(imageWindow.getImageWindowParam());

      Point corner = ScreenUtilities.getScreenLeftCorner(screen);
      imageWindow.setLocation(corner);
      Dimension oneScreenSize =ScreenUtilities.getOneScreenSize();
      imageWindow.setSize(oneScreenSize);
    }


  }

  @Override
  public void componentMoved(ComponentEvent e){
    checkMaximized();

    imageWindow.getImageWindowParam().updateFromWindowBounds(imageWindow.getBounds());
    for(int i=0; i< imageWindow.windowPositionListeners.size(); i++){
      imageWindow.windowPositionListeners.get(i).onWindowPositionned(imageWindow);
    }
  }
  public ImageWindow getImageWindow() {
    return imageWindow;
  }
}
