/*
 * Decides the order in which a study's images are downloaded so that a coarse volume appears first
 * and is then refined. On the first request it reads the study's preloaded headers, attaches them
 * to the study's images by position and builds a DownloadOrder of successive sets. The first set
 * is a strided sample plus fixed edge and middle images, and later sets fill the gaps until every
 * image is placed. Each request returns the head of that order, and each reported download removes
 * its index, so requests must come after setImageDownloaded to advance.
 */
package telvetro.om.image.mpr;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;

import lorratec.momo.AbstractDownloadStrategy;
import lorratec.om.image.dicomHeader;
import lorratec.util.System_Out_Display;

public class VoxelDataSourceDownloadStrategy extends AbstractDownloadStrategy {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private final VoxelDataSource voxelDataSource;

    private List<dicomHeader> preloadedDicomHeaders = null;

    private DownloadOrder downloadOrder = null;

    private int firstResolutionImageCount;

    /**
     * Static, so every instance shares this limit; the stride is the image count divided by it.
     */
    private static int maximumImagesPerResolution = 100;

    public VoxelDataSourceDownloadStrategy(VoxelDataSource voxelDataSource) {
	super();
	this.voxelDataSource = voxelDataSource;
    }

    @Override
    public int getImageIndexToDownload(String elId) {
	// A null header list means the order is not built yet; if the study has no preloaded headers,
	// later calls try again and return -1 until it does.
	if (preloadedDicomHeaders == null) {
	    preloadedDicomHeaders = voxelDataSource.getDicomStudy().getPreloadedDicomHeaders();
	    if (preloadedDicomHeaders != null) {
		List<VoxelDataSourceDisplayedImage> displayedImages = voxelDataSource.computeDisplayedImages(preloadedDicomHeaders);

		// Update dicom image with dicom info
		for (int i = 0; i < preloadedDicomHeaders.size() && i < voxelDataSource.getDicomStudy().data.size(); i++) {
		    // Pairs headers with study images by position and stops at the shorter of the two
		    // lists.
		    voxelDataSource.getDicomStudy().data.get(i).setDicomHeader(preloadedDicomHeaders.get(i));
		}

		downloadOrder = buildDownloadOrder(displayedImages);

		// This count includes the mandatory images added to the first set.
		firstResolutionImageCount = downloadOrder.isEmpty() ? 0 : downloadOrder.getResolution(0).size();
	    }
	}
	if (downloadOrder != null && !downloadOrder.isEmpty()) {
	    VoxelDataSourceDisplayedImage nextDisplayedImage = downloadOrder.get(0);
	    return nextDisplayedImage.getStudyImagePosition();
	}
	return -1;
    }

    @Override
    public int getNextImageIndexToDownload(String elId) {
	// Returns the entry after the head that getImageIndexToDownload hands out.
	VoxelDataSourceDisplayedImage nextDisplayedImage = downloadOrder.get(1);
	if (nextDisplayedImage != null) {
	    return nextDisplayedImage.getStudyImagePosition();
	}
	return -1;
    }

    @Override
    public void setImageDownloaded(String elId, int imageIndex) {
	if (downloadOrder != null && !downloadOrder.isEmpty()) {
	    // Removing the finished index lets the next entry become the head for the following
	    // request.
	    downloadOrder.removeImageIndex(imageIndex);
	}
    }

    @Override
    public void setNbImages(String elId, int nbImages) {
	/**
	 * ignore
	 */
    }

