package lorratec.momo;

import java.util.Vector;

/**
 * Base class for IDownloadStrategy implementations, providing
 * getImageIndexesToDownload on top of getImageIndexToDownload and setImageDownloaded.
 * @see IDownloadStrategy
 */
public abstract class AbstractDownloadStrategy implements IDownloadStrategy {

    /**
    * Compute the list of images to download
    * @param id the identifier of the element
    * @param maxNumberOfImages maximum number of images to download
    * @return the list of image indexes to download, ending with -1 when no image is left
    */
    @Override
    public Vector<Integer> getImageIndexesToDownload(String id, int maxNumberOfImages)	
	{
		// Each returned index is marked downloaded at once, so calling this twice never returns
		// the same image.
		Vector<Integer> result = new Vector<Integer>();
		for (int i=0;i<maxNumberOfImages;i++)
		{
			int index = getImageIndexToDownload(id);
			// The -1 terminator is appended only when the strategy runs out before
			// maxNumberOfImages indexes; a full batch has no marker, and a max of zero or less
			// yields an empty vector.
			if (index == -1)
			{
				result.addElement(-1);
				break;
			}
			result.addElement(index);
			setImageDownloaded(id, index);
		}
		return result;	
	}
}
