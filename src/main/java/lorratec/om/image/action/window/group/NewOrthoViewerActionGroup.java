/*
 * Builds the new MPR menu with one NewOrthoViewerAction per available ortho layout. Layouts that
 * carry a group name are skipped unless the window's study name starts with "FUSION". The group is
 * offered only when more than one action remains.
 */
package lorratec.om.image.action.window.group;

import java.util.List;

import lorratec.awt.actions.ActionGroup;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.OrthoWindowLayout;
import lorratec.om.image.OrthoWindowUtilities;
import lorratec.om.image.action.window.impl.NewOrthoViewerAction;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class NewOrthoViewerActionGroup extends ActionGroup
{
  public NewOrthoViewerActionGroup(ImageWindow iw)
  {
    super("NewOrthoViewerMenu", null, Language.translate("New M.P.R."), "orthoPointer.gif",iw);
    
    List<OrthoWindowLayout> availableLayouts = OrthoWindowUtilities.getAvailableLayouts();
    for (OrthoWindowLayout orthoWindowLayout : availableLayouts) {
      // if the layout has a group name, it should only be displayed for FUSION studies
      if ((orthoWindowLayout.getGroupName() == null || orthoWindowLayout.getGroupName().isEmpty()) ||
          (iw.getDicomStudy() != null && iw.getDicomStudy().getName() != null &&
              iw.getDicomStudy().getName().startsWith("FUSION"))) {
        addAction(new NewOrthoViewerAction(iw, orthoWindowLayout));
      }
    }
  }
  
  public boolean isValid()
  {
    // A single layout leaves nothing to choose, so the group is invalid with one action or none.
    return super.isValid() && getActions().size()>1;
  }
}
