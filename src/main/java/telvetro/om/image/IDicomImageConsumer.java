package telvetro.om.image;

import lorratec.om.image.dicomImage;

/**
 * Anything capable of loading a set of dicomImages.
 */
public interface IDicomImageConsumer {

	/**
	 * Implementations receive the whole set in one call, so the array is the complete set to load
	 * rather than an increment.
	 */
	public void loadDicomImages( dicomImage[] dicomImages );
	
}
