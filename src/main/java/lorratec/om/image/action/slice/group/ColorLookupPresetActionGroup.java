/*
 * Keeps a group of color lookup table preset actions in step with the preset list of the CLUT
 * manager singleton. Each getActions call drops the CLUT actions whose preset is no longer equal
 * to any listed preset. It then adds one SetCLUTPresetAction for each listed preset whose name has
 * no action yet, and returns the group's current actions. The sync logic follows
 * PresetActionGroup, but the class extends ActionGroup directly.
 */
package lorratec.om.image.action.slice.group;

import java.util.ArrayList;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.om.image.ClutManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Info;
import lorratec.om.image.action.slice.impl.SetCLUTPresetAction;
import lorratec.util.ArrayUtilities;
import lorratec.util.Condition;
import lorratec.util.Language;

/**
 * Group of the color lookup table preset actions.
 */
public class ColorLookupPresetActionGroup extends ActionGroup {
  /**
   * Viewer handed to every preset action created during a sync.
   */
  private final ImageSliceViewer sliceViewer;

  /**
   * Creates a new instance of ColorLookupPresetActionGroup.
   * 
   * @param isv
   */
  public ColorLookupPresetActionGroup(final ImageSliceViewer isv) {
    super("ClutPresetActionGroup", null, Language.translate("Color Lookup Preset"), //$NON-NLS-1$
        "clut.png", isv);
    this.sliceViewer = isv;
  }

  public String getLongName() {
    return Language.translate("Color Lookup Preset");
  }

  public String getToolbarButtonName() {
    return Language.translate("CLUT");
  }

  public List<? extends Action> getActions() {
    final List<Action> existingActions = new ArrayList<Action>();
    existingActions.addAll(super.getActions());
    Info[] pm = ClutManager.getInstance().getPresetList();
    // A null list is treated as empty, so every existing CLUT action is removed and none is added.
    if (pm == null) {
      pm = new Info[0];
    }
    // Remove an existing action iff it is not in the Clut list
    for (final Action action : existingActions) {
      if (!(action instanceof SetCLUTPresetAction)) {
        continue;
      }
      final SetCLUTPresetAction presetAction = (SetCLUTPresetAction) action;
      final Info preset = presetAction.getPreset();
      final Info foundPreset = (Info) ArrayUtilities.find(pm, new Condition() {
        public boolean test(final Object object) {
          return object.equals(preset);
        }
      });
      if (foundPreset == null) {
        removeAction(action);
      }
    }
    // Add a new action if it is not in the action list
    for (int i = 0; i < pm.length; i++) {
      // Presence is checked by preset name while removal uses equals, so a listed preset whose
      // name already has an action is not added a second time.
      if (getCBPresetAction(pm[i].getName()) == null) {
        addAction(new SetCLUTPresetAction(sliceViewer, pm[i]));
      }
    }
    return super.getActions();
  }

  /**
   * Returns the first SetCLUTPresetAction in the group whose preset has the given name, or null
   * when there is none.
   */
  private Action getCBPresetAction(final String name) {
    final List<? extends Action> actions = super.getActions();
    for (final Action action : actions) {
      if (action instanceof SetCLUTPresetAction
          && ((SetCLUTPresetAction) action).getPreset().getName().equals(name)) {
        return action;
      }
    }
    return null;
  }
}
