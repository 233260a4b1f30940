/*
 * A single-method contract that takes a list of slice viewers and returns anatomical comparison
 * offsets.
 */
package lorratec.om.image;

import java.util.List;

import lorratec.om.image.anatomicalcomparison.v2.AnatomicalComparisonOffsets;

public interface IAnatomicalComparison {
	public AnatomicalComparisonOffsets compareAnatomy(List<ImageSliceViewer> sliceViewers);
}
