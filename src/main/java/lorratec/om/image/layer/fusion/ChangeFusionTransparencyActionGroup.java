package lorratec.om.image.layer.fusion;

import java.util.ArrayList;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.group.ImageSliceViewerActionGroup;

/**
 * Groups one action per FusionTransparencyState together with the action that steps to the next
 * state.
 */
public class ChangeFusionTransparencyActionGroup extends ImageSliceViewerActionGroup {

  public static final String ID = "ChangeFusionTransparencyActionGroup";

  public ChangeFusionTransparencyActionGroup(final ImageSliceViewer imageSliceViewer) {
    super(imageSliceViewer, ID, createActions(imageSliceViewer));
  }

  /**
   * Create all the needed change fusion transparency actions
   * 
   * @param isv
   *          The imageSliceViewer
   * @return the list of created actions
   */
  private static List<Action> createActions(final ImageSliceViewer isv) {
    final List<Action> actions = new ArrayList<Action>();

    // Follows the enum's declaration order, so a new state gets its own action with no change
    // here.
    for (FusionTransparencyState state : FusionTransparencyState.values()) {
      final ChangeFusionTransparencyAction act = new ChangeFusionTransparencyAction(isv, state);
      actions.add(act);
    }

    // Add the action switching to the next transparency
    actions.add(new ChangeFusionTransparencyNextAction(isv));

    return actions;
  }

  @Override
  public boolean isActionEnabled() {
    // Group always enabled
    return true;
  }

  @Override
  public boolean isToolbarable() {
    return false;
  }

}
