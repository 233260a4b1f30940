package lorratec.om.image;

import java.io.RandomAccessFile;

import lorratec.em.image.CodecV7Data;

/**
 * Interface for VideoData.<br>
 * Gives access to the RandomAccessFile of the video file.
 */
public interface VideoData extends CodecV7Data
{	
	/**
	 * Accessor for the video file RandomAccessFile
	 * @return The RandomAccessFile rafVideoFile
	 */
	public RandomAccessFile getRAFVideoFile();
};
