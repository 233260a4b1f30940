package lorratec.momo;

import java.util.HashMap;
import java.util.Map;

/**
 * Class defining a strategy where the images are not downloaded in the order they are sent but with an interleave image order.
 * The goal is to prioritize to first download images spread on the set of images to download.
 *
 * @see IDownloadStrategy
 */
public class CombDownloadStrategy extends AbstractDownloadStrategy {

    /**
     * Map of the ordered Image index stored per element Id
     */
    private Map<String,int[]> orderedImageIndexesPerElement = new HashMap<String, int[]>();

    /**
     * Map of the number of images to download stored per element Id
     */
    private Map<String,Integer> nbImagesPerElement = new HashMap<String,Integer>();

    /**
     * Map of the position in the ordered image list to download stored per element Id
     */
    private Map<String,Integer> currentImagePerElement = new HashMap<String,Integer>();


     /**
     * @see IDownloadStrategy#getImageIndexToDownload
     */
     @Override
     public int getImageIndexToDownload(String elId)
	{
		
		// An element never passed to setNbImages has no entries, so it gets -1.
		if (nbImagesPerElement.get(elId) == null)
			return -1;
		if (currentImagePerElement.get(elId) == null)
			return -1;
		if (orderedImageIndexesPerElement.get(elId) == null)
			return -1;
		
		int nbImages = nbImagesPerElement.get(elId);
		int currentImageIndex = currentImagePerElement.get(elId);
		int[] orderedImageIndexes = orderedImageIndexesPerElement.get(elId);
		// currentImageIndex counts images handed out in comb order, not an image index.
		if (currentImageIndex < nbImages)
		{
			return orderedImageIndexes[currentImageIndex];
		}
		return -1;
    
     }

    /**
     * @see IDownloadStrategy#getNextImageIndexToDownload
     */
     @Override
     public int getNextImageIndexToDownload(String elId) 
	{	
		if (nbImagesPerElement.get(elId) == null)
			return -1;
		if (currentImagePerElement.get(elId) == null)
			return -1;
		if (orderedImageIndexesPerElement.get(elId) == null)
			return -1;
		
		int nbImages = nbImagesPerElement.get(elId);
		int currentImageIndex = currentImagePerElement.get(elId);
		int[] orderedImageIndexes = orderedImageIndexesPerElement.get(elId);
		// Peeks at the entry after the current one in the comb order without advancing.
		if (currentImageIndex + 1 < nbImages)
		{
			return orderedImageIndexes[currentImageIndex+1];
		}
		return -1;
    }

    /**     
    * Compute and store the list of images in the right order.
    * @see IDownloadStrategy#setNbImages
    */
    @Override
    public synchronized void setNbImages(String elId, int nbImages)
	{
		// Resets all state for the element, so a repeated call restarts its download from the
		// beginning.
		this.orderedImageIndexesPerElement.remove(elId);
		this.nbImagesPerElement.remove(elId);
		this.currentImagePerElement.remove(elId);
		nbImagesPerElement.put(elId, nbImages);
		currentImagePerElement.put(elId, 0);
		
		int[] orderedImageIndex = new int[nbImages];
		// Small sets of 10 images or fewer are downloaded in plain order.
		if (nbImages <= 10)
		{
			for (int i = 0; i < nbImages; i++)
			{
				orderedImageIndex[i] = i;
			}
		}
		else
		{
			// Stride 10, or 1% of the count above 1000, e.g. 2500 images give delta 25.
			int delta = 10;
			if (nbImages > 1000)
				delta = nbImages / 100;
			
			// The flags stop an index from being listed twice when offsets collide, keeping index
			// within nbImages.
			boolean[] alreadySelected = new boolean[nbImages];		
			int index = 0;
			// Passes at offsets 0, delta/2, delta/4 and 3*delta/4 spread early downloads across
			// the whole set; e.g. 40 images give 0,10,20,30, then 5,15,25,35, then 2,12,22,32,
			// then 7,17,27,37.
			for (int i=0; i<nbImages; i+=delta)
			{
				if (!alreadySelected[i])
				{
					alreadySelected[i] = true;
					orderedImageIndex[index++] = i;
				}
			}
			for (int i=delta / 2; i<nbImages; i+=delta)
			{
				if (!alreadySelected[i])
				{
					alreadySelected[i] = true;
					orderedImageIndex[index++] = i;
				}
			}
			for (int i=delta / 4; i<nbImages; i+=delta)
			{
				if (!alreadySelected[i])
				{
					alreadySelected[i] = true;
					orderedImageIndex[index++] = i;
				}
			}
			for (int i=delta * 3 / 4; i<nbImages; i+=delta)
			{
				if (!alreadySelected[i])
				{
					alreadySelected[i] = true;
					orderedImageIndex[index++] = i;
				}
			}
			// The final sweep adds every image the offset passes skipped, so each index appears
			// exactly once.
			for (int i=0;i<nbImages;i++)
			{
				if (!alreadySelected[i])
				{
					alreadySelected[i] = true;
					orderedImageIndex[index++] = i;
				}
			}		
		}
		
		this.orderedImageIndexesPerElement.put(elId, orderedImageIndex);
    }

    
    /**
    * @see IDownloadStrategy#setImageDownloaded
    */
    @Override
    public void setImageDownloaded(String elId, int imageIndex)
	{	
		// Like the other methods, ignores elements that have no state; imageIndex is not used.
		if (nbImagesPerElement.get(elId) == null)
			return;
		if (currentImagePerElement.get(elId) == null)
			return;
		if (orderedImageIndexesPerElement.get(elId) == null)
			return;
		
		int nbImages = nbImagesPerElement.get(elId);
		int currentImageIndex = currentImagePerElement.get(elId);
		// The cursor stops at nbImages, after which lookups return -1.
		if (currentImageIndex < nbImages)
		{
			currentImagePerElement.put(elId, currentImageIndex+1);
		}   
    }
}
