package lorratec.om;

import java.util.ArrayList;
import java.util.List;

/**
 * The sizes of the studies a hanging protocol is applied to, in the order they were added.
 */
public class StudyResolutionSizeList {

	private final List<StudyResolutionSize> sizes = new ArrayList<>();

	public void addStudyResolutionSize(StudyResolutionSize studyResolutionSize) {
		sizes.add(studyResolutionSize);
	}

	public void clear() {
		sizes.clear();
	}

	public List<StudyResolutionSize> getSizes() {
		// Returns the list itself, so any change made through it changes this object.
		return sizes;
	}

	/**
	 * @return the size with the fewest pixels (the first one on equal areas), or null when the
	 *         list is empty
	 */
	public StudyResolutionSize findSmallestSize() {
		StudyResolutionSize smallest = null;
		for (StudyResolutionSize size : sizes) {
			// Only the pixel count is compared; pixel spacing plays no part. A 100x400 and a
			// 200x200 image tie at 40000 pixels, and the strict < keeps the earlier one.
			if (smallest == null || size.getArea() < smallest.getArea()) {
				smallest = size;
			}
		}
		return smallest;
	}
}
