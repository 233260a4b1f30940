/*
 * Builds a menu group of actions that apply saved display presets to an image viewer. After the
 * presets comes a manage entry, or a disabled placeholder when there are no presets. The group
 * listens to the preset manager through a weak listener and rebuilds its actions whenever the
 * preset list changes; cleanMemory removes that listener. Each apply action copies the preset's
 * window parameters onto the viewer while keeping the viewer's own bounds, window state and tool
 * settings. It is valid only when the preset's modality matches the image being shown.
 */
package lorratec.om.image.userdisplaypreset;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import lorratec.awt.actions.ActionGroup;
import lorratec.awt.actions.ActionGroupItem;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;
import lorratec.om.image.PresetsDialog;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class UserDisplayPresetApplyActionGroup extends ActionGroup implements IEventListener {
  public static final String ID = "DisplayPresetApplyActionGroup";
  private final ImageSliceViewer imageSliceViewer;
  /**
   * Kept as a field so that the same wrapper that was registered can be removed in cleanMemory.
   */
  private final WeakEventListener weakEventListener = new WeakEventListener(this);

  public UserDisplayPresetApplyActionGroup(ImageSliceViewer iw) {
    super(ID, null, Language.translate("Apply display macro"), "user_display_apply.png", iw);
    imageSliceViewer = iw;
    recomputeActions();
    // register for DisplayPresetManager changes
    UserDisplayPresetManager.getInstance().getEventProducer().addEventListener(weakEventListener);
  }

  @Override
  public void cleanMemory() {
    UserDisplayPresetManager.getInstance().getEventProducer().removeEventListener(weakEventListener);
  }

  /**
   * Rebuilds from scratch: clears the group, sorts all presets and adds one apply action per
   * UserDisplayPreset in sorted order. It then adds the manage action if the list is non-empty, or
   * the placeholder if it is empty, and finally re-evaluates enablement.
   */
  public void recomputeActions() {
    clear();

    List<Info> vActions = UserDisplayPresetManager.getInstance().getAllPreset();

    Collections.sort(vActions);
    for (Info info : vActions)
      if (info instanceof UserDisplayPreset) {
        addAction(new DisplayPresetApplyAction(imageSliceViewer, (UserDisplayPreset) info));
      }

    // The emptiness test covers the whole preset list, including entries that are not
    // UserDisplayPreset and got no apply action.
    if (!vActions.isEmpty()) {
      addAction(new DisplayPresetManageAction(imageSliceViewer));
    }
    else {
      addAction(new DisplayPresetEmptyAction(imageSliceViewer));
    }
    reevaluateEnabledAction();
  }

  /**
   * The action is enabled if there is at least one display preset
   */
  @Override
  synchronized public boolean isActionEnabled() {
    return !UserDisplayPresetManager.getInstance().getAllPreset().isEmpty();
  }

  @Override
  public boolean isValid() {
    return UserDisplayPresetManager.getInstance().isAllowed() && super.isValid();
  }

  @Override
  public void eventReceived(Event e) {
    if (e instanceof PresetManager.PresetDataListChangedEvent) {
      recomputeActions();
    }
  }

  private static class DisplayPresetApplyAction extends ImageSliceViewerAction {
    public static final String ID_PREFIX = "ApplyDisplayPreset";

    private final UserDisplayPreset displayPreset;

    public DisplayPresetApplyAction(ImageSliceViewer imageSliceViewer, UserDisplayPreset displayPreset) {
      // Prefixing the preset id gives each apply action its own id; for example, preset id 7
      // becomes ApplyDisplayPreset7.
      super(imageSliceViewer, ID_PREFIX + displayPreset.getId(), displayPreset.getName(), "user_display_apply.png");
      this.displayPreset = displayPreset;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Apply new image window parameters to the current imageSliceViewer,
      // trying to maintain image size and position

      ImageWindowParam iwp = displayPreset.getImageWindowParam();
      // Bounds, tool domain, toolbar, interpolation and the shared setting come from the current
      // viewer. Applying a preset therefore changes the layout without resizing the window or
      // altering those settings.
      iwp.updateFromWindowBounds(getImageSliceViewer().getBounds());
      iwp.setAlreadyDisplay(true);
      iwp.setToolsApplicationDomain(getImageSliceViewer().getImageWindowParam().getToolsApplicationDomain());
      iwp.setToolbarDisplayed(getImageSliceViewer().getImageWindowParam().getToolbarDisplayed());
      iwp.setInterpolateImages(getImageSliceViewer().getImageWindowParam().isInterpolateImages());
      iwp.setShareCB(getImageSliceViewer().getImageWindowParam().getShareCB());

      // Captured before the update and restored afterwards, so a maximized or iconified window
      // keeps that state.
      int extendedState = getImageSliceViewer().getExtendedState();

      System_Out_Display.addSaveMsg("Apply DisplayPreset : " + displayPreset.getName());

      getImageSliceViewer().updateCurrentFromImageWindowParam(iwp);
      getImageSliceViewer().updateCurrentFromImageWindowParam(iwp);

      // restore the window state
      getImageSliceViewer().setExtendedState(extendedState);
    }

    @Override
    public boolean isValid() {
      // Without a viewer, a displayed study and its DICOM study there is no modality to compare,
      // so the action reports itself invalid.
      if ((getImageSliceViewer() == null) || (getImageSliceViewer().getCurrentDisplayedStudy() == null) || (getImageSliceViewer().getCurrentDisplayedStudy().getDicomStudy() == null)) {
        return false; // we cannot have the modality or the patient
      }

      // try to find the ImageSlice that we will operate on
      ImageSlice is = null;
      // Prefers the last clicked slice and otherwise falls back to the viewer's default slice.
      if (getImageSliceViewer().getLastClickedImageSlice() != null) {
        is = getImageSliceViewer().getLastClickedImageSlice();
      }
      else {
        is = getImageSliceViewer().getDefaultImageSlice();
      }

      // at this point a ImageSlice should be displayed, and we should be able to get the modality

      if ((is == null) || (is.getCurrentDisplayedImage() == null) || (is.getCurrentDisplayedImage().getDicomImage() == null)
          || (is.getCurrentDisplayedImage().getDicomImage().getDicomStudy() == null)) {
        return false; // we cannot have the modality or the patient
      }

      String imageModality = is.getCurrentDisplayedImage().getDicomImage().getDicomStudy().getModality();

      // Modalities are compared trimmed and lower-cased, so a preset stored as " ct" matches an
      // image reporting "CT". A null on either side makes the action invalid.
      return UserDisplayPresetManager.getInstance().isAllowed() && displayPreset.getModality() != null && imageModality != null
          && displayPreset.getModality().toLowerCase().trim().equals(imageModality.toLowerCase().trim());
    }
  }

  /**
   * Placeholder shown when there are no presets; it is always disabled, does nothing and cannot be
   * put on a toolbar.
   */
  private static class DisplayPresetEmptyAction extends ImageSliceViewerAction {
    public static final String ID = "DisplayPresetEmpty";

    public DisplayPresetEmptyAction(ImageSliceViewer isw) {
      super(isw, ID, "<" + Language.translate("No display macro defined") + ">");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    @Override
    public boolean isActionEnabled() {
      return false;
    }

    @Override
    public boolean isToolbarable() {
      return false;
    }
  }

  private static class DisplayPresetManageAction extends ImageSliceViewerAction implements ActionGroupItem {
    public static final String ID = "DisplayPresetManageAction";

    public DisplayPresetManageAction(ImageSliceViewer imageSliceViewer) {
      super(imageSliceViewer, ID, Language.translate("Manage display macros"), "user_display_add.png");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Opens the shared presets dialog on this manager, with its rename label, and hides the add
      // and default buttons.
      PresetsDialog pd = new PresetsDialog(getImageSliceViewer(), getName(), UserDisplayPresetManager.getInstance(), Language.translate("Rename"));
      pd.setDisplayAddButton(false);
      pd.setDisplayDefaultButton(false);

      pd.setVisible(true);

    }

    @Override
    public boolean isActionEnabled() {
      return !UserDisplayPresetManager.getInstance().getAllPreset().isEmpty();
    }

    @Override
    public String getSubmenuItemName() {
      return Language.translate("Manage");
    }

    @Override
    public boolean addSeparatorBefore() {
      // Puts a menu separator between the apply entries and this manage entry.
      return true;
    }

    @Override
    public boolean addSeparatorAfter() {
      return false;
    }

    @Override
    public boolean isValid() {
      return UserDisplayPresetManager.getInstance().isAllowed() && super.isValid();
    }

  }
}
