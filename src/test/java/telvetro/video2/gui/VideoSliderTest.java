package telvetro.video2.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.jupiter.api.Test;

import telvetro.video2.launchers.TMAbstractVideoController;
import telvetro.video2.model.Subsequence;

/**
 * The slider of a video window: the bounds of a subsequence marked on it are dragged with the mouse.
 */
class VideoSliderTest {

	@Test
	void draggedSubsequenceStartFollowsTheMouse() {
		TMAbstractVideoController controller = new TMAbstractVideoController(new File("video.mpg"), null, null, true) {
			@Override
			protected void openContainer() {
			}
		};
		Subsequence subsequence = new Subsequence(controller);
		subsequence.setFrom(20_000_000);
		subsequence.setTo(60_000_000);
		controller.getVideoRecordModel().addSubsequence(subsequence);
		// 0..100 s on a track of 200 pixels between the borders (9 and 10): the start is drawn at x = 49
		VideoSlider slider = new VideoSlider(controller, 0, 100_000_000, 0);
		slider.setSize(219, 40);

		slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 49, 20, 1, false, MouseEvent.BUTTON1));
		slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 109, 20, 0, false, MouseEvent.BUTTON1));
		slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0, 0, 109, 20, 1, false, MouseEvent.BUTTON1));

		assertEquals(50_000_000, subsequence.getFrom());
		assertEquals(60_000_000, subsequence.getTo());
	}
}
