package lorratec.momo;

/**
 * Class defining a strategy where the images are downloaded in the same order as they are in the list
 * @see IDownloadStrategy
 */
public class BasicDownloadStrategy extends AbstractDownloadStrategy {
    
    /**
     * Number of images in the image list
     */
    int nbImages = -1;

    /**
     * The last downloaded image index
     * Note: this index value sets to -1 means no image has been downloaded
     */
    int lastDownloadedImage = -1;

    
    /**
     * @see IDownloadStrategy#getImageIndexToDownload
     */
    @Override
    public int getImageIndexToDownload(String elId)	{	
		// Indexes run from 0 to nbImages-1 in order; with nbImages still at -1 nothing is ever
		// offered.
		if (lastDownloadedImage < nbImages - 1)
	    {
				return lastDownloadedImage + 1;
	    }
		return -1;
    }

    /**
    * @see IDownloadStrategy#getNextImageIndexToDownload
    */
    @Override
    public int getNextImageIndexToDownload(String elId)	{
		// Looks one image past the next one, e.g. with 5 images and image 2 downloaded this
		// returns 4.
		if (lastDownloadedImage < nbImages - 2)
		{
			return lastDownloadedImage + 2;
		}
		return -1;
    }

    /**
    * @see IDownloadStrategy#setNbImages
    */
    @Override
    public void setNbImages(String elId, int nbImages)
	{
		this.nbImages = nbImages;
    }

    /**
    * @see IDownloadStrategy#setImageDownloaded
    */
    @Override
    public void setImageDownloaded(String elId, int imageIndex)
	{
		// Ignores imageIndex and only moves the cursor forward, capped at the last image.
		if (lastDownloadedImage < nbImages-1)
			lastDownloadedImage++;		
    }
}
