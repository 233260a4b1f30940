/*
 * This group builds the M.P.R. submenu with one open action per ortho window layout that is
 * flagged as available from the browser. Layouts that carry a non-empty group name are added only
 * when the prototype property is true. The group is valid only when its base check passes and it
 * holds more than one sub-action.
 */
package lorratec.entity.tmr.actions;

import java.util.List;

import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.OrthoWindowLayout;
import lorratec.om.image.OrthoWindowUtilities;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class OpenMprActionGroup extends BorneGUIActionGroup {

  public OpenMprActionGroup(BorneGUI bg) {
    super(bg, "OpenMprMenu", null, Language.translate("Open M.P.R."), "mpr_32.png");
    // The sub-actions are built right away, so isValid can count them as soon as the group exists.
    recomputeSubActionList();
  }

  @Override
  protected void recomputeSubActionList() {
    // Clearing first keeps repeated recomputation from adding duplicates.
    clear();
    List<OrthoWindowLayout> availableLayouts = OrthoWindowUtilities.getAvailableLayouts();
    for (OrthoWindowLayout layout : availableLayouts) {
      if (layout.isAvailableFromBrowser()) {
        // A null or empty group name always qualifies. Grouped layouts need prototype set, which
        // defaults to false.
        if (layout.getGroupName() == null || layout.getGroupName().isEmpty() || thisLorratecApplication.getBooleanProperty("prototype", false)) {
          addAction(new OpenMprAction(getBrowser(), layout));
        }
      }
    }
  }

  @Override
  public boolean isValid() {
    // With a single available layout, the submenu is hidden even when the base checks pass.
    return super.isValid() && getActions().size() > 1;
  }

  @Override
  public boolean isUsingNewGenerationIcon() {
    return true;
  }

}
