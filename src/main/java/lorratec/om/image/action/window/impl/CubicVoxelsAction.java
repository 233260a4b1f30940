/*
 * Calls modifyDepth on the window, but refuses while the viewer holds objects.
 * getDisabledActionMessage returns a message in that case and null otherwise, and both
 * isActionEnabled and the click handler rely on it. A successful run marks the viewer with
 * setCubicVoxelsActionPerformed(true).
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;
import lorratec.util.LorratecDialogCommon;

@SuppressWarnings("serial")
public class CubicVoxelsAction extends ImageWindowAction
{
	private static final String DISABLED_ACTION_MESSAGE = Language.translate("This action is disabled since some measures have been made on the current series");
	
  public CubicVoxelsAction(ImageWindow iw)
  {
    super(iw, "CubicVoxels", Language.translate("Cubic Voxels")+" ...");
  }
  
  public static String getDisabledActionMessage(ImageSliceViewer imageSliceViewer) 
  {
  	String out = null;
  	if (ImageUtilities.hasObjects(imageSliceViewer)) 
  	{
  		out = DISABLED_ACTION_MESSAGE;
  	}
  	return out;
  }

  public void actionPerformed(ActionEvent event)
  {
  	String message = getDisabledActionMessage(getImageSliceViewer());
  	// Checked again at click time, so if objects are present the user gets an info dialog and the
  	// depth is not modified.
  	if (message != null) {
  		LorratecDialogCommon.okDialog(Language.translate("Info"), message, getImageSliceViewer(), LorratecDialogCommon.ICON_INFORMATION);
  	} else {
	    getImageWindow().modifyDepth();
	    getImageSliceViewer().setCubicVoxelsActionPerformed(true);
  	}
  }
  
  public boolean isValid()
  {
    return tmr.isTmrHE();
  }
  
  public boolean isActionEnabled() {
  	return getDisabledActionMessage(getImageSliceViewer()) == null;
  }
}
