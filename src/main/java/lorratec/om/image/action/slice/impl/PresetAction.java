/*
 * Base for actions that apply one preset. The action id is the prefix plus the preset name. On
 * trigger, the preset is applied only if it still appears in the list from the subclass's preset
 * manager. Subclasses supply that manager and the apply step.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;

public abstract class PresetAction extends ImageSliceViewerAction {
  
  private Info preset;
  
  public PresetAction(String idPrefix, String iconFile, ImageSliceViewer iw, Info preset) {
    super(iw, idPrefix + preset.getName(), preset.getDisplayName(), iconFile);
    this.preset = preset;
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    PresetManager pma = getPresetManager();
    Info[] pm = pma.getPresetList();
    // Matching uses equals. If the preset is no longer listed nothing happens, and a preset listed
    // twice is still applied once because of the break.
    for (Info aPm : pm) {
      if (aPm.equals(preset)) {
        applyPreset(preset);
        break;
      }
    }
  }
  
  protected abstract PresetManager getPresetManager();
  
  protected abstract void applyPreset(Info preset);
  
  public Info getPreset() {
    return preset;
  }
  
}
