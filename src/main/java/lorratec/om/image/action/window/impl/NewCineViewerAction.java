/*
 * Starts cine playback in the image window, bound to Alt+C, and is hidden for special dynamic
 * viewer types.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class NewCineViewerAction
 extends ImageWindowAction
{
   public
   NewCineViewerAction(ImageWindow iw)
   {
      super(iw, "NewCineViewer", Language.translate("Cine viewer"), "cine-viewer_32.png");
      setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK));
   }

   @Override
   public void	
   actionPerformed(ActionEvent event)
   {
      getImageWindow().startCine();
   }

   @Override
   public boolean
   isValid()
   {
      // The check reads the window's own parameters, not those of the current displayed study.
      return !getImageWindow().getImageWindowParam().isSpecialDynamicViewerType();
   }

}
