package lorratec.momo;

import java.util.Vector;

/**
 * This interface describes the features needed by a class 
 * implementing an elaborate download strategy
 */
public interface IDownloadStrategy {
	/**
	 * Update the data relative to an element. This method has to be called as soon as the number
	 * of image is known, before the call to getImageIndexesToDownload(String elementId, int previewNumber)
	 * @param elementId The ObjectInterface Id, as stored in ucs2d
	 * @param nbImages The number of images in the image
	 */
	public void setNbImages(String elementId, int nbImages); 
	
	/**
	 * After the ObjectInterface is finished, this method has to be called to 
	 * update the data relative to the different images already downloaded in the
	 * element concerned.
	 * @param elementId The ObjectInterface Id, as stored in ucs2d
	 * @param imageIndex The index of the image that has just been downloaded, starting from 0
	 */
	public void setImageDownloaded(String elementId, int imageIndex);
	
	/**
	 * After the ObjectInterface is finished, this method has to be called with
	 * itself as parameter, to get the next image to download in the current element
	 * @param elementId The ObjectInterface Id, as stored in ucs2d
	 * @return The index of the requested image
	 */
	public int getImageIndexToDownload(String elementId); 
	
	/**
	 * After the ObjectInterface is finished, this method has to be called with
	 * itself as parameter, to get the next image index to download in the current element
	 * @param elementId The ObjectInterface Id, as stored in ucs2d
	 * @return The index of the next requested image
	 */
	public int getNextImageIndexToDownload(String elementId);
	
	/**
	 *  After the InitOfImages request is received by the workflow, and the {@link #setNbImages(String, int)} has been called
	 *  this image should be called by the workflow to know the list of images that should start being downloaded.
	 *  For instance, if a download strategy has a preview number of 3 images, the list of requested images should
	 *  be something like {0,31,15} while the number of images is 32.
	 * @param elementId The elementListId of the current InstantiatedEl
	 * @param previewNumber The number of preview images for that strategy
	 * @return The list of indexes to be downloaded at startup
	 */
	public Vector<Integer> getImageIndexesToDownload(String elementId, int previewNumber);
}
