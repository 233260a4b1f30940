/*
 * Filtering variant of the preset group. Presets come from the filtering kernel manager, and each
 * one becomes a SetFilteringPresetAction. The base class adds and removes actions so the group
 * matches that list.
 */
package lorratec.om.image.action.slice.group;

import lorratec.om.image.FilteringKernelManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;
import lorratec.om.image.action.slice.impl.PresetAction;
import lorratec.om.image.action.slice.impl.SetFilteringPresetAction;
import lorratec.util.Language;

/**
 * Group of the filtering preset actions.
 */
public class FilteringPresetActionGroup extends PresetActionGroup {

  /**
   * Creates a new instance of <code>FilteringPresetActionGroup</code>.
   *
   * @param isv the image slice viewer
   */
  public FilteringPresetActionGroup(final ImageSliceViewer isv) {
    super("FilteringPresetActionGroup", Language.translate("Filtering Preset"),
        "filtering_preset.png", isv);
  }

  public String getLongName() {
    return Language.translate("Filtering Preset");
  }

  public String getToolbarButtonName() {
    return Language.translate("Filtering");
  }

  protected PresetManager getPresetManager() {
    return FilteringKernelManager.getPresetManager();
  }

  protected PresetAction createPresetAction(final ImageSliceViewer imageSliceViewer,
      final Info preset) {
    return new SetFilteringPresetAction(imageSliceViewer, preset);
  }

  /**
   * The group is offered only while the viewer reports filtering as enabled. sliceViewer is the
   * package-private field set by the base constructor.
   */
  @Override
  public boolean isValid() {
    return sliceViewer.isFilteringEnabled();
  }

}
