/*
 * Calls the shared hanging protocol manager to restore the first hanging protocol, bound to the
 * plain R key.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class MammoRestoreAction
   extends ImageWindowAction
{
   public
   MammoRestoreAction(ImageWindow iw)
   {
      super(iw, "RestoreHP", Language.translate("Restore current hanging protocol"), "restore.gif");
      setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, 0));
   }

   @Override
   public void actionPerformed(ActionEvent event)
   {
      // Goes through the singleton manager and ignores the window; the method called restores the
      // first protocol.
      HangingProtocolManager.getInstance().restoreToFirstHangingProtocol();
   }
}
