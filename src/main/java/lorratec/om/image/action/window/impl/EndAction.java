/*
 * Jumps the image window to its last image, bound to the End key and kept off the toolbar.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class EndAction
  extends ImageWindowAction
{
  public
  EndAction(ImageWindow imageWindow)
    {
      super(imageWindow, "End",
            Language.translate("End"));
      // End with no modifier keys.
      setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
    }
  
  @Override
  public void
  actionPerformed(ActionEvent e)
    {
      getImageWindow().navigateToEnd();
    }

  @Override
  public boolean
  isToolbarable()
    {
      return false; 
    }

  @Override
  public String 
  getLongName()
  { 
    // The long name is more descriptive than the short "End" label.
    return Language.translate("Go to last image");
  }
}
