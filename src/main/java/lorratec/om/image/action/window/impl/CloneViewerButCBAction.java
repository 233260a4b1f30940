/*
 * Opens a new viewer through cloneButCB, whose label says contrast and brightness stay
 * independent. It is offered when the base check passes and tmr.isTmrHE holds.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class CloneViewerButCBAction extends ImageWindowAction
{
  public CloneViewerButCBAction(ImageWindow iw)
  {
    super(iw,"CloneViewerButCB",Language.translate("New viewer with independent CB"),"viewer-without-contrast_32.png");
  }
  
  public void actionPerformed(ActionEvent event) {
    getImageWindow().cloneButCB();
  }
  
  public boolean isValid() {
  	return super.isValid() && tmr.isTmrHE(); 
  }
}
