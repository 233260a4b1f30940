/*
 * Keeps the displayed images as an ordered list of non-empty resolution groups and lets callers
 * index them as one flat sequence. Images are removed by study image position, and a group is
 * dropped once it is empty.
 */
package telvetro.om.image.mpr;

import java.util.ArrayList;
import java.util.List;

class DownloadOrder {
	private List<List<VoxelDataSourceDisplayedImage>> list;

	public DownloadOrder() {
		this.list = new ArrayList<List<VoxelDataSourceDisplayedImage>>();
	}
	
    public boolean isEmpty() {
		return this.list.isEmpty();
	}

	/**
	 * Walks the groups in order. With groups of sizes 3 and 2, position 4 returns the second image
	 * of the second group, and positions past the end return null.
	 */
	public VoxelDataSourceDisplayedImage get(int position) {
		int current = 0;
		for (List<VoxelDataSourceDisplayedImage> sublist : this.list) {
			for (VoxelDataSourceDisplayedImage displayedImage : sublist) {
				if (current== position) {
					return displayedImage;
				}
				current++;
			}
		}
		return null;
	}

	public void addResolution(List<VoxelDataSourceDisplayedImage> resolution) {
		// Empty groups are ignored, so every stored group holds at least one image.
		if (!resolution.isEmpty()) {
			this.list.add(resolution);
		}
	}

	public int size() {
		int size = 0;
		for (List<VoxelDataSourceDisplayedImage> resolution : this.list) {
			size += resolution.size();
		}
		return size;
	}

	/**
	 * index is a study image position, not a flat index. Only the first match is removed, and a
	 * group left empty is dropped.
	 */
	public void removeImageIndex(int index) {
		List<VoxelDataSourceDisplayedImage> resolutionWithObject = null;
		VoxelDataSourceDisplayedImage toRemove = null;
		for (List<VoxelDataSourceDisplayedImage> resolution : this.list) {
			if (toRemove != null) {
				break;
			}
			for (VoxelDataSourceDisplayedImage displayedImage : resolution) {
				if (displayedImage.getStudyImagePosition() == index) {
					toRemove = displayedImage;
					resolutionWithObject = resolution;
					break;
				}
			}
		}
		if (resolutionWithObject != null) {
			resolutionWithObject.remove(toRemove);
			if (resolutionWithObject.isEmpty()) {
				this.list.remove(resolutionWithObject);
			}
		}
	}
	
	public List<VoxelDataSourceDisplayedImage> getResolution(int i) {
		// Indexes the groups directly, so an index out of range throws.
		return this.list.get(i);
	}
}
