/*
 * Undecorated window that shows a toolbar, wrapped in a JToolBarWrapper, inside a gray
 * line-bordered content pane. The constructor builds the border, shows the window, may enlarge the
 * given bounds, adds the toolbar and then applies the bounds; finish hides and disposes the
 * window.
 */
package lorratec.om.image.toolbar.gui;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.border.LineBorder;

import lorratec.awt.JToolBarWrapper;
import lorratec.awt.ScreenUtilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.previewer.PreviewFramesManager;

/**
 * A very basic window to display the single toolbar.
 */
public class SingleToolbarWindow extends JWindow {

  public SingleToolbarWindow(Rectangle bounds, JToolBar toolbar, GraphicsConfiguration graphicsConfiguration) {
    // The owner is a new JFrame built for the given graphics configuration.
    super(new JFrame(graphicsConfiguration));

    buildGui();

    setVisible(true);

    // Only when a current previewer exists, the property is true (its default) and the OS check
    // passes. The caller's Rectangle is changed in place: a bottom inset of 8 moves y up by 4 and
    // adds 16 to the height.
    if (PreviewFramesManager.getInstance().getCurrentPreviewer() != null && thisLorratecApplication.getBooleanProperty("windows.transparentBorder.remove", true) && ScreenUtilities.checkOsVersion()) {
      // enlarge the bounds according to the current previewer's bottom inset
      Insets insets = PreviewFramesManager.getInstance().getCurrentPreviewer().getInsets();
      bounds.y -= insets.bottom / 2;
      bounds.height += 2 * insets.bottom;
    }
    setToolbar(toolbar);
    setBounds(bounds);
  }

  private void buildGui() {
    JComponent component = (JComponent) getContentPane();
    component.setBorder(new LineBorder(Color.GRAY));
  }

  private void setToolbar(JToolBar toolbar) {
    JComponent component = (JComponent) getContentPane();
    JToolBarWrapper wrapper = new JToolBarWrapper(toolbar);
    component.add(wrapper);
  }

  public void finish() {
    setVisible(false);
    dispose();
  }
}
