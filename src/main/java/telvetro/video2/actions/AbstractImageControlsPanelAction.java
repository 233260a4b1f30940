/*
 * Serves as the base for the video control buttons: each action keeps the video controller it
 * drives and the controls panel it belongs to, and subclasses supply only actionPerformed.
 */
package telvetro.video2.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import telvetro.video2.gui.VideoControlsPanel;
import telvetro.video2.launchers.TMAbstractVideoController;

public abstract class AbstractImageControlsPanelAction extends AbstractAction {
  private static final long serialVersionUID = 1L;
  protected TMAbstractVideoController             tmAbstractLauncher;
  protected VideoControlsPanel            imageControlsPanel;
  
  public AbstractImageControlsPanelAction(TMAbstractVideoController tmAbstractLauncher, VideoControlsPanel imageControlsPanel) {
    setTmAbstractLauncher(tmAbstractLauncher);
    setImageControlsPanel(imageControlsPanel);
  }
  
  /**
   * The setters are private, so both references are fixed once the constructor has run; a null
   * argument is stored as given, since nothing here checks it.
   */
  private void setTmAbstractLauncher(TMAbstractVideoController tmAbstractLauncher) {
    this.tmAbstractLauncher = tmAbstractLauncher;
  }
  
  public TMAbstractVideoController getVideoController() {
    return tmAbstractLauncher;
  }
  
  private void setImageControlsPanel(VideoControlsPanel imageControlsPanel) {
    this.imageControlsPanel = imageControlsPanel;
  }

  public VideoControlsPanel getImageControlsPanel() {
    return imageControlsPanel;
  }

  public abstract void actionPerformed(ActionEvent event);
}
