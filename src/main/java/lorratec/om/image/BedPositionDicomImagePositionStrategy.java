/*
 * Chooses a start point and bed-comparison viewers from the spatial overlap of the viewers'
 * images. Only the largest frame-of-reference group of viewers is kept. Each kept viewer's images
 * are reduced to one axis-aligned patient-space box, the boxes are intersected, and the centre of
 * the result becomes the start point. Viewers outside the kept group, or with no image of positive
 * height, are returned as free comparison viewers.
 */
package lorratec.om.image;

import com.lorratec.core.collection.CollectionsUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;

public class BedPositionDicomImagePositionStrategy implements BedPositionStartPositionStrategy {

	@Override
	public BedPositionStartPositionStrategyResult compute(List<ImageSliceViewer> viewers) {
		BedPositionStartPositionStrategyResult result = new BedPositionStartPositionStrategyResult();
		List<ImageSliceViewer> selectedViewers = null;
		Set<ImageSliceViewer> notSelectedViewers = new HashSet<>();
		
		// Group the viewers by the Frame of Reference UID of their first image
		Map<String, List<ImageSliceViewer>> classified = CollectionsUtils.classify(viewers, new CollectionsUtils.KeyExtractor<String, ImageSliceViewer>() {
			@Override
			public String getKey(ImageSliceViewer v) {
				// Viewers with no images keep the empty key, so they fall into one shared group.
				String imageFrameOfReferenceUID = "";
				List<dicomImage> images = v.getDicomImages();
				if (images.size() > 0) {
					imageFrameOfReferenceUID = images.get(0).dh.getTLV(0x200052).getValueAsString().trim();
				}
				return imageFrameOfReferenceUID;
			}
		});
		
		// Take the biggest group of images that have the same frame of refrence.
		if (classified.size() > 1) {
			// Because the best size starts at 1, a group needs at least two viewers to win. Among
			// equal sizes, the first group met in map iteration wins. If every group holds a
			// single viewer, the result is invalid.
			int bestGroupSize = 1;
			String bestGroupFrameOfReferenceUID = "";
			for (Map.Entry<String, List<ImageSliceViewer>> group : classified.entrySet()) {
				if (group.getValue().size() > bestGroupSize) {
					bestGroupSize = group.getValue().size();
					bestGroupFrameOfReferenceUID = group.getKey();
				}
			}
		
			// If we found a biggest group.
			if (bestGroupSize > 1) {
				selectedViewers = classified.get(bestGroupFrameOfReferenceUID);
			} else {
				result.setInvalid();
				return result;
			}
		} else {
			// With one group every viewer is kept. An empty list yields no groups, and later an
			// invalid result.
			selectedViewers = viewers;
		}
		if (selectedViewers == null) {
			result.setInvalid();
			return result;
		}
		// Viewers dropped by the grouping join the free comparison set at the end.
		for (int ref = 0; ref < viewers.size(); ref++) {
			if (!selectedViewers.contains(viewers.get(ref))) {
				notSelectedViewers.add(viewers.get(ref));
			}
		}

		// Each box is [minX, maxX, minY, maxY, minZ, maxZ], stored at the same index as its viewer
		// in selectedViewers, which the intersection loop relies on.
		Vector<double[]> boundingBoxes = new Vector<>();
		for(int ref = 0; ref < selectedViewers.size(); ref++) {
			ImageSliceViewer currentWindow = selectedViewers.get(ref);
			List<dicomImage> images = currentWindow.getDicomImages();
			double bbox[] = null;
			for (dicomImage image : images) {
				// Images with zero height add nothing; a viewer with no usable image leaves a null
				// box, and the intersection loop makes it a free viewer.
				if(image.getFinalHeight() > 0) {
					// Image corners (0,0) and (width,height) are mapped to patient space. The
					// swaps below order each axis so pt1 holds the minima and pt2 the maxima,
					// whatever the image orientation. Later images widen the box to the union of
					// the viewer's extents.
					PatientPosition3D pt1 = image.computePatientPosition(new ImagePoint(0.0, 0.0));
					PatientPosition3D pt2 = image.computePatientPosition(new ImagePoint(image.getFinalWidth(), image.getFinalHeight()));
					
					if (pt1.getX() > pt2.getX()) {
						double tmp = pt1.getX();
						pt1.setX(pt2.getX());
						pt2.setX(tmp);
					}
					if (pt1.getY() > pt2.getY()) {
						double tmp = pt1.getY();
						pt1.setY(pt2.getY());
						pt2.setY(tmp);
					}
					if (pt1.getZ() > pt2.getZ()) {
						double tmp = pt1.getZ();
						pt1.setZ(pt2.getZ());
						pt2.setZ(tmp);
					}
	
					if (bbox == null) {
						bbox = new double[6];
						bbox[0] = pt1.getX();
						bbox[1] = pt2.getX();
						bbox[2] = pt1.getY();
						bbox[3] = pt2.getY();
						bbox[4] = pt1.getZ();
						bbox[5] = pt2.getZ();
						
					} else {
						if (pt1.getX() < bbox[0]) {
							bbox[0] = pt1.getX();
						}
						if (pt2.getX() > bbox[1]) {
							bbox[1] = pt2.getX();
						}
						if (pt1.getY() < bbox[2]) {
							bbox[2] = pt1.getY();
						}
						if (pt2.getY() > bbox[3]) {
							bbox[3] = pt2.getY();
						}
						if (pt1.getZ() < bbox[4]) {
							bbox[4] = pt1.getZ();
						}
						if (pt2.getZ() > bbox[5]) {
							bbox[5] = pt2.getZ();
						}
					}
				}
			}
	
			boundingBoxes.add(ref, bbox);
		}
		
		Vector<Set<ImageSliceViewer>> freeViewers = new Vector<>();
		Vector<Set<ImageSliceViewer>> bedViewers = new Vector<>();
		Set<ImageSliceViewer> bestFreeComparisonViewersRef = new HashSet<>();
		Set<ImageSliceViewer> bestBedComparisonViewersRef = new HashSet<>();
		double bestIntersectionBoundingBox[] = null;
		for(int ref = 0; ref < selectedViewers.size(); ref++) {
			Set<ImageSliceViewer> freeComparisonViewersRef = new HashSet<>();
			Set<ImageSliceViewer> bedComparisonViewersRef = new HashSet<>();
			ImageSliceViewer viewer1 = selectedViewers.get(ref);
			double bbox1[] = boundingBoxes.elementAt(ref);
			if (bbox1 == null) {
				notSelectedViewers.add(viewer1);
				continue;
			}
			// The intersection starts as a copy, so narrowing it leaves the stored box unchanged.
			double intersectionBoundingBox[] = new double[6];
			for(int i = 0; i < 6; i++) {
				intersectionBoundingBox[i] = bbox1[i];
			}
			// Every selected viewer with a box joins the bed set, so all candidates tie and the
			// first one's intersection is kept.
			bedComparisonViewersRef.add(viewer1);
			
			for (int ref2 = 0; ref2 < selectedViewers.size(); ref2++) {
				double bbox2[] = boundingBoxes.elementAt(ref2);
				ImageSliceViewer viewer2 = selectedViewers.get(ref2);
				if (viewer1 != viewer2 && bbox2 != null) {
					bedComparisonViewersRef.add(viewer2);
					double[] intersect = intersectBoundingBox(intersectionBoundingBox, bbox2);
					// A disjoint pair comes back as all zeros, detected by a zero coordinate sum,
					// and then leaves the running intersection as it was. Example: running x
					// [0,10] against [5,20] narrows to [5,10], while against [12,20] it stays
					// [0,10].
					if (intersect[0] + intersect[1] + intersect[2] + intersect[3] + intersect[4] + intersect[5] != 0) {
						for(int i = 0; i < 6; i++) {
							intersectionBoundingBox[i] = intersect[i];
						}
					}
				}
			}
			freeViewers.add(freeComparisonViewersRef);
			bedViewers.add(bedComparisonViewersRef);
			
			if (bestBedComparisonViewersRef.size() < bedComparisonViewersRef.size()) {
				bestBedComparisonViewersRef = bedComparisonViewersRef;
				bestFreeComparisonViewersRef = freeComparisonViewersRef;
				bestIntersectionBoundingBox = intersectionBoundingBox;
			}
		}
		
		if (bestBedComparisonViewersRef.size() > 0) {
			// The start point is the centre of the chosen box; for example, x [5,10], y [0,4], z
			// [-2,2] gives (7.5, 2, 0).
			PatientPosition3D spacePosition = new PatientPosition3D((bestIntersectionBoundingBox[0] + bestIntersectionBoundingBox[1])/2, 
					(bestIntersectionBoundingBox[2] + bestIntersectionBoundingBox[3])/2, 
					(bestIntersectionBoundingBox[4] + bestIntersectionBoundingBox[5])/2);
	
			result.setBedComparisonViewers(bestBedComparisonViewersRef);
			bestFreeComparisonViewersRef.addAll(notSelectedViewers);
			result.setFreeComparisonViewers(bestFreeComparisonViewersRef);
			result.setStartPoint(spacePosition);
			// Confidence is the share of kept viewers on the bed; for example, 3 of 4 gives 0.75.
			result.setConfidenceFactor((float) bestBedComparisonViewersRef.size() / (float) selectedViewers.size());
		} else {
			result.setInvalid();
		}
		
		return result;
		
		
	}

	
	
