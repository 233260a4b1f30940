/*
 * Writes a short 80 by 60 MP4 with a moving white square, transcodes it to AVI, and reads the
 * result's video info through PlayerFactory to check that width and height are unchanged.
 */
package telvetro.video2.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;

import telvetro.video2.launchers.PlayerFactory;

/**
 * The transcoding tool: an MP4 file becomes an AVI file (the destination's extension gives its format) of the same size.
 */
class TranscodeAudioAndVideoTest {

	@Test
	void mp4BecomesAviOfTheSameSize(@TempDir Path dir) throws Exception {
		File source = dir.resolve("source.mp4").toFile();
		IMediaWriter writer = ToolFactory.makeWriter(source.getAbsolutePath());
		writer.addVideoStream(0, 0, 80, 60);
		for (int i = 0; i < 10; i++) {
			BufferedImage frame = new BufferedImage(80, 60, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = frame.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(i * 5, 20, 16, 16);
			g.dispose();
			// Frames are 40 ms apart, and the square moves 5 pixels right on each one.
			writer.encodeVideo(0, frame, i * 40L, TimeUnit.MILLISECONDS);
		}
		// Closing the writer finishes the MP4 file before the transcoder opens it.
		writer.close();
		File avi = dir.resolve("result.avi").toFile();

		// Only the .avi extension of the destination tells the transcoder which format to write.
		TranscodeAudioAndVideo.transcode(source.getAbsolutePath(), avi.getAbsolutePath());

		try (RandomAccessFile raf = new RandomAccessFile(avi, "r")) {
			VideoInfo info = PlayerFactory.getVideoInfo(raf);
			// A null result would mean PlayerFactory could not read the AVI as a video at all.
			assertNotNull(info);
			assertEquals(80, info.getWidth());
			assertEquals(60, info.getHeight());
		}
	}
}
