/*
 * Inverts the image selection of the window's study, enabled only while at least one image is
 * selected.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class InvertSelectionAction
  extends ImageWindowAction
{
  public
  InvertSelectionAction(ImageWindow iw)
    {
      super(iw, "InvertSelection", Language.translate("Invert Selection"), "invert-selection_32.png");
    }
  
  @Override
  public void	
  actionPerformed(ActionEvent event)
    {
      getImageWindow().doEditInvertSelection();
    }
  
  @Override
  public boolean 
  isActionEnabled()
    {
      // An empty selection disables the action, so a full inversion cannot be started from nothing
      // selected.
      return !getImageWindow().getDicomStudy().getSelectedImages().isEmpty();
    }
  
  @Override
  public boolean
  isValid()
    {
	// Keeps the inherited validity check and adds the viewer's permission for image selection.
	return super.isValid()  && getImageSliceViewer().isImageSelectionAllowed();
    }
}
