/*
 * Opens the window's export dialog. It is offered only when the export permission property is
 * "yes", and the window itself decides whether this action is enabled.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class FileExportAsAction
  extends ImageWindowAction
{
  public
  FileExportAsAction(ImageWindow iw)
    {
      super(iw, "FileExportAs", Language.translate("Export As") + " ...", "export-as_32.png");
      // Plain E, with no modifier.
      setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, 0));
    }
  
  @Override
  public void	
  actionPerformed(ActionEvent event)
    {
      getImageWindow().doFileExportAs();
    }

  @Override
  public boolean
  isValid()
    {
      // Exact, case-sensitive match: any value other than "yes" hides the action.
      return thisLorratecApplication.getProperties("exportPermission").
    	compareTo("yes") == 0;
    }
  
  @Override
  public boolean
  isActionEnabled()
  {
	  // The window receives this action and decides; without a window the action is disabled.
	  return getImageWindow() != null ? getImageWindow().isExportAllowed(this) : false;
  }
}
