package lorratec.util.scanner;

import java.util.List;

import lorratec.worklist.WkObject;

/**
 * A scanner driven by the scanning order: it is given the worklist the scan belongs to, then woken
 * up to acquire the image.
 */
public interface IScanner {

	/**
	 * Prepares the scanner before its first scan.
	 */
	void init();

	/**
	 * @param worklist the worklist entries the next scan belongs to
	 */
	void setWorklist(List<WkObject> worklist);

	/**
	 * Starts the acquisition of the scan ordered by {@link #setWorklist(List)}.
	 */
	void notifyThread();

	/**
	 * @return true when the scanner can acquire an image
	 */
	boolean isReady();
}
