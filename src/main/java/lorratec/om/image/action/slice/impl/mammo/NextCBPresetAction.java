/*
 * Preset-scrolling action bound to Alt+W that asks the shared base action to apply another
 * contrast preset with order 0.
 */
package lorratec.om.image.action.slice.impl.mammo;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class NextCBPresetAction extends AbstractCBPresetAction {

    public NextCBPresetAction(ImageSliceViewer iw) {
        super(iw, "NextCBPreset", Language.translate("Scroll C&B Presets"), "contrast_preset.gif");
        setDefaultAccelerator(KeyStroke.getKeyStroke('W', ActionEvent.ALT_MASK));
    }

    @Override
    public int getOrder() {
        // Order 0 is passed to applyOtherCBPreset; the Shift variant passes 1 instead.
        return 0;
    }
}
