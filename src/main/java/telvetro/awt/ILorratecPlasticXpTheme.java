/*
 * Declares the hooks a theme provides: installing its UIManager settings, adjusting a frame's
 * toolbar or menu bar, and choosing its icon directory.
 */
package telvetro.awt;

import java.awt.Frame;
import java.io.File;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

public interface ILorratecPlasticXpTheme {

  public void installTheme();

  public void customizeToolBar(Frame parent, JToolBar toolbar);

  public void customizeMenuBar(Frame parent, JMenuBar menu);

  public File getIconsPath(File defaultIconsPath);
}
