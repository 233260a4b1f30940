package telvetro.video2.utils;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IRational;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

/**
 * Writes a video file from a sequence of images of the same size, one frame per image at a fixed
 * frame rate. The codec is guessed from the target file name.
 */
public class ImagesToVideo {

	private final IMediaWriter writer;
	private final int width;
	private final int height;
	private final IRational frameRate;
	private long frameCount = 0;

	public ImagesToVideo(int width, int height, IRational frameRate, String targetFile) {
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		writer = ToolFactory.makeWriter(targetFile);
		// The codec is guessed from the extension of targetFile.
		ICodec codec = ICodec.guessEncodingCodec(null, null, targetFile, null, ICodec.Type.CODEC_TYPE_VIDEO);
		// Stream index 0 and id 0. appendImage encodes into index 0.
		writer.addVideoStream(0, 0, codec, frameRate, width, height);
	}

	/**
	 * Appends the image as the next frame; it is converted to the 24-bit BGR layout the encoder
	 * takes and drawn at the size of the video.
	 */
	public void appendImage(BufferedImage image) {
		BufferedImage frame = image;
		// Any other type or size is redrawn into a new frame, stretched to width x height without
		// keeping the aspect ratio.
		if (image.getType() != BufferedImage.TYPE_3BYTE_BGR || image.getWidth() != width || image.getHeight() != height) {
			frame = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = frame.createGraphics();
			try {
				g.drawImage(image, 0, 0, width, height, null);
			} finally {
				g.dispose();
			}
		}
		// Frame n starts at n / frameRate seconds.
		long timeStamp = frameCount * 1000000L * frameRate.getDenominator() / frameRate.getNumerator();
		// timeStamp example: at 25/1, frame 50 is at 50 * 1000000 * 1 / 25 = 2000000 us.
		// Multiplying before dividing keeps 30000/1001 exact to the microsecond, putting frame 1
		// at 33366 us. The numerator must not be zero.
		writer.encodeVideo(0, frame, timeStamp, TimeUnit.MICROSECONDS);
		frameCount++;
	}

	/**
	 * Writes what is left in the encoder and closes the file.
	 */
	public void closeStreams() {
		// flush comes before close so that buffered frames reach the file.
		writer.flush();
		writer.close();
	}
}