    private DownloadOrder buildDownloadOrder(List<VoxelDataSourceDisplayedImage> displayedImages) {
	int imagesPerDownloadSetCount = maximumImagesPerResolution;
	Object[] imagesNotYetOrdered = displayedImages.toArray();
	DownloadOrder order = new DownloadOrder();
	// Each pass picks a stride and start, and the loop ends once every displayed image belongs to
	// some set.
	for (int iteration = 0; order.size() < displayedImages.size(); iteration++) {
	    int interval = 1;
	    int firstIndex = 0;
	    // Strided passes run only for the first four iterations and only while at least 100 images
	    // remain unordered. For 400 images the stride is 4, with starts 0, 2, 1 and 3.
	    if (displayedImages.size() - order.size() >= imagesPerDownloadSetCount && iteration < 4) {

		if (iteration == 0) {
		    // Integer division with a floor of 1. With 250 images the stride is 2 and the starts
		    // are 0, 1, 0, 1, and the null checks skip images already taken.
		    interval = Math.max(1, displayedImages.size() / imagesPerDownloadSetCount);
		    firstIndex = 0;
		} else if (iteration == 1) {
		    interval = Math.max(1, displayedImages.size() / imagesPerDownloadSetCount);
		    firstIndex = interval / 2;
		} else if (iteration == 2) {
		    interval = Math.max(1, displayedImages.size() / imagesPerDownloadSetCount);
		    firstIndex = interval / 4;
		} else if (iteration == 3) {
		    interval = Math.max(1, displayedImages.size() / imagesPerDownloadSetCount);
		    firstIndex = interval * 3 / 4;
		}
	    } else {
		// A stride of 1 from index 0 sweeps up everything left, so this pass ends the loop.
		interval = 1;
		firstIndex = 0;
	    }
	    if (LOGGER.isDebugEnabled()) {
		System_Out_Display.addSaveMsg("MprDownloadStrategy: Download one image every " + interval + " starting at " + firstIndex);
	    }
	    List<VoxelDataSourceDisplayedImage> orderInThisSet = new ArrayList<>(displayedImages.size());

	    List<Integer> mandatoryImages = new ArrayList<>();
	    // On the first pass these are the first three and last three images plus up to five around
	    // the middle; for 20 images the middle range is 8 to 12. For very short lists the indices
	    // can repeat or go negative, and the bounds and null checks at the insert step skip those.
	    if (iteration == 0) {
		mandatoryImages.add(0);
		mandatoryImages.add(1);
		mandatoryImages.add(2);
		mandatoryImages.add(displayedImages.size() - 1);
		mandatoryImages.add(displayedImages.size() - 2);
		mandatoryImages.add(displayedImages.size() - 3);

		for (int i = Math.max(3, displayedImages.size() / 2 - 2); i <= Math.min(displayedImages.size() - 4, displayedImages.size() / 2 + 2); i++) {
		    if (imagesNotYetOrdered[i] != null) {
			mandatoryImages.add(i);
		    }
		}
	    }

	    for (int i = firstIndex; i < displayedImages.size(); i = i + interval) {
		if (imagesNotYetOrdered[i] != null) {
		    VoxelDataSourceDisplayedImage d = displayedImages.get(i);
		    orderInThisSet.add(d);
		    imagesNotYetOrdered[i] = null;
		    // Collects the images that follow in the stride gap and stops at the first one already
		    // ordered; mandatory ones are left out. With stride 4, image 8 gets 9, 10 and 11.
		    List<VoxelDataSourceDisplayedImage> imagesToUpdate = new ArrayList<>(interval);
		    for (int j = i + 1; j < displayedImages.size() && j < i + interval; j++) {
			if (imagesNotYetOrdered[j] != null) {
			    if (!mandatoryImages.contains(j)) {
				imagesToUpdate.add(displayedImages.get(j));
			    }
			} else {
			    break;
			}
		    }
		    d.setImagesToUpdate(imagesToUpdate);
		}
	    }
	    for (Integer displayedImageIndex : mandatoryImages) {
		if (displayedImageIndex >= 0 && displayedImageIndex < imagesNotYetOrdered.length && imagesNotYetOrdered[displayedImageIndex] != null) {
		    VoxelDataSourceDisplayedImage d = displayedImages.get(displayedImageIndex);
		    // Mandatory images go at the front of this set's list, but the set is then re-sorted
		    // below.
		    orderInThisSet.add(0, d);
		    imagesNotYetOrdered[displayedImageIndex] = null;
		}
	    }
	    order.addResolution(orderInThisSet);

	    // sort this set by instance number
	    orderInThisSet.sort(new Comparator<VoxelDataSourceDisplayedImage>() {

		@Override
		public int compare(VoxelDataSourceDisplayedImage o1, VoxelDataSourceDisplayedImage o2) {
		    // Sorts ascending; images without an instance number count as 0 and sort first.
		    return Integer.compare(o1.getInstanceNumber(), o2.getInstanceNumber());
		}
	    });

	    // Tell the last image from this set that is should update
	    if (!orderInThisSet.isEmpty()) {
		// After the sort this is the image with the highest instance number in the set.
		VoxelDataSourceDisplayedImage lastofThisSet = orderInThisSet.get(orderInThisSet.size() - 1);
		lastofThisSet.setUpdateVtkAfterThisImageLoad(true);
	    }

	}
	return order;
    }

    public int getFirstResolutionImageCount() {
	// Stays 0 until getImageIndexToDownload has found preloaded headers and built the order.
	return firstResolutionImageCount;
    }

}
