/*
 * Supplies the activity-curve displayer with images from the single study that holds the ROI
 * object's image, so the curve runs over the images of one series. Every lookup goes back to
 * getDicomStudy().getImages(). getDicomImageAt sorts that list with the time or slice comparator
 * it is given and keeps the result in insideImages before indexing it. The two comparators read
 * each image's time or number through the enclosing displayer's computeTimeInSecond and
 * getImageNumber.
 */
package lorratec.om.image.activitycurve;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.layer.ComplexObject;
import lorratec.util.VectorUtilities;

public class ActivityCurveInsideSerieDisplayer extends ActivityCurveDisplayer {
	
	/**
	 * List of images used in displayer
	 */
	private List<dicomImage> insideImages = new ArrayList<>();
	/** Comparator ordering images by time */
	private Comparator	<dicomImage>timeComparator = new SerieTimeComparator();
	/** Comparator ordering images by image number */
	private Comparator<dicomImage> sliceComparator = new SerieSliceComparator();
	
	public ActivityCurveInsideSerieDisplayer(final ComplexObject obj, final dicomStudy study, final ImageSliceViewer viewer) {
		super(obj, study, viewer);
	}

	/**
	 * Creates an ROI only on the first image the study's iterator returns and reports true; an
	 * empty study creates nothing and yields false.
	 */
	@Override
	protected boolean createOtherROIs() {
		final Vector<dicomImage> images = this.roiObject.getDicomImage().getDicomStudy().getImages();
		final Iterator iterator = images.iterator();
		if (iterator.hasNext()) {
			final dicomImage image = (dicomImage) iterator.next();
			this.createROIOnImageWindow(image);
			return true;
		}
		return false;
	}

	/**
	 * Takes the first two images in the study's stored order, unsorted; the study must hold at
	 * least two images or get(1) throws IndexOutOfBoundsException.
	 */
	@Override
	protected List<dicomImage> getTwoImages() {
		final List<dicomImage> images = this.roiObject.getDicomImage().getDicomStudy().getImages();
		final List<dicomImage> twoImages = new ArrayList<>();
		twoImages.add(images.get(0));
		twoImages.add(images.get(1));
		return twoImages;
	}
	
	/**
	 * Builds a new SerieTimeComparator only if the field has been set to null; otherwise the
	 * instance created with the object is reused.
	 */
	@Override
	protected Comparator getTimeComparator() {
		if (this.timeComparator == null) {
			this.timeComparator = new SerieTimeComparator();
		}
		return this.timeComparator;
	}

	@Override
	protected Comparator getSliceComparator() {
		if (this.sliceComparator == null) {
			this.sliceComparator = new SerieSliceComparator();
		}
		return this.sliceComparator;
	}
	
	/**
	 * Sorts the study's images with the given comparator and stores the result in insideImages, so
	 * the field holds the order of the last call; with no images it returns null and leaves the
	 * field unchanged.
	 */
	private List<dicomImage> sort(final Comparator comparator) {
		final List<dicomImage> images = this.roiObject.getDicomImage().getDicomStudy().getImages();
		if (images.isEmpty()) {
			return null;
		}
		this.insideImages = VectorUtilities.sort(images, comparator);
		return this.insideImages;
	}
	
	@Override
	protected int getImageCount() {
		return this.roiObject.getDicomImage().getDicomStudy().getImages().size();
	}

	/**
	 * Re-sorts on every call before taking index i, so i counts positions in time or slice order;
	 * for example, i = 0 with the time comparator gives the earliest image.
	 */
	@Override
	protected dicomImage getDicomImageAt(final int i, final Comparator comparator) {
		return this.sort(comparator).get(i);
	}
	
	private class SerieTimeComparator implements Comparator<dicomImage> {

		@Override
		public int compare(final dicomImage di1, final dicomImage di2) {
			final double time1 = ActivityCurveInsideSerieDisplayer.this.computeTimeInSecond(di1);
			final double time2 = ActivityCurveInsideSerieDisplayer.this.computeTimeInSecond(di2);
			// Equal times return 0, so images with the same time keep their relative order.
			return Double.compare(time1, time2);
		}
	}
	
	private class SerieSliceComparator implements Comparator<dicomImage> {
		@Override
		public int compare(final dicomImage di1, final dicomImage di2) {
			// Orders images by ascending getImageNumber value, with equal numbers comparing as 0.
			return Integer.compare(ActivityCurveInsideSerieDisplayer.this.getImageNumber(di1, true), ActivityCurveInsideSerieDisplayer.this.getImageNumber(di2, true));
		}
	}

}
