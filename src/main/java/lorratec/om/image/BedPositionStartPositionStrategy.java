/*
 * Strategy contract that turns a list of slice viewers into a start-position result.
 */
package lorratec.om.image;

import java.util.List;

public interface BedPositionStartPositionStrategy {
	public BedPositionStartPositionStrategyResult compute(List<ImageSliceViewer> maillons);
}
