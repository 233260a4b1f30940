package lorratec.om.image.anatomicalcomparison.v3;

import java.util.Comparator;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomStudy;

public class AnatomivalViewerGroupComparator implements Comparator<ImageSliceViewer> {

	@Override
	public int compare(ImageSliceViewer viewer1, ImageSliceViewer viewer2) {

		dicomStudy study1 = viewer1.getDicomStudy();
		dicomStudy study2 = viewer2.getDicomStudy();

		// Viewers are first ordered by study UID; viewers from different studies never share a
		// group.
		int studyComparison = study1.getStudyInstanceUID().compareTo(study2.getStudyInstanceUID());

		if (studyComparison == 0) {

			String modality1 = viewer1.getDicomStudy().getModality();
			String modality2 = viewer2.getDicomStudy().getModality();

			int modalityComparison = ("PT".equals(modality1) ? "CT" : modality1)
					.compareTo("PT".equals(modality2) ? "CT" : modality2);

			// CT and PT of the same study compare equal so they fall into one group; PT is
			// ordered as CT so the ordering stays consistent with other modalities.
			if (modalityComparison == 0 && ("CT".equals(modality1) || "PT".equals(modality1))) {
				return 0;
			}

			if (modalityComparison == 0) {

				// Only the first image's position is used, and only its first three values.
				float[] imagePosition1 = viewer1.getDicomImages().get(0).getDicomHeader().getImagePosition(0);
				float[] imagePosition2 = viewer2.getDicomImages().get(0).getDicomHeader().getImagePosition(0);

				for (int i = 0; i < 3; i++) {
					int compareFloat = Float.compare(imagePosition1[i], imagePosition2[i]);
					if (compareFloat != 0) {
						return compareFloat;
					}
				}

				// It means that the images are in the same position... Strange.
				// let's check the orientation
				float[] imageOrientation1 = viewer1.getDicomImages().get(0).getDicomHeader().getImageOrientation();
				float[] imageOrientation2 = viewer2.getDicomImages().get(0).getDicomHeader().getImageOrientation();

				// Orientation is compared over its six values only when positions are identical.
				for (int i = 0; i < 6; i++) {
					int compareFloat = Float.compare(imageOrientation1[i], imageOrientation2[i]);
					if (compareFloat != 0) {
						return compareFloat;
					}
				}

				return 0;
			}

			return modalityComparison;
		}
		return studyComparison;
	}

}
