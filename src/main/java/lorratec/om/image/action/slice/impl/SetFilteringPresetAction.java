/*
 * Preset action with ids prefixed FilteringPreset-. It checks presets against
 * FilteringKernelManager's preset manager and applies a matched one as the viewer's filtering
 * kernel, by name.
 */
package lorratec.om.image.action.slice.impl;

import lorratec.om.image.FilteringKernelManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

public class SetFilteringPresetAction extends PresetAction {

  public SetFilteringPresetAction(ImageSliceViewer iw, Info preset) {
    super("FilteringPreset-", "filtering_preset.png", iw, preset);
  }

  @Override
  protected PresetManager getPresetManager() {
    return FilteringKernelManager.getPresetManager();
  }

  @Override
  protected void applyPreset(Info preset) {
    getImageSliceViewer().applyFilteringKernel(preset.getName());
  }

  @Override
  public boolean isValid() {
    // Offered only while the viewer reports filtering enabled.
    return getImageSliceViewer().isFilteringEnabled();
  }

}
