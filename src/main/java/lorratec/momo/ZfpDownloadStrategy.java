package lorratec.momo;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

import org.slf4j.Logger;

/**
 * Tracks which images of one document were handed out. An image is marked when its index is
 * returned, not when its download completes. elId is ignored.
 */
public class ZfpDownloadStrategy implements IDownloadStrategy, Serializable
{
	private static final Logger DECOMPRESSION_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DECOMPRESSION);
	
	private boolean[] downloadedImages = null;
	private int nextImageNeeded = -1;
	
/*----------------------------------------------------------*/
	public void setNbImages(final String elId, final int nbImages)
	{
		downloadedImages = new boolean[nbImages];
		Arrays.fill(downloadedImages, false);
		if (DECOMPRESSION_LOGGER.isDebugEnabled())
			DECOMPRESSION_LOGGER.debug("ZfpDownloadStrategy.setNbImages("+nbImages+")");
	}
/*----------------------------------------------------------*/
	public int getImageIndexToDownload(final String elId)
	{
		for (int i = 0; i < downloadedImages.length; i++)
		{
			if (!downloadedImages[i])
			{
				downloadedImages[i] = true;
				return i;
			}
		}
		return -1;
	}
/**
 * Remember that an image has been downloaded.
 * 
 * @param elId : the id of the downloaded image.
 * @param imageIndex : the index in zfp document of the image downloaded.
 */
	public void setImageDownloaded(final String elId, final int imageIndex)
	{
		if ((downloadedImages != null) && (imageIndex >= 0) && (imageIndex < downloadedImages.length))
			downloadedImages[imageIndex] = true;
	}

	public int getNextImageIndexToDownload(final String elId)
	{
		return -1;
	}

/**
 * @param id : the id of the InstantiatedEl.
 * @param maxNumberOfImages : the maximum number of indexes to return.
 * @return Vector : a vector of index of slices to download, ordered.
 */
	public Vector<Integer> getImageIndexesToDownload(final String id, final int maxNumberOfImages)
	{
		final Vector<Integer> result = new Vector<Integer>();
		// Starts from the hinted index, then wraps to 0. The hint is reset, so it applies to one
		// call only. With 10 images, hint 7 and max 5, the result is 7,8,9,0,1.
		final int firstImage = (nextImageNeeded>=0?nextImageNeeded:0);
		nextImageNeeded = 0;
		for (int i = firstImage; i < downloadedImages.length; i++)
		{
			if (!downloadedImages[i])
			{
				result.addElement(i);
				downloadedImages[i] = true;
				if (result.size() == maxNumberOfImages) break;
			}
		}
		if (firstImage > 0 && result.size() < maxNumberOfImages)
		{
			for (int i = 0; i < downloadedImages.length; i++)
			{
				if (!downloadedImages[i])
				{
					result.addElement(i);
					downloadedImages[i] = true;
					if (result.size() == maxNumberOfImages) break;
				}
			}
		}
		// -1 marks that nothing remains, e.g. [4,5,-1]. A max of 0 or less returns every remaining
		// image and no -1.
		if (result.size() < maxNumberOfImages)
			result.addElement(-1);
		
		if (DECOMPRESSION_LOGGER.isDebugEnabled())
			DECOMPRESSION_LOGGER.debug("ZfpDownloadStrategy: returning image indexes "+result);
		
		return result;
	}

/**
 * Remember the next image the user will need.
 * 
 * @param id : the id of the downloaing InstantiatedEl.
 * @param imageIndex : the index in the downloading document of the next image needed.
 */
	public void setNextimageIndexNeeded(final String id, final int imageIndex)
	{
		if (DECOMPRESSION_LOGGER.isDebugEnabled())
			DECOMPRESSION_LOGGER.debug("ZfpDownloadStrategy: request for next image to be "+imageIndex);

		// Out-of-range hints are ignored.
		if ((downloadedImages != null) && (imageIndex >= 0) && (imageIndex < downloadedImages.length))
			nextImageNeeded = imageIndex;
	}
}
