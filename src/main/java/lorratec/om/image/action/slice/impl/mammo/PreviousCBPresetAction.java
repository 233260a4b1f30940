/*
 * Preset-scrolling action bound to Alt+Shift+W that uses order 1 when asking the viewer to apply
 * another contrast preset.
 */
package lorratec.om.image.action.slice.impl.mammo;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class PreviousCBPresetAction extends AbstractCBPresetAction {

    public PreviousCBPresetAction(ImageSliceViewer iw) {
        super(iw, "PreviousCBPreset", Language.translate("Scroll C&B Presets"), "contrast_preset.gif");
        // ALT_MASK and SHIFT_MASK are distinct bits, so adding them gives the same modifier value
        // as combining them with OR.
        setDefaultAccelerator(KeyStroke.getKeyStroke('W', ActionEvent.ALT_MASK + ActionEvent.SHIFT_MASK));
    }

    @Override
    public int getOrder() {
        return 1;
    }
}
