/*
 * Keeps an action group in step with a preset list that subclasses supply through
 * getPresetManager, and turns each preset into an action through createPresetAction. Every
 * getActions call re-syncs the group. Actions whose preset is no longer equal to any listed preset
 * are removed. Each listed preset with no action of the same name gets a new one. The returned
 * actions therefore reflect the manager's list at the time of the call.
 */
package lorratec.om.image.action.slice.group;

import java.util.ArrayList;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;
import lorratec.om.image.action.slice.impl.PresetAction;
import lorratec.util.ArrayUtilities;
import lorratec.util.Condition;

/**
 * Group of actions kept in sync with the presets of a {@link PresetManager}.
 */
public abstract class PresetActionGroup extends ActionGroup {
  /**
   * Package-private so subclasses in this package can reach the viewer, as
   * FilteringPresetActionGroup does in isValid.
   */
  final ImageSliceViewer sliceViewer;

  /**
   * Creates a new instance of PresetActionGroup.
   */
  public PresetActionGroup(final String id, final String name, final String iconFile,
      final ImageSliceViewer isv) {
    super(id, null, name, iconFile, isv);
    this.sliceViewer = isv;
  }

  public List<? extends Action> getActions() {
    final List<Action> existingActions = new ArrayList<Action>();
    existingActions.addAll(super.getActions());
    final PresetManager pma = getPresetManager();
    // Read once per call, so the removal and addition passes both work from the same array.
    final Info[] pm = pma.getPresetList();
    // Remove an existing action iff it is not in the preset list
    for (final Action action : existingActions) {
      if (!(action instanceof PresetAction)) {
        continue;
      }
      final PresetAction presetAction = (PresetAction) action;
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
      // Matching is by name, so two listed presets that share a name yield a single action.
      if (getPresetAction(pm[i].getName()) == null) {
        addAction(createPresetAction(sliceViewer, pm[i]));
      }
    }
    return super.getActions();
  }

  private Action getPresetAction(final String name) {
    final List<? extends Action> actions = super.getActions();
    for (final Action action : actions) {
      if (action instanceof PresetAction
          && ((PresetAction) action).getPreset().getName().equals(name)) {
        return action;
      }
    }
    return null;
  }
  /**
   * Subclasses choose the source of the preset list here; it is consulted on every getActions
   * call.
   */
  protected abstract PresetManager getPresetManager();
  protected abstract PresetAction createPresetAction(ImageSliceViewer imageSliceViewer, Info preset);
}
