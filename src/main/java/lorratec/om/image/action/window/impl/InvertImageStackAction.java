/*
 * Inverts the order of the window's image stack through the window.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class InvertImageStackAction
  extends ImageWindowAction
{
  public
  InvertImageStackAction(ImageWindow iw)
    {
      super(iw, "InvertImageStack", Language.translate("Invert Image Stack"), "invert-stack_32.png");
    }

  @Override
  public void	
  actionPerformed(ActionEvent event)
    {
      getImageWindow().doImgProcInvertImageStack();
    }
}
