/*
 * Opens the window's save-as dialog, enabled only once decompression has finished.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class FileSaveAsAction
  extends ImageWindowAction
{
  public
  FileSaveAsAction(ImageWindow iw)
    {
      // Reuses the same icon as the plain save action.
      super(iw, "FileSaveAs", Language.translate("Save As") + " ...", "save_32.png");
    }
  
  @Override
  public void	
  actionPerformed(ActionEvent event)
    {
	  getImageWindow().doFileSaveAs();
    }

  @Override
  public boolean 
  isActionEnabled()
    { 
	// A missing window disables the action.
	return getImageWindow() != null ? getImageWindow().isDecompressionFinished() : false;
	}

}
