/*
 * Lets a layout create the size estimator used to check its medium's capacity.
 */
package lorratec.entity.tmpTool;

public interface LimitedSizeMediumLayout {

	public LayoutSizeEstimation makeMediaSizeEstimationObject();
}
