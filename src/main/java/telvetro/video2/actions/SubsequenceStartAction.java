/*
 * Moves the start of a subsequence to the frame now shown and narrows playback to it. The
 * subsequence containing the current timestamp is used, or the first one when none contains it. It
 * is edited only when no recording start is set (a negative value). Otherwise the current
 * timestamp becomes the recording start and a new subsequence runs from it to the video's end.
 */
package telvetro.video2.actions;

import java.awt.event.ActionEvent;

import telvetro.video2.gui.VideoControlsPanel;
import telvetro.video2.launchers.TMAbstractVideoController;
import telvetro.video2.model.Subsequence;
import telvetro.video2.model.VideoRecordModel;

public class SubsequenceStartAction extends AbstractImageControlsPanelAction {

	private static final long serialVersionUID = 1L;

	public SubsequenceStartAction(TMAbstractVideoController tmAbstractLauncher, VideoControlsPanel imageControlsPanel) {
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

		long start = currentImageTS;
		// The video's end, e.g. startTime 1000 plus duration 5000 gives 6000.
		long end = getVideoController().getStartTime() + getVideoController().getDuration();
		if (s != null && recModel.getRecordingStart() < 0) {
			s.setFrom(start);
			// If the new start lies after the old end, the end is moved to startTime + duration,
			// as used for a new subsequence.
			if (s.getTo() < start) {
				end = getVideoController().getStartTime() + getVideoController().getDuration();
				s.setTo(end);
			}

		} else {
			// Taken when no subsequence exists or a recording start is already set, even if s was
			// found.
			recModel.setRecordingStart(currentImageTS);
			s = recModel.createSubSequence(getVideoController(), start, end);
		}
		getVideoController().setSequence(s.getFrom(), s.getTo());
	}

}
