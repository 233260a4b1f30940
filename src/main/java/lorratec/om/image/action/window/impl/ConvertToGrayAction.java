/*
 * Calls convertTo8Bits on the window. The action is enabled only when the window contains color,
 * hidden when tmr.isTmrLite is true, and never placed on the toolbar.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class ConvertToGrayAction extends ImageWindowAction
{
  public ConvertToGrayAction(ImageWindow iw)
  {
    super(iw, "ConvertToGray", Language.translate("Convert to gray scale"));
  }

  public void actionPerformed(ActionEvent event) 
  {
    getImageWindow().convertTo8Bits();
  }
  
  public boolean isValid() 
  {
  	return !tmr.isTmrLite();
  }
  
  public boolean isToolbarable() 
  {
  	return false;
  }
  
  public boolean isActionEnabled() 
  {
  	return getImageWindow().containsColor();
  }
}