	/**
	 * On each axis, the lower bound is whichever box's minimum lies inside the other box's range,
	 * and the upper bound is found the same way from the maxima. If neither matches on some axis,
	 * the all-zero array is returned. Example: x [0,10] and [5,20] give [5,10]; x [0,3] against
	 * [5,20] matches nothing.
	 */
	private double[] intersectBoundingBox(double[] bbox1, double[] bbox2) {
		double[] result = new double[6];
		result[0] = 0.0;
		result[1] = 0.0;
		result[2] = 0.0;
		result[3] = 0.0;
		result[4] = 0.0;
		result[5] = 0.0;

		double min[] = new double[3];
		double max[] = new double[3];
		for (int i = 0; i < 3; i++) {
			Boolean intersects = false;
			if (bbox1[i*2] >= bbox2[i*2] && bbox1[i*2] <= bbox2[i*2 + 1]) {
				intersects = true;
				min[i] = bbox1[i*2];
			} else if (bbox2[i*2] >= bbox1[i*2] && bbox2[i*2] <= bbox1[i*2 + 1]) {
				intersects = true;
				min[i] = bbox2[i*2];
			}
			
			if (bbox1[i*2 + 1] >= bbox2[i*2] && bbox1[i*2 + 1] <= bbox2[i*2 + 1]) {
				intersects = true;
				max[i] = bbox1[i*2 + 1];
			} else if (bbox2[i*2 + 1] >= bbox1[i*2] && bbox2[i*2 + 1] <= bbox1[i*2 + 1]) {
				intersects = true;
				max[i] = bbox2[i*2 + 1];
			}
			
			if (!intersects) {
				return result;
			}
		}
		
		for (int i = 0; i < 3; i++) {
			result[i*2] = min[i];
			result[i*2+1] = max[i];
		}
		return result;
	}
	
	
}
