package telvetro.video2.launchers;

/**
 * This is the Exception that is thrown when the video should try to be
 * transcode before being read.
 * 
 */
public class TryTranscodingException extends Exception {

	/**
	 * serial Version UID
	 */
	private static final long serialVersionUID = 391403503554463188L;
}
