/*
 * Logs an opened Xuggler container through the video logger: one summary line with its format,
 * stream count, duration, start time and file size, then one line per stream with its codec type
 * and name, plus size, pixel type and frame rate for video streams.
 */
package telvetro.video2.launchers;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IStreamCoder;

import org.slf4j.Logger;

/**
 * Logs what a media container holds: its format, duration and size, and the codec of each stream.
 */
public class GetContainerInfo {

	private static final Logger VIDEO_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_VIDEO);

	/**
	 * Not instantiable; the class only offers a static method.
	 */
	private GetContainerInfo() {
	}

	/**
	 * @param container an opened container
	 * @param containerName the name shown for the container (usually its file)
	 */
	public static void printInfo(IContainer container, String containerName) {
		// A null container is reported on one line instead of being read.
		if (container == null) {
			VIDEO_LOGGER.info("Video container '" + containerName + "': none");
			return;
		}
		int numStreams = container.getNumStreams();
		// Xuggler gives duration and start time in microseconds; a null container format is shown
		// as unknown.
		VIDEO_LOGGER.info("Video container '" + containerName + "': "
				+ (container.getContainerFormat() != null ? container.getContainerFormat().getInputFormatLongName() : "unknown format")
				+ ", " + numStreams + " stream(s), duration " + container.getDuration() + " us, start time "
				+ container.getStartTime() + " us, file size " + container.getFileSize() + " bytes");
		for (int i = 0; i < numStreams; i++) {
			IStreamCoder coder = container.getStream(i).getStreamCoder();
			StringBuilder sb = new StringBuilder("  stream #" + i + ": " + coder.getCodecType());
			ICodec codec = coder.getCodec();
			// A null codec is logged as unknown rather than dereferenced.
			sb.append(", codec ").append(codec != null ? codec.getName() : "unknown");
			// Picture size, pixel type and frame rate are only read for video streams.
			if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO) {
				sb.append(", ").append(coder.getWidth()).append("x").append(coder.getHeight());
				sb.append(", pixel type ").append(coder.getPixelType());
				sb.append(", frame rate ").append(coder.getFrameRate());
			}
			VIDEO_LOGGER.info(sb.toString());
		}
	}
}
