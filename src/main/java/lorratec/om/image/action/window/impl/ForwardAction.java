/*
 * Forwards the window's document through the reference browser. It is hidden in stand-alone mode
 * and enabled after decompression.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.awt.ViewerManager;
import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class ForwardAction
  extends ImageWindowAction
{
  public
  ForwardAction(ImageWindow iw)
    {
      super(iw, "Forward", Language.translate("Forward"), "forward_32.png");
    }
  
  @Override
  public void	
  actionPerformed(ActionEvent event)
    {
	  // Passes the window along with the study reference.
	  ViewerManager.getReferenceBrowser().documentForward(getImageWindow().getDicomStudy().getDmRef(), getImageWindow());
    }

  @Override
  public boolean
  isValid()
    {
      return !tmr.isStandAlone();
    }

  @Override
  public boolean 
  isActionEnabled() 
  { 
	  // Unlike the save actions, there is no null check on the window here.
	  return getImageWindow().isDecompressionFinished();
  }
}
