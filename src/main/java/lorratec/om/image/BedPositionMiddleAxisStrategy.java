/*
 * Searches image centres for a patient-space point shared by nearly all viewers. Viewers are
 * scanned from most to fewest images. The first viewer with any centre inside more than 80% of the
 * studies ends the search, with every viewer on the bed. Otherwise the centre contained in the
 * most studies is used.
 */
package lorratec.om.image;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lorratec.util.VectorUtilities;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;

public class BedPositionMiddleAxisStrategy  implements BedPositionStartPositionStrategy {

	@Override
	public BedPositionStartPositionStrategyResult compute(List<ImageSliceViewer> viewers) {
		// The comparator returns -1 when o1 has more images, which gives descending order by image
		// count.
		Vector<ImageSliceViewer> sortedViewers = VectorUtilities.sort(viewers, new Comparator<ImageSliceViewer>() {
			@Override
			public int compare(ImageSliceViewer o1, ImageSliceViewer o2) {
				int size1 = o1.getDicomImages().size();
				int size2 = o2.getDicomImages().size();
				if (size1 == size2) return 0;
				if (size1 < size2) return 1;
				return -1;
			}
		});
		
		Set<ImageSliceViewer> bedViewsers = new HashSet<>();
		Set<ImageSliceViewer> freeViewers = new HashSet<>(viewers);
		PatientPosition3D position = null;
		for (ImageSliceViewer viewer : sortedViewers) {
			Vector<dicomImage> dicomImages = viewer.getDicomStudy().getImages();
			
			List<PatientPosition3D> intersectionPoints = new ArrayList<>();
			for (dicomImage image : dicomImages) {
				if (image.getFinalHeight() > 0) {
					PatientPosition3D patientPosition = image.computePatientPosition(new ImagePoint(image.getFinalWidth()/2, image.getFinalHeight()/2));
					Set<ImageSliceViewer> currentBedViewsers = new HashSet<>();
					Set<ImageSliceViewer> currentFreeViewers = new HashSet<>();
					for (ImageSliceViewer v : viewers) {
						boolean isContained = v.getDicomStudy().containsWithinBounds(patientPosition);
						if (isContained) {
							currentBedViewsers.add(v);
						} else {
							currentFreeViewers.add(v);
						}
					}
					
					// More than 80% is required: with 5 viewers all 5 must contain the point,
					// while with 10 viewers 9 suffice.
					if (currentBedViewsers.size() > viewers.size() * 0.8f) {
						intersectionPoints.add(patientPosition);
					}
					
					// For the fallback, only a strictly larger count replaces the best, so the
					// earliest centre wins ties.
					if (currentBedViewsers.size() > bedViewsers.size()) {
						bedViewsers = currentBedViewsers;
						freeViewers = currentFreeViewers;
						position = patientPosition;
					}
				}
			}
			
			if (!intersectionPoints.isEmpty()) {
				BedPositionStartPositionStrategyResult result = new BedPositionStartPositionStrategyResult();
				result.setBedComparisonViewers(new HashSet<>(viewers));
				result.setFreeComparisonViewers(new HashSet<ImageSliceViewer>());
				result.setConfidenceFactor(0.9f);
				// The middle qualifying centre is taken, for example index 1 of three.
				result.setStartPoint(intersectionPoints.get(intersectionPoints.size() / 2));
				return result;
			}
		}
		
		BedPositionStartPositionStrategyResult result = new BedPositionStartPositionStrategyResult();
		result.setBedComparisonViewers(bedViewsers);
		result.setFreeComparisonViewers(freeViewers);
		result.setStartPoint(position);
		// The bed share is scaled by 0.9, so 3 of 5 viewers gives 0.54. If no image has positive
		// height, the point stays null and every viewer is free.
		result.setConfidenceFactor((float)bedViewsers.size() / viewers.size() * 0.9f);
		return result;
	}
	
}
