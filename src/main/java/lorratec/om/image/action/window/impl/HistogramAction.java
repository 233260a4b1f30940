/*
 * Draws the histogram of the image window, bound to Ctrl+Alt+H.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class HistogramAction
  extends ImageWindowAction
{
  public
  HistogramAction(ImageWindow iw)
    {
      super(iw, "Histogram", Language.translate("Histogram"), "Histogram.gif");
      // Ctrl+Alt+H, distinct from Alt+H, which the horizontal flip action uses.
      setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.ALT_MASK | InputEvent.CTRL_MASK));
    }
  
  @Override
  public void	
  actionPerformed(ActionEvent event)
    {
      getImageWindow().drawHistogram();
    }
}
