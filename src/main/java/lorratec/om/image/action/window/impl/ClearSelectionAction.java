/*
 * Clears the selection through the image window. It is enabled only while the window's study has
 * at least one selected image, and offered only where the viewer allows image selection.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class ClearSelectionAction extends ImageWindowAction
{
  public ClearSelectionAction(ImageWindow iw)
  {
    super(iw, "ClearSelection", Language.translate("Unselect all images"),"select-none_32.png");
  }

  public void actionPerformed(ActionEvent event) {
    getImageWindow().doEditClearSelection();
  }
  
  public boolean isActionEnabled() {
    return !getImageWindow().getDicomStudy().getSelectedImages().isEmpty();
   }
  
  public boolean isValid() {
  		return super.isValid() && getImageSliceViewer().isImageSelectionAllowed();
  }
  
}
