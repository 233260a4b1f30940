/*
 * Marks the end of a subsequence at the image currently shown, then limits playback to that
 * subsequence's range.
 */
package telvetro.video2.actions;

import java.awt.event.ActionEvent;

import telvetro.video2.gui.VideoControlsPanel;
import telvetro.video2.launchers.TMAbstractVideoController;
import telvetro.video2.model.Subsequence;
import telvetro.video2.model.VideoRecordModel;

public class SubsequenceEndAction extends AbstractImageControlsPanelAction {

  private static final long serialVersionUID = 1L;

  public SubsequenceEndAction(TMAbstractVideoController tmAbstractLauncher, VideoControlsPanel imageControlsPanel) {
    super(tmAbstractLauncher, imageControlsPanel);
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    long currentImageTS = getVideoController().getCurrentImageTS();
    VideoRecordModel recModel = getImageControlsPanel().getVideoRecordModel();
    Subsequence s = getImageControlsPanel().getVideoRecordModel().findSubsequence(currentImageTS);
    if (s == null) {
      s = getImageControlsPanel().getVideoRecordModel().getFirstSubsequence();
    }
    long start = getVideoController().getStartTime();
    long end = currentImageTS;
    // An existing subsequence is edited only while the recording start is negative. Its end moves
    // to the current image, and a start lying past that end resets to the video start; for
    // example, a from of 8000 with an end of 5000 gives a from equal to the start time. Otherwise
    // the recording start is set and a new subsequence spans from the video start to the current
    // image.
    if (s != null && recModel.getRecordingStart() < 0) {
      s.setTo(end);
      if (s.getFrom() > end) {
        s.setFrom(start);
      }
    }
    else {
      recModel.setRecordingStart(getVideoController().getStartTime());
      s = recModel.createSubSequence(getVideoController(), start, end);
    }
    getVideoController().setSequence(s.getFrom(), s.getTo());
  }
}
