package telvetro.video2.launchers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.video.ConverterFactory;

import telvetro.video2.threads.PlayingThread;
import telvetro.video2.utils.VideoImagePixelRaster;

/**
 * Video decoding for the viewer, without a window: PlayerFactory builds the controller, a PlayingThread on its
 * container decodes the frames one by one, and each frame is turned into an image through VideoImagePixelRaster
 * as VideoImageWindowSlice does. The controller's play() is not used: its timed task needs the VideoImageWindow
 * (getDuration reads the window's DICOM header).
 */
class PlayerFactoryPlaybackTest {

	private static final int FRAMES = 10;

	@Test
	void decodedFramesHaveTheVideoSizeAndComeInOrder(@TempDir Path dir) throws Exception {
		File video = dir.resolve("square.mp4").toFile();
		IMediaWriter writer = ToolFactory.makeWriter(video.getAbsolutePath());
		// Stream 0, index 0, 64x48. The container format follows the .mp4 extension.
		writer.addVideoStream(0, 0, 64, 48);
		for (int i = 0; i < FRAMES; i++) {
			BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = frame.createGraphics();
			g.setColor(Color.WHITE);
			// The square moves 4 pixels right per frame, so frame i starts at x = 4*i (frame 9 at
			// 36).
			g.fillRect(i * 4, 10, 16, 16);
			g.dispose();
			// Frames are 40 ms apart, which is 25 frames per second.
			writer.encodeVideo(0, frame, i * 40L, TimeUnit.MILLISECONDS);
		}
		writer.close();

		TMAbstractVideoController controller = PlayerFactory.getPlayer(video, true);
		List<BufferedImage> frames = new ArrayList<>();
		try {
			assertTrue(controller instanceof TMRafVideoController);
			assertEquals(64, controller.getVideoWidth());
			assertEquals(48, controller.getVideoHeight());

			PlayingThread decoder = new PlayingThread(controller.container, controller.containerIdentifier,
					controller.videoStreamId, controller.videoCoder, controller.resampler, controller, true);
			try {
				// One attempt beyond FRAMES, so an extra decoded frame would fail the size check.
				// An incomplete picture marks the end of the stream.
				for (int i = 0; i <= FRAMES; i++) {
					IVideoPicture picture = decoder.getNextPicture(0);
					if (!picture.isComplete()) {
						break;
					}
					frames.add(new VideoImagePixelRaster(picture, controller.getDisplayAspectRatio()).getImage());
				}
			} finally {
				// Released inside the outer try, before the controller closes the container this
				// thread reads from.
				decoder.releaseResources();
			}
		} finally {
			controller.doFileCloseOperations();
		}

		assertEquals(FRAMES, frames.size());
		for (int i = 0; i < FRAMES; i++) {
			BufferedImage image = frames.get(i);
			assertEquals(64, image.getWidth());
			assertEquals(48, image.getHeight());
			int x = squareLeft(image);
			// Lossy coding can blur the square's edge, so one pixel of slack is allowed.
			assertTrue(Math.abs(x - i * 4) <= 1, "frame " + i + ": square at " + x);
		}
	}

	/** A 16:9 frame drawn into a cell wider than the video, as VideoRenderedImage does, fills the cell's height. */
	@Test
	void frameFillsTheHeightOfAWiderCell() {
		IVideoPicture picture = ConverterFactory.createConverter("XUGGLER-BGR-24", IPixelFormat.Type.BGR24, 64, 36)
				.toPicture(new BufferedImage(64, 36, BufferedImage.TYPE_3BYTE_BGR), 0);

		// The 100x50 cell is wider than 16:9, so the height limits: 50 * 16 / 9 = 88.9, giving a
		// width of 88.
		BufferedImage image = new VideoImagePixelRaster(picture, IRational.make(16, 9)).getBufferedImage(100, 50);

		assertNotNull(image);
		assertEquals(88, image.getWidth());
		assertEquals(50, image.getHeight());
	}

	/** Leftmost bright column in the middle row of the square. */
	private static int squareLeft(BufferedImage image) {
		for (int x = 0; x < image.getWidth(); x++) {
			// Row 18 lies inside the square (rows 10 to 25) in every frame.
			int rgb = image.getRGB(x, 18);
			// Mean of red, green and blue. Above 128 counts as the white square.
			int luma = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
			if (luma > 128) {
				return x;
			}
		}
		// No bright column gives -1, which fails the position check.
		return -1;
	}
}
