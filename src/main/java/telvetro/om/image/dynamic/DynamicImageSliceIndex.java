package telvetro.om.image.dynamic;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.SliceIndex;
import lorratec.om.image.dicomStudy;

public class DynamicImageSliceIndex extends SliceIndex.IntegerSliceIndex {
    
	public DynamicImageSliceIndex(int firstIndex) {
		super(firstIndex);
	}

	@Override
	public DicomImageAndParam getImageAtSliceIndex(int index, DisplayedStudy study, boolean selectedOnly) {
		// The slice index maps to a sequence, and that sequence's current image is shown.
		index = getConvertedIndex(index);
		DynamicImageSequenceManager sequenceManager = study.getDicomStudy().getDynamicSequenceManager();
		if (sequenceManager != null) { 
			// Any index outside the sequence list makes getSequence return null, so such an
			// index yields no image.
			if (index < 0 || index >= sequenceManager.getNumberOfSequences()) return null;
			return sequenceManager.getSequence(index).getCurrentImage();
		}
		return null;
	}
	
	@Override
	public int getSliceRange(dicomStudy study, boolean selectedOnly) {
		DynamicImageSequenceManager sequenceManager = study.getDynamicSequenceManager();
		if (sequenceManager != null) { 
			// Each dynamic sequence counts as one slice.
			return sequenceManager.getNumberOfSequences();
		}
		return 0;
	}
	
	@Override
	public int getSliceRange(DisplayedStudy study, boolean selectedOnly) {
		// Until the first resolution is available, fall back to the number of slices
		if (!study.getDicomStudy().isFirstResolutionAvailable()) return study.getDicomStudy().getNbSlices();
		return getSliceRange(study.getDicomStudy(), selectedOnly);
	}
}
