/*
 * Caches resliced image data by viewer id, phase number and rounded reslice matrix.
 * getImagePixelData builds a key and returns the stored image on a hit; when the key ignores
 * position, the stored bounds are first shifted. On a miss, or when the cache is inactive, it
 * computes the image through the filters and stores it. A bounded LinkedHashMap evicts the oldest
 * insertions, and hit and miss counters feed the rate and size figures in toString.
 */
package telvetro.vtk.implementations.lorratec;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import telvetro.vtk.enums.VtkLoggerSubCategory;
import telvetro.vtk.interfaces.lorratec.FilterCache;
import telvetro.vtk.interfaces.lorratec.MatrixTools;
import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFilterParams;
import telvetro.vtk.interfaces.lorratec.ScalarDataAndInformation;

import vtk.vtkMatrix4x4;

public class FilterOutputCache implements FilterCache, Serializable {

	private static final long serialVersionUID = 1L;
	final static int DEFAULT_CACHE_SIZE = 100;
	final static int DEFAULT_STAT_SIZE = 100;

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR, VtkLoggerSubCategory.VTK_CACHE);

	/**
	 * Upper bound on stored entries; setSize leaves it at the default when given zero or less.
	 */
	int cacheSize = DEFAULT_CACHE_SIZE;
	int statSize = DEFAULT_STAT_SIZE;

	boolean active = true;
	Map<VoxelResliceAxesCacheKey, CacheEntry> cacheMap;
	/**
	 * Viewer ids are added on each miss and removed only by the clear methods, so an id can stay
	 * after eviction has dropped all its entries.
	 */
	Set<String> viewerIdList = new HashSet<String>();
	/**
	 * missed and success are kept so that their sum does not grow past statSize, giving a rolling
	 * hit rate.
	 */
	int missed;
	int success;

	/**
	 * Stores a clone of the params, so later changes to the caller's params object do not alter
	 * the entry.
	 */
	public static class CacheEntry implements FilterCacheEntry, Serializable {
		private static final long serialVersionUID = 1L;
		ScalarDataAndInformation data;
		MprImageWindowVtkFilterParams params;

		public CacheEntry(ScalarDataAndInformation data, MprImageWindowVtkFilterParams params) {
			this.data = data;
			try {
				this.params = params.clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException("FilterCacheEntry: cannot initiliaze, clone operation not supported on filter params", e);
			}
		}

		public ScalarDataAndInformation getData() {
			return data;
		}

		public MprImageWindowVtkFilterParams getFilterParams() {
			return params;
		}

	}

	/**
	 * Equality uses viewer id, phase and the 16 matrix values after rounding, so matrices within
	 * rounding of each other share a key.
	 */
	public static class VoxelResliceAxesCacheKey implements FilterCacheKey, Serializable {

		private static final long serialVersionUID = 1L;
		double[] resliceAxes;
		String keyViewerId;
		private Integer phaseNumber = 0;

		public VoxelResliceAxesCacheKey(vtkMatrix4x4 resliceAxes, String viewerId, Integer phaseNumber, boolean usePosition) {
			this.keyViewerId = viewerId;
			this.phaseNumber = phaseNumber;
			this.resliceAxes = new double[16];
			// The matrix values are copied into this key's own array, so later changes to the
			// caller's matrix do not alter the key.
			resliceAxes.DeepCopy(this.resliceAxes, resliceAxes);
			// round matrix to 3 decimals
			double divider = 1000;
			for (int i = 0; i < this.resliceAxes.length; i++) {
				// Rounds to three decimals: 0.70710678 times 1000 is 707.10678, which rounds to
				// 707 and divides back to 0.707.
				this.resliceAxes[i] = Math.round(this.resliceAxes[i] * divider) / divider;
			}
			if (!usePosition) { // only rotation matters when comparing the resliceAxes

				// set translation to 0
				int matrixSize = (int) Math.sqrt(this.resliceAxes.length);
				for (int i = 1; i < matrixSize; i++) {
					this.resliceAxes[i * matrixSize - 1] = 0;
				}
			}
		}

		@Override
		public int hashCode() {
			// Hashes a string built from viewer id, phase and array hash, so keys that are equal
			// by the fields checked in equals produce the same hash.
			return (keyViewerId + phaseNumber + Arrays.hashCode(resliceAxes)).hashCode();
		}

		@Override
		public boolean equals(Object otherEntry) {
			if (otherEntry instanceof VoxelResliceAxesCacheKey) {
				VoxelResliceAxesCacheKey key = (VoxelResliceAxesCacheKey) otherEntry;
	
				// Each field matches when both sides are null or both are equal values.
				boolean ret = (key.keyViewerId == null && this.keyViewerId == null) || key.keyViewerId != null && key.keyViewerId.equals(this.keyViewerId);
	
				ret = ret && ((key.phaseNumber == null && this.phaseNumber == null) || key.phaseNumber != null && key.phaseNumber.equals(this.phaseNumber));
	
				ret = ret && ((key.resliceAxes == null && this.resliceAxes == null) || key.resliceAxes != null
						&& java.util.Arrays.equals(this.resliceAxes, key.resliceAxes));
	
				return ret;
			} 
			return false;
		}

		@Override
		public String toString() {
			String matrixInfo = getMatrixInfo();
			return keyViewerId + "-" + phaseNumber + "- " + Arrays.hashCode(resliceAxes) + "\n" + matrixInfo;
		}

		public String getMatrixInfo() {
			return MatrixTools.getMatrixInfo(resliceAxes);
		}
		
		@Override
		public String getKeyInfo() {
			return getMatrixInfo();
		}
		
		@Override
		public String getKeyDataAsString() {
			StringBuilder matrix = new StringBuilder();
			matrix.append("\n");
			matrix.append(MatrixTools.toMatrixString(resliceAxes, "%7.2f"));
			return matrix.toString();
		}

	}

	public FilterOutputCache() {
		init();
	}

	/**
	 * When cacheSize is zero or less, the cache is switched off and the field keeps its default of
	 * 100.
	 */
	public FilterOutputCache(int cacheSize) {
		setSize(cacheSize);
	}

	private void init() {
		LOGGER.info("FilterOutputCache: setting maximum cache size to " + cacheSize + " images");
		// Access order is false, so entries stay in insertion order and a read does not renew
		// them; eviction removes the oldest inserted entry, not the least recently used one.
		cacheMap = new LinkedHashMap<VoxelResliceAxesCacheKey, CacheEntry>(cacheSize, .75F, false) {

			private static final long serialVersionUID = 1L;

			protected boolean removeEldestEntry(Map.Entry<VoxelResliceAxesCacheKey, CacheEntry> eldest) {
				// Evicts the eldest entry after a put makes the map one larger than cacheSize.
				return size() > cacheSize;
			}
		};
		resetStats();
	}

	public void setSize(int cacheSize) {
		if (cacheSize <= 0) {
			setActive(false);
		} else {
			this.cacheSize = cacheSize;
		}
		init();
	}

	public ScalarDataAndInformation getImagePixelData(vtkMatrix4x4 voxelResliceAxes, MprImageWindowVtkFilters vtkFilters, boolean usePositionInKey) {
		VoxelResliceAxesCacheKey voxelResliceAxesCacheKey = new VoxelResliceAxesCacheKey(voxelResliceAxes, vtkFilters.getViewerId(), vtkFilters.getPhaseNumber(),
				usePositionInKey);
		// The lookup runs even when the cache is inactive; the active check below turns the result
		// into a miss.
		CacheEntry cacheEntry = cacheMap.get(voxelResliceAxesCacheKey);
		ScalarDataAndInformation ret = null;
		if (active && cacheEntry != null) {
			LOGGER.debug("FilterOutputCache: getting image from cache");
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("FilterOutputCache: delta vs requested\n" + this.getDeltaInfo(vtkFilters.getFilterParams(), cacheEntry.getFilterParams()));
			}
			ret = cacheEntry.getData();
			// Keys built without position can match an image taken at another offset, so the
			// bounds are shifted rather than the image recomputed.
			if (!usePositionInKey) { // in that case, position does not matter, no need to calculate image if only
										// rotation is different
				ret = adjustImage(ret, vtkFilters.getFilterParams(), cacheEntry.getFilterParams());
			}
			// With statSize 100, success 60 and missed 40, a hit turns them into 61 and 39, so the
			// total stays at 100; if missed is 0, neither changes.
			if (success + missed >= statSize) {
				if (missed > 0) { // keep the stats within statSize
					success++;
					missed--;
				}
			} else {
				success++;
			}
		} else {
			LOGGER.debug("FilterOutputCache: image not in cache, recalculating...");
			ret = vtkFilters.getVtkImagePixelData();
			cacheEntry = new CacheEntry(ret, vtkFilters.getFilterParams());
			// This put may evict the oldest entry, and it also runs when the cache is inactive.
			cacheMap.put(voxelResliceAxesCacheKey, cacheEntry);
			viewerIdList.add(vtkFilters.getViewerId());
			if (success + missed >= statSize) {
				// Mirror of the hit case: at the limit, a success is turned into a miss, unless
				// success is already 0.
				if (success > 0) { // keep the stats within statSize
					success--;
					missed++;
				}
			} else {
				missed++;
			}
		}
		return ret;
	}

	/**
	 * Inverts the reslice axes of the second argument and multiplies the result by the last column
	 * of the third argument (indices 3, 7, 11, 15), giving a 4-element delta. Bounds are stored as
	 * min and max pairs per axis, so bounds[0] and bounds[1] get delta[0], and bounds[4] and
	 * bounds[5] get delta[2]. Dimensions, spacing and scalar data are assigned by reference, so
	 * the result shares those arrays with the stored entry.
	 */
	private ScalarDataAndInformation adjustImage(ScalarDataAndInformation inputData, MprImageWindowVtkFilterParams cacheParams,
			MprImageWindowVtkFilterParams requestedParams) {
		ScalarDataAndInformation data = new ScalarDataAndInformation();
		double[] cacheResliceAxes = cacheParams.getResliceAxes();
		vtkMatrix4x4 cacheMatrix = new vtkMatrix4x4();
		cacheMatrix.DeepCopy(cacheResliceAxes);
		cacheMatrix.Invert();
		double[] requestedResliceAxes = requestedParams.getResliceAxes();
		double delta[] = cacheMatrix.MultiplyDoublePoint(new double[] { requestedResliceAxes[3], requestedResliceAxes[7], requestedResliceAxes[11], requestedResliceAxes[15] });

		data.bounds = new double[inputData.bounds.length];
		for (int i = 0; i < inputData.bounds.length; i++) {
			data.bounds[i] = inputData.bounds[i] + delta[i / 2];
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("FilterOutputCache: adjusting bounds (delta" + MatrixTools.toString(delta, "%6.1f") + ")" + MatrixTools.toString(inputData.bounds, "%6.1f") + " => "
					+ MatrixTools.toString(data.bounds, "%6.1f"));
		}
		data.dimensions = inputData.dimensions;
		data.spacing = inputData.spacing;
		data.scalarData = inputData.scalarData;
		return data;
	}

	/**
	 * Builds the trace text comparing translation, rotation and MIP settings; size and whole-body
	 * details appear only when the second argument has MIP displayed.
	 */
	private String getDeltaInfo(MprImageWindowVtkFilterParams requestedParams, MprImageWindowVtkFilterParams cacheParams) {
		StringBuilder sb = new StringBuilder();
		sb.append("Delta T: ");
		sb.append(MatrixTools.toString(MatrixTools.getDeltaPos(requestedParams.getResliceAxes(), cacheParams.getResliceAxes()), "%6.1f"));
		sb.append("\n");
		sb.append("Delta R: ");
		sb.append(MatrixTools.toString(MatrixTools.getDeltaRot(requestedParams.getResliceAxes(), cacheParams.getResliceAxes()), "%6.1f"));
		sb.append("\n");
		sb.append("MIP    : ");
		if (cacheParams.getMipMethod() == requestedParams.getMipMethod()) {
			sb.append("same type ");
			sb.append(cacheParams.getMipMethod());
		} else {
			sb.append("type ");
			sb.append(cacheParams.getMipMethod());
			sb.append(" vs ");
			sb.append(requestedParams.getMipMethod());
		}
		if (cacheParams.isMipDisplayed()) {
			sb.append(" ");
			if (cacheParams.getMipSize() == requestedParams.getMipSize()) {
				sb.append("same size ");
				sb.append(cacheParams.getMipSize());
			} else {
				sb.append("size ");
				sb.append(cacheParams.getMipSize());
				sb.append(" vs ");
				sb.append(requestedParams.getMipSize());
			}
			sb.append(" ");
			if (cacheParams.isMipWholeBody() == requestedParams.isMipWholeBody()) {
				sb.append("both ");
				sb.append(cacheParams.isMipWholeBody() ? "whole" : "not whole");
			} else {
				sb.append(cacheParams.isMipWholeBody() ? "whole" : "not whole");
				sb.append(" vs ");
				sb.append(requestedParams.isMipWholeBody() ? "whole" : "not whole");
			}
		}
		return sb.toString();
	}

	public synchronized void clear() {
		cacheMap.clear();
		viewerIdList.clear();
		resetStats();
		LOGGER.debug("FilterOutputCache: cache cleared");
	}

	@Override
	public synchronized void clear(String viewerId) {
		int nb = 0;
		// Iterates over a copy of the key set, because removing from the map while iterating over
		// its own key view would throw ConcurrentModificationException.
		Set<VoxelResliceAxesCacheKey> keySet = new HashSet<VoxelResliceAxesCacheKey>(cacheMap.keySet());
		for (VoxelResliceAxesCacheKey key : keySet) {
			if (key.keyViewerId.equals(viewerId)) {
				cacheMap.remove(key);
				nb++;
			}
		}
		viewerIdList.remove(viewerId);
		LOGGER.debug("FilterOutputCache: " + nb + " elements cleared from cache for viewer id: " + viewerId);
	}

	public void resetStats() {
		missed = 0;
		success = 0;
	}

	public int getMissed() {
		return missed;
	}

	public int getSuccess() {
		return success;
	}

	public float getSuccessRate() {
		float ret = 0;
		// Returns 0 before any lookup instead of dividing by zero.
		if (success + missed > 0) {
			ret = ((float) success / (success + missed));
		}
		return ret;
	}

	public float getFillRatio() {
		// For example, 50 entries in a cache of size 100 give 0.5.
		return ((float) cacheMap.size()) / cacheSize;
	}

	public int getNbElements() {
		return cacheMap.size();
	}

	public int getCacheSize() {
		return cacheSize;
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		long totalImageSize = 0;
		int maxImageSize = 0;
		for (VoxelResliceAxesCacheKey key : cacheMap.keySet()) {
			CacheEntry cacheEntry = cacheMap.get(key);
			ScalarDataAndInformation scalarDataAndInformation = cacheEntry.getData();
			// Estimates bytes per image as width times height, times 2 for short data and 4 for
			// int data; any other type counts 1 byte per voxel. A 512 by 512 short image gives
			// 524288 bytes.
			int imageSize = scalarDataAndInformation.dimensions[0] * scalarDataAndInformation.dimensions[1];
			if (scalarDataAndInformation.scalarData instanceof short[]) {
				imageSize *= 2; // 2 bytes per voxel
			} else if (scalarDataAndInformation.scalarData instanceof int[]) {
				imageSize *= 4; // 4 bytes per voxel
			}
			if (imageSize > maxImageSize) {
				maxImageSize = imageSize;
			}
			totalImageSize += imageSize;
		}

		sb.append("Cache: ");
		// The second MB figure projects a full cache by multiplying cacheSize by the largest image
		// found; both figures divide by 1048576 bytes per MB.
		sb.append(String.format("%3.0f%% (%d/%d) %d MB/%d MB", getFillRatio() * 100, getNbElements(), getCacheSize(), totalImageSize / 1048576, getCacheSize() * maxImageSize / 1048576));

		sb.append(" success rate: ");
		sb.append(String.format("%3.0f%% (S:%d M:%d /%d)", getSuccessRate() * 100, getSuccess(), getMissed(), getSuccess() + getMissed()));
		return sb.toString();
	}

	@Override
	public Set<String> getViewerIds() {
		// Returns the live set that the cache itself updates, not a copy.
		return viewerIdList;
	}

	public synchronized int getNbElements(String viewerId) {
		int ret = 0;
		for (VoxelResliceAxesCacheKey key : cacheMap.keySet()) {
			if (key.keyViewerId.equals(viewerId)) {
				ret++;
			}
		}
		return ret;
	}

	@Override
	public Set<FilterCacheKey> getKeys(String viewerId) {
		Set<FilterCacheKey> keySet = new HashSet<FilterCacheKey>();
		for (VoxelResliceAxesCacheKey key : cacheMap.keySet()) {
			if (key.keyViewerId.equals(viewerId)) {
				keySet.add(key);
			}
		}
		return keySet;
	}

	@Override
	public CacheEntry get(FilterCacheKey key) {
		// Only a VoxelResliceAxesCacheKey can equal a stored key, so any other FilterCacheKey
		// returns null.
		return cacheMap.get(key);
	}

	@Override
	public boolean isActive() {
		return active;
	}

	/**
	 * The flag affects reads only: while inactive, getImagePixelData recomputes every image but
	 * still stores it and counts a miss.
	 */
	@Override
	public void setActive(boolean active) {
		this.active = active;
	}

}
