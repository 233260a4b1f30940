package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.awt.actions.Action;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.suv.SUVParameters;
import lorratec.util.Language;

/**
 * Call the image processing {@link ImageSliceViewer#doImgProcAutoContrast(ImageWindowParam, boolean)}.
 */
public class AutoContrastAction extends ImageSliceViewerAction {

  /**
   * Creates a new instance of <code>AutoContrastAction</code>.
   *
   * @param iw the image slice viewer
   */
  public AutoContrastAction(final ImageSliceViewer iw) {
    super(iw, "AutoContrast", Language.translate("Auto-Contrast"), "contrast-auto_32.png");
    // The plain A key, with no modifier, triggers auto-contrast.
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, 0));
  }

  /**
   * {@inheritDoc}
   */
  public void actionPerformed(final ActionEvent e) {
    // When the BUTTON1_MASK bit of the event modifiers is set the SUV redirection is skipped.
    if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
      final Action autoContrastSUV =
          getImageSliceViewer().getActions().getAction("SUVEditMinMax");
      if ((autoContrastSUV != null) && autoContrastSUV.isValid() && autoContrastSUV.isEnabled() &&
          getImageSliceViewer().getDisplayedStudies().getList().stream()
              .anyMatch(element -> element.getImageWindowParam().isMinMaxSUV())) {
        // Redirect to the SUV min/max action when a displayed study uses SUV min/max
        autoContrastSUV.actionPerformed(e);
        return;
      }
    }
    // A null parameter with false applies auto-contrast to the current image only, unlike the
    // whole series action.
    getImageSliceViewer().doImgProcAutoContrast(null, false);
  }

  /**
   * Hidden in orthogonal image windows; any other viewer type keeps it.
   */
  @Override
  public boolean isValid() {
    return !(getImageSliceViewer() instanceof ImageWindow) ||
        !((ImageWindow) getImageSliceViewer()).isOrthoWindow();
  }

  /**
   * Removes the auto-contrast shortcut in SUV min/max mode and restores it otherwise.
   */
  @Override
  public void reevaluateEnabledAction() {
    super.reevaluateEnabledAction();
    // Assumes a current displayed study exists whenever SUV is valid and enabled.
    if (getImageSliceViewer().isSUVValid() && SUVParameters.isSUVEnabled() &&
        getImageSliceViewer().isSUVEnabled() &&
        getImageSliceViewer().getCurrentDisplayedStudy().getImageWindowParam().isMinMaxSUV()) {
      setDefaultAccelerator(null);
    } else {
      setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, 0));
    }
  }

}
