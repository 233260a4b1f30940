/*
 * Opens demographics editing through the window's own handler. It is offered whenever tmr.isTmrHE
 * is true, without consulting the superclass validity check.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class ChangeDemographicsAction extends ImageWindowAction
{
  public ChangeDemographicsAction(ImageWindow iw)
  {
    super(iw, "ChangeDemographics", Language.translate("Edit information"), "editpatient_32.png");
  }

  public void actionPerformed(ActionEvent event) {
    getImageWindow().doFileChangeDemographics();
  }
  
  public boolean isValid() {
  	return tmr.isTmrHE();
  }
}
