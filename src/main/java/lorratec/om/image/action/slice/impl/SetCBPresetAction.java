/*
 * Preset action with ids starting with CBPreset-. It checks presets against ColorInfoPresetManager
 * and passes a matched one to the viewer's applyCB.
 */
package lorratec.om.image.action.slice.impl;

import lorratec.om.image.CBPreset;
import lorratec.om.image.ColorInfoPresetManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

public class SetCBPresetAction extends PresetAction {
  
  public SetCBPresetAction(ImageSliceViewer iw, Info preset) {
    super("CBPreset-", "contrast_preset.gif", iw, preset);
  }
  
  @Override
  protected PresetManager getPresetManager() {
    return ColorInfoPresetManager.getInstance();
  }
  
  @Override
  protected void applyPreset(Info preset) {
    // The cast requires presets given to this action to be CBPreset instances; any other Info type
    // throws ClassCastException here.
    getImageSliceViewer().applyCB((CBPreset) preset);
  }
}
