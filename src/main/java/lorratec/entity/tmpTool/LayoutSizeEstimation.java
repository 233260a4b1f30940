/*
 * Contract for estimating in bytes the medium size needed for a set of elements, with fixed-file
 * and maximum sizes.
 */
package lorratec.entity.tmpTool;

import java.util.Vector;

public interface LayoutSizeEstimation {
	
	public long estimateMediumSize(Vector elements); 
	public long getFixedFilesSize();
	public long getMaxMediumSize();
	
}
