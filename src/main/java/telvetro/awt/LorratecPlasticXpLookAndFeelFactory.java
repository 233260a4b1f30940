/*
 * Builds the list of selectable Plastic XP look and feels, each pairing an identifier, a
 * translated display name and a theme instance. On Windows the list is created on the first call
 * and kept in the inherited lookAndFeels field, so later calls return that same Vector. On any
 * other OS a new empty Vector is returned on every call. The two high-resolution themes are added
 * only when tmr.isTmrHE() is true and some screen exceeds a pixel-area threshold.
 */
package telvetro.awt;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.Vector;

import lorratec.awt.ILookAndFeelFactory;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class LorratecPlasticXpLookAndFeelFactory extends DefaultPlasticXpLookAndFeel implements ILookAndFeelFactory {

  // ----------------------------------------------------------------------------
  /**
   * Lorratec Look and Feel factory thèmes
   * 
   * @return the available look and feels
   */
  @Override
  public Vector getLookAndFeels() {

    // The empty Vector is returned before the cached field is checked, so the non-Windows case
    // never fills the cache.
    if (!thisLorratecApplication.isWindowsOs()) {
      // This LorratecLookAndFeel use Windows theme. We have to be sure we are under a Windows OS
      return new Vector();
    }

    // Created lazily, so the translations and the screen sizes below are read only on the first
    // call.
    if (lookAndFeels == null) {
      // the host is windows OS lets go!
      lookAndFeels = new Vector();
      lookAndFeels.addElement(new LorratecPlasticXpLookAndFeel( //
          "plasticxp", Language.translate("Gray clouds"), new LorratecPlasticXpTheme()));
      lookAndFeels.addElement(new LorratecPlasticXpLookAndFeel( //
          "plasticxpdark", Language.translate("Night blue"), new LorratecPlasticXpDarkTheme()));
      lookAndFeels.addElement(new LorratecPlasticXpLookAndFeel( //
          "darkknight", Language.translate("Dark theme"), new LorratecPlasticXpDarkKnightTheme()));
      if (tmr.isTmrHE()) {
        // Theme with bigger buttons
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        // The largest single screen area decides. Screens are compared one by one, not summed.
        int maxSize = 0;
        for (GraphicsDevice g : gs) {
          DisplayMode dm = g.getDisplayMode();
          maxSize = Math.max(maxSize, dm.getWidth() * dm.getHeight());
        }
        // The threshold is 1,920,000 pixels. A 1920x1080 screen (2,073,600) adds both
        // high-resolution themes, while 1920x1000 exactly or 1680x1050 (1,764,000) does not.
        if (maxSize > (1920 * 1000)) {
          lookAndFeels.addElement(new LorratecPlasticXpLookAndFeel( //
              "plasticxpbw", Language.translate("Night blue (high-res screens)"), new LorratecPlasticXpBWTheme()));
          lookAndFeels.addElement(new LorratecPlasticXpLookAndFeel( //
              "darkknightbw", Language.translate("Dark theme (high-res screens)"), new LorratecPlasticXpDarkKnightBWTheme()));
        }
      }
    }
    return lookAndFeels;
  }

}
