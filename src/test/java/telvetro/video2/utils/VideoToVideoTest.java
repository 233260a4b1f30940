/*
 * Checks VideoToVideo's exports against a small video that the test writes itself with the media
 * writer. Each test builds a 64x48 source of ten frames in a JUnit temporary folder and reads the
 * result back through PlayerFactory.getVideoInfo. The MPEG-2 test checks width and height. The AVI
 * test checks the duration. The subsequence test checks that a cut reaching past the end still
 * finishes and writes something. The tests share no state.
 */
package telvetro.video2.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;

import telvetro.video2.launchers.PlayerFactory;
import telvetro.video2.model.Subsequence;

/**
 * Video export: a video is transcoded to MPEG-2, and the viewer reads the size of the result.
 */
class VideoToVideoTest {

	@Test
	void transcodedVideoKeepsItsSize(@TempDir Path dir) throws Exception {
		File source = dir.resolve("source.mp4").toFile();
		IMediaWriter writer = ToolFactory.makeWriter(source.getAbsolutePath());
		// Stream index 0 is the first stream added, and encodeVideo below writes to it.
		writer.addVideoStream(0, 0, 64, 48);
		for (int i = 0; i < 10; i++) {
			BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = frame.createGraphics();
			g.setColor(Color.WHITE);
			// The 16x16 white square moves 4 pixels right per frame, from x 0 to x 36, so
			// consecutive frames differ.
			g.fillRect(i * 4, 10, 16, 16);
			g.dispose();
			// Frame i is stamped at i*40 ms: 0, 40, …, 360 ms over the ten frames.
			writer.encodeVideo(0, frame, i * 40L, TimeUnit.MILLISECONDS);
		}
		// Closing flushes the encoder and ends the file, which must be complete before toMPEG2
		// reads it.
		writer.close();

		File mpeg2 = VideoToVideo.toMPEG2(source.getAbsolutePath());
		try (RandomAccessFile raf = new RandomAccessFile(mpeg2, "r")) {
			assertTrue(mpeg2.length() > 0);
			VideoInfo info = PlayerFactory.getVideoInfo(raf);
			assertNotNull(info);
			assertEquals(64, info.getWidth());
			assertEquals(48, info.getHeight());
		} finally {
			// Runs whether or not the assertions pass, so the converted file never outlives the
			// test.
			mpeg2.delete();
		}
	}

	/** The duration of the result is the source's: 10 frames of 40 ms. */
	@Test
	void transcodedVideoKeepsItsDuration(@TempDir Path dir) throws Exception {
		File source = makeSource(dir);
		File avi = dir.resolve("result.avi").toFile();

		VideoToVideo.transcode(avi.getAbsolutePath(), source.getAbsolutePath());

		try (RandomAccessFile raf = new RandomAccessFile(avi, "r")) {
			long duration = PlayerFactory.getVideoInfo(raf).getDuration();
			// Ten frames of 40 ms make 400 ms, and the bounds leave 100000 on either side of
			// 400000.
			assertTrue(duration > 300000 && duration < 500000, "duration " + duration);
		}
	}

	/** A subsequence that runs to the end of the video ends the export. */
	@Test
	void subsequenceToTheEndOfTheVideoIsExported(@TempDir Path dir) throws Exception {
		File source = makeSource(dir);
		File target = dir.resolve("subsequence.mpg").toFile();
		Subsequence subsequence = new Subsequence(null);
		subsequence.setFrom(200000);
		// 10000000 lies far past the end of the source, whose length the test above bounds below
		// 500000, so the cut must stop at the end of the video.
		subsequence.setTo(10000000);

		// The export runs in another thread and fails the test after 30 s, so an export that never
		// reaches the end point fails instead of hanging the build.
		boolean done = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> VideoToVideo.transcode(target.getAbsolutePath(),
				source.getAbsolutePath(), List.of(subsequence), new VideoExportProgressModel(), null));

		assertTrue(done);
		assertTrue(target.length() > 0);
	}

	/** 10 frames of 64x48, 40 ms apart. */
	private static File makeSource(Path dir) {
		// Same frames as the first test: a moving white square over a black background, stamped 40
		// ms apart.
		File source = dir.resolve("source.mp4").toFile();
		IMediaWriter writer = ToolFactory.makeWriter(source.getAbsolutePath());
		writer.addVideoStream(0, 0, 64, 48);
		for (int i = 0; i < 10; i++) {
			BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = frame.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(i * 4, 10, 16, 16);
			g.dispose();
			writer.encodeVideo(0, frame, i * 40L, TimeUnit.MILLISECONDS);
		}
		writer.close();
		return source;
	}
}
