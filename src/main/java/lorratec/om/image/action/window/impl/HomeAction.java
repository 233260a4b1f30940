/*
 * Jumps the image window to its first image, bound to the Home key and kept off the toolbar.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class HomeAction
  extends ImageWindowAction
{
  public
  HomeAction(ImageWindow imageWindow)
    {
      super(imageWindow, "Home",
            Language.translate("Go to first image"));
      // Home with no modifier keys.
      setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
    }
  
  @Override
  public void
  actionPerformed(ActionEvent e)
    {
      getImageWindow().navigateToHome();
    }

  @Override
  public boolean
  isToolbarable()
    {
      return false; 
    }
}
