/*
 * Deletes the slices that are not selected, through doEditDeleteUnselected. It is offered only in
 * non-ortho windows where tmr.isTmrHE holds and selection is allowed. It is enabled once
 * decompression has finished and at least one image is selected.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class DeleteUnselectedAction extends ImageWindowAction
{
  public DeleteUnselectedAction(ImageWindow iw)
  {
    super(iw, "DeleteUnselected", Language.translate("Delete unselected slices"),"delete-unselected_32.png");
  }

  public void actionPerformed(ActionEvent event) {
    getImageWindow().doEditDeleteUnselected();
  }
    
  public boolean isValid() {
    return super.isValid() && tmr.isTmrHE() && !getImageWindow().isOrthoWindow() && getImageSliceViewer().isImageSelectionAllowed();
  }
  
  public boolean isActionEnabled() {
    return getImageWindow().isDecompressionFinished() &&
            !getImageWindow().getDicomStudy().getSelectedImages().isEmpty();
  }
}
