/*
 * Adapts the dark theme for high-resolution screens. installTheme runs the parent's installation,
 * then writes MPR colours, toolbar button sizes and a dark icon effects factory into UIManager,
 * replacing any parent entries under the same keys. It reads the viewer and browser toolbar scale
 * percentages into fields and logs an error for each property that is not defined.
 * customizeToolBar depends on those fields, so it has an effect only after installTheme. Frames
 * that are BorneGUI instances use the browser scale; other frames use the viewer scale.
 */
package telvetro.awt;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JToolBar;
import javax.swing.UIManager;

import org.slf4j.Logger;

import lorratec.awt.icon.RoundedIconEffectsFactoryDark;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.thisLorratecApplication;

/**
 * <B>Dark theme for high-resolution screens.</b> The toolbar buttons are scaled by the viewer and browser scale
 * properties.
 */
public class LorratecPlasticXpDarkKnightBWTheme extends LorratecPlasticXpDarkKnightTheme {

  /**
   * Static logger taken from the default logger factory. Here it only reports undefined scale
   * properties.
   */
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  // User defined properties
  private int toolbarViewerScale;
  /**
   * Both scale fields stay 0 until installTheme runs. A value of 0 is not positive, so
   * customizeToolBar skips scaling before installation.
   */
  private int toolbarBrowserScale;
  String propViewer = "toolbarViewerScalePercent";
  String propBrowser = "toolbarBrowserScalePercent";

  // ----------------------------------------------------------------------------
  @Override
  public void installTheme() {
    // call the default look and feel with its parameter
    super.installTheme();

    // Change some parameters for high resolution screens
    UIManager.put("Lorratec.HighResolution", true);

    String propViewer = "toolbarViewerScalePercent";
    // A fallback of -1 keeps scaling disabled for an undefined property, because customizeToolBar
    // only applies positive values. The value is read before the isPropertyDefined check, and that
    // check only logs the missing property.
    toolbarViewerScale = thisLorratecApplication.getIntProperty(propViewer, -1);
    if (!thisLorratecApplication.isPropertyDefined(propViewer)) {
      LOGGER.error(getClass().getName() + ": " + propViewer + " property not defined");
    }

    String propBrowser = "toolbarBrowserScalePercent";
    toolbarBrowserScale = thisLorratecApplication.getIntProperty(propBrowser, -1);
    if (!thisLorratecApplication.isPropertyDefined(propBrowser)) {
      LOGGER.error(getClass().getName() + ": " + propBrowser + " property not defined");
    }

    // These are written after the parent's installation, so they take precedence over any colours
    // it stored under the same keys.
    UIManager.put("Lorratec.MPR.axialColor", Color.GREEN);
    UIManager.put("Lorratec.MPR.sagittalColor", Color.CYAN);
    UIManager.put("Lorratec.MPR.coronalColor", Color.YELLOW);
    UIManager.put("Lorratec.MPR.nativeColor", Color.GRAY);
    UIManager.put("Lorratec.MPR.reconstructionColor", Color.WHITE);
    UIManager.put("Lorratec.MPR.3D", Color.ORANGE);

    UIManager.put("Lorratec.Toolbar.button.size", new Dimension(50, 50));
    UIManager.put("Lorratec.SingleToolbar.buttonWithText.size", new Dimension(110, 110));
    UIManager.put("Lorratec.SingleToolbar.buttonWithoutText.size", new Dimension(92, 92));
    // The dark icon effects factory is installed with true. The night blue base theme uses the
    // light factory with false.
    UIManager.put("Lorratec.Toolbar.EffectsFactory", new RoundedIconEffectsFactoryDark(true));

  }

  // ----------------------------------------------------------------------------
  /**
   * Configurations particulières pour les toolbars en fonction de l'origine de celles-ci
   */
  @Override
  public void customizeToolBar(Frame parent, JToolBar toolbar) {
    // The parent's toolbar customisation runs first, and the scale client properties are then
    // added on top of it.
    super.customizeToolBar(parent, toolbar);

    int toolbarScale;
    if (parent instanceof BorneGUI) {
      toolbarScale = toolbarBrowserScale;
    }
    else {
      toolbarScale = toolbarViewerScale;
    }

    // For example, a value of 125 stores Integer 125 as the button scale and enables icon
    // autoscale. A value of -1, 0 or exactly 100 adds no client properties.
    if ((toolbarScale > 0) && (toolbarScale != 100)) {
      toolbar.putClientProperty("lorratec.toolbar.button.scale", Integer.valueOf(toolbarScale));
      toolbar.putClientProperty("lorratec.toolbar.button.icon.autoscale", Boolean.TRUE);
    }

  }

}
