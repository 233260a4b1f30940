/*
 * Supplies the contrast-and-brightness variant of the preset group. The base class keeps the
 * group's actions matched to the presets of the color-info preset manager singleton, and this
 * subclass turns each preset into a SetCBPresetAction bound to the viewer.
 */
package lorratec.om.image.action.slice.group;

import lorratec.om.image.ColorInfoPresetManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;
import lorratec.om.image.action.slice.impl.PresetAction;
import lorratec.om.image.action.slice.impl.SetCBPresetAction;
import lorratec.util.Language;

/**
 * Group of the contrast and brightness preset actions.
 */
public class CBPresetActionGroup extends PresetActionGroup {

  /**
   * Creates a new instance of <code>CBPresetActionGroup</code>.
   *
   * @param isv the image slice viewer
   */
  public CBPresetActionGroup(final ImageSliceViewer isv) {
    super("CbPresetActionGroup", Language.translate("C&B Preset"), "contrast_preset.gif", isv);
  }

  public String getLongName() {
    return Language.translate("Contrast & Brightness Preset");
  }

  public String getToolbarButtonName() {
    return Language.translate("Presets");
  }

  /**
   * The preset list of this manager decides which actions the base class adds and removes on each
   * getActions call.
   */
  protected PresetManager getPresetManager() {
    return ColorInfoPresetManager.getInstance();
  }

  protected PresetAction createPresetAction(final ImageSliceViewer imageSliceViewer,
      final Info preset) {
    return new SetCBPresetAction(imageSliceViewer, preset);
  }

}
