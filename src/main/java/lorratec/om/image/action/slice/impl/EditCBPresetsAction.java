/*
 * Opens the contrast and brightness preset chooser for the viewer. The chooser gets a callback
 * that reports the current contrast and brightness of the last clicked slice as a center/width
 * pair. The action is unavailable in the Lite edition and on a read-only file system, and is not
 * offered on toolbars.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.CBPreset;
import lorratec.om.image.ContrasteAndLuminance;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.PresetChooser;
import lorratec.om.image.dicomImage;
import lorratec.util.Language;

public class EditCBPresetsAction extends ImageSliceViewerAction {

	public static final String ID = "EditCBPresets";
	
	public EditCBPresetsAction(ImageSliceViewer iw) {
		super(iw, ID, Language.translate("C&B Presets"), "contrast_preset.gif");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
	}

	/* (non-Javadoc)
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		PresetChooser presetChooser = new PresetChooser(getImageSliceViewer(), 
				new ImageSliceViewer.ICurrentCbPreseSelect() {
					// The callback is evaluated each time the chooser calls it, so it reflects the
					// slice clicked most recently at that moment.
					@Override
					public CBPreset.CBCenterWidth getCurrentCB() {
						if (getImageSliceViewer().getLastClickedImageSlice() != null) {
							DisplayedImage image = getImageSliceViewer().getLastClickedImageSlice().getCurrentDisplayedImage();
							if (image != null) {
								ContrasteAndLuminance contrasteAndLuminance = image.getParameters().getContrasteAndLuminance();
								dicomImage dicomImage = image.getDicomImage();
								// The viewer's luminance is converted to a width with
								// brightnessToWidth and its contraste to a center with
								// contrastToCenter, both using the image's own DICOM conversion.
								return new CBPreset.CBCenterWidth(
										dicomImage.brightnessToWidth(contrasteAndLuminance.getLuminance()),
										dicomImage.contrastToCenter(contrasteAndLuminance.getContraste()));
							}
						}
						// Null is returned when no slice has been clicked or the clicked slice has
						// no displayed image.
						return null;
					}
		});
		presetChooser.setVisible(true);		
		
	}

	@Override
	public boolean isValid() {
		return !tmr.isTmrLite() && !thisLorratecApplication.isReadOnlyFileSystem();
	}

	@Override
	public boolean isToolbarable() {
		return false;
	}	
	
	@Override
	public String getLongName() {
		// Menus show the longer "Edit C&B Presets" label, while the short name stays "C&B
		// Presets".
		return Language.translate("Edit C&B Presets");
	}
}
