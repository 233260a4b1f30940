/*
 * Rejects empty or mixed-orientation viewer sets, then scores one candidate point per viewer by
 * how many studies contain it. Each candidate is the viewer's focus point, or the centre of its
 * middle image if there is no focus point. The best candidate fixes the start point, the bed and
 * free sets, and the confidence.
 */
package lorratec.om.image;

import com.lorratec.core.collection.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;

/**
 * Requires all viewers to share the same image orientation, then picks as start point
 * the viewer focus point (or middle image center) contained in the largest number of studies.
 * Viewers whose study does not contain that point are returned as free comparison viewers.
 *
 */
public class BedPositionSameAxeStrategy implements BedPositionStartPositionStrategy {

	@Override
	public BedPositionStartPositionStrategyResult compute(List<ImageSliceViewer> viewers) {
		BedPositionStartPositionStrategyResult result = new BedPositionStartPositionStrategyResult();
		// Any viewer without images makes the result invalid. This also guarantees that the
		// middle-image lookups below never index an empty list.
		for (ImageSliceViewer v : viewers) {
			if (v.getDicomImages().isEmpty()) {
				result.setInvalid();
				return result;
			}
		}
		// Orientation arrays are copied into lists so they compare by value as map keys. Two
		// distinct orientations give more than one group and therefore an invalid result.
		Map<List<Float>, List<ImageSliceViewer>> classified = CollectionsUtils.classify(viewers, new CollectionsUtils.KeyExtractor<List<Float>, ImageSliceViewer>() {
			@Override
			public List<Float> getKey(ImageSliceViewer v) {
				List<dicomImage> images = v.getDicomImages();
				// Orientation of the middle image is the key; empty viewers were rejected above.
				float[] imageOrientation = images.get(images.size() / 2).getImageOrientation();
				List<Float> res = new ArrayList<>();
				for (float anImageOrientation : imageOrientation) {
					res.add(anImageOrientation);
				}
				return res;
			}
		});
		
		if (classified.size() > 1) {
			result.setInvalid();
			return result;
		}
		
		PatientPosition3D spacePosition = null;
		Set<ImageSliceViewer> freeComparisonViewersRef = null;
		Set<ImageSliceViewer> bedComparisonViewersRef = null;
		ImageSliceViewer viewerRef = null;
		for (int ref = 0; ref < viewers.size(); ref++) {
			ImageSliceViewer currentWindow = viewers.get(ref);
			List<dicomImage> images = currentWindow.getDicomImages();
			PatientPosition3D spacePositionCurrent = currentWindow.getFocusPoint();
			if (spacePositionCurrent == null) {
				dicomImage image = images.get(images.size() / 2);
				spacePositionCurrent = image.computePatientPosition(new ImagePoint(image.getFinalWidth()/2, image.getFinalHeight()/2));
			}

			Set<ImageSliceViewer> freeComparisonViewersCurrent = new HashSet<>();
			Set<ImageSliceViewer> bedComparisonViewersCurrent = new HashSet<>();

			for (ImageSliceViewer imageSliceViewer : viewers) {
				if (!imageSliceViewer.getDicomStudy().containsWithinBounds(spacePositionCurrent)) {
					freeComparisonViewersCurrent.add(imageSliceViewer);
				} else {
					bedComparisonViewersCurrent.add(imageSliceViewer);
				}
			}
			
			// The first viewer always seeds the best, because the reference set is still null.
			// Later viewers replace it only with a strictly larger bed set.
			if (bedComparisonViewersRef == null || bedComparisonViewersCurrent.size() > bedComparisonViewersRef.size()) {
				spacePosition = spacePositionCurrent;
				bedComparisonViewersRef = bedComparisonViewersCurrent;
				freeComparisonViewersRef = freeComparisonViewersCurrent;
				viewerRef = currentWindow;
			}
		}

		result.setBedComparisonViewers(bedComparisonViewersRef);
		result.setFreeComparisonViewers(freeComparisonViewersRef);
		result.setStartPoint(spacePosition);
		// Confidence is the bed share; for example, 2 of 3 viewers gives about 0.67.
		result.setConfidenceFactor((float) bedComparisonViewersRef.size() / viewers.size());

		return result;
	}
	
}
