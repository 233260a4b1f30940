/*
 * Action that passes its preset's name to the viewer's applyNewClut. Unlike PresetAction
 * subclasses, it applies the preset without checking it against a manager's list.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Info;
import lorratec.util.Language;

public class SetCLUTPresetAction extends ImageSliceViewerAction {
  
  private Info preset;
  
  public SetCLUTPresetAction(ImageSliceViewer iw, Info preset) {
    super(
        iw,
        "CBPreset-" + preset.getName(),
        Language.translate("CLUT") + " " + preset.getDisplayName(),
        "contrast_preset.gif");
    // Kept for actionPerformed and for the toolbar name; both read the preset's name.
    this.preset = preset;
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    getImageSliceViewer().applyNewClut(getPreset().getName());
  }
  
  public Info getPreset() {
    return preset;
  }
  
  @Override
  public String getToolbarButtonName() {
    // The toolbar button shows the preset's name, while the action label uses the translated word
    // CLUT followed by the display name.
    return getPreset().getName();
  }
}
