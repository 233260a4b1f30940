/*
 * Steps the video forward one image. If playback is running, it is paused first and the play/pause
 * button's icon is switched to the play image so the button matches the paused state; then the
 * controller is asked for the next image.
 */
package telvetro.video2.actions;

import java.awt.event.ActionEvent;

import lorratec.awt.ImageIconManager;

import telvetro.video2.gui.VideoControlsPanel;
import telvetro.video2.launchers.TMAbstractVideoController;

public class NextImageAction extends AbstractImageControlsPanelAction {

  private static final long serialVersionUID = 1L;

  public NextImageAction(TMAbstractVideoController tmAbstractLauncher, VideoControlsPanel imageControlsPanel) {
    super(tmAbstractLauncher, imageControlsPanel);
  }

  public void actionPerformed(ActionEvent e) {
    if (getVideoController().isPlaying()) {
      getVideoController().pause();
      imageControlsPanel.getPlayPauseButton().setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoPlay.png"));
    }
    
    getVideoController().nextImage();
  }
}
