/*
 * Adapts the night blue theme for high-resolution screens. installTheme first runs the parent's
 * installation, then writes its own MPR colours, larger toolbar button sizes and icon effects
 * factory into UIManager, replacing the parent's values under the same keys. It also reads two
 * percentage scale properties into fields. customizeToolBar reads those fields, so its scaling
 * only takes effect after installTheme has run. Toolbars of a BorneGUI frame use the browser
 * scale, and all other frames use the viewer scale.
 */
package telvetro.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JToolBar;
import javax.swing.UIManager;

import lorratec.awt.icon.RoundedIconEffectsFactoryLight;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

/**
 * <B>Night blue theme for high-resolution screens.</b> The toolbar buttons are scaled by the viewer and browser scale
 * properties.
 */
public class LorratecPlasticXpBWTheme extends LorratecPlasticXpDarkTheme {

  // User defined properties
  private int toolbarViewerScale;
  /**
   * Holds -1 when the property is unset. Any value that is not positive disables scaling in
   * customizeToolBar.
   */
  private int toolbarBrowserScale;

  // ----------------------------------------------------------------------------
  @Override
  public void installTheme() {
    // call the default look and feel with its parameter
    super.installTheme();

    // Surcharge certains paramètre pour une utilisation sur un écran haute résolution
    UIManager.put("Lorratec.HighResolution", true);

    String propViewer = "toolbarViewerScalePercent";
    // The fallback of -1 keeps scaling off when the property is missing. The isPropertyDefined
    // check that follows only records the gap as an error; it does not change the value read here.
    toolbarViewerScale = thisLorratecApplication.getIntProperty(propViewer, -1);
    if (!thisLorratecApplication.isPropertyDefined(propViewer)) {
      System_Out_Display.addSaveError(getClass().getName() + ": " + propViewer + " property not defined");
    }

    String propBrowser = "toolbarBrowserScalePercent";
    toolbarBrowserScale = thisLorratecApplication.getIntProperty(propBrowser, -1);
    if (!thisLorratecApplication.isPropertyDefined(propBrowser)) {
      System_Out_Display.addSaveError(getClass().getName() + ": " + propBrowser + " property not defined");
    }

    // These puts run after super.installTheme(), so they overwrite the parent's entries. For
    // example, the sagittal colour becomes cyan instead of the parent's blue.
    UIManager.put("Lorratec.MPR.axialColor", Color.GREEN);
    UIManager.put("Lorratec.MPR.sagittalColor", Color.CYAN);
    UIManager.put("Lorratec.MPR.coronalColor", Color.YELLOW);
    UIManager.put("Lorratec.MPR.reconstructionColor", Color.WHITE);
    UIManager.put("Lorratec.MPR.3D", Color.ORANGE);

    // These sizes replace the parent's 66x66 and 50x50 single-toolbar sizes. They only win because
    // they are written after the super call.
    UIManager.put("Lorratec.Toolbar.button.size", new Dimension(50, 50));
    UIManager.put("Lorratec.SingleToolbar.buttonWithText.size", new Dimension(110, 110));
    UIManager.put("Lorratec.SingleToolbar.buttonWithoutText.size", new Dimension(92, 92));
    UIManager.put("Lorratec.Toolbar.EffectsFactory", new RoundedIconEffectsFactoryLight(true));

  }

  // ----------------------------------------------------------------------------
  /**
   * Configurations particulières pour les toolbars en fonction de l'origine de celles-ci
   */
  @Override
  public void customizeToolBar(Frame parent, JToolBar toolbar) {
    // The parent hook runs first and does nothing in the night blue theme. The scale client
    // properties are then added on top.
    super.customizeToolBar(parent, toolbar);

    int toolbarScale;
    if (parent instanceof BorneGUI) {
      toolbarScale = toolbarBrowserScale;
    }
    else {
      toolbarScale = toolbarViewerScale;
    }

    // Scaling is applied only for a positive value other than 100. For example, 150 stores Integer
    // 150 as the button scale and turns on icon autoscale. A value of -1, 0 or exactly 100 leaves
    // the toolbar unchanged.
    if ((toolbarScale > 0) && (toolbarScale != 100)) {
      toolbar.putClientProperty("lorratec.toolbar.button.scale", Integer.valueOf(toolbarScale));
      toolbar.putClientProperty("lorratec.toolbar.button.icon.autoscale", Boolean.TRUE);
    }

  }

}
