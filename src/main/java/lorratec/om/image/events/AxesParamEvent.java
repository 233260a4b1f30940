package lorratec.om.image.events;

import lorratec.om.image.DisplayedImageParam;
import lorratec.util.geometry.VoxelResliceAxes;

/**
 * Event for update all axes params
 */
public class AxesParamEvent extends DisplayedImageParamEvent
{
	private VoxelResliceAxes axes;

	/**
	 * Constructor of the AxesParamEvent
	 * 
	 * @param source
	 *            The DisplayedImageParam used both as the values before and after the event
	 * @param axes
	 *            The VoxelResliceAxes to be set
	 * @param isAdjusting
	 *            true, during quick updates, for example if the mouse is clicked and still holded.
	 * @throws CloneNotSupportedException
	 *             if the DisplayedImageParam instance isn't clonable
	 */
	public AxesParamEvent(DisplayedImageParam source, VoxelResliceAxes axes, boolean isAdjusting) throws CloneNotSupportedException
	{
		// The same instance is passed as both before and after, so the two snapshots hold equal
		// values and the new state travels only in the axes field.
		super(source, source, isAdjusting);
		// The axes reference is stored as given, unlike the parameter snapshots, so later changes
		// to it show through getAxes.
		this.axes = axes;
	}

	/**
	 * Returns the VoxelResliceAxes to be set
	 */
	public VoxelResliceAxes getAxes()
	{
		return axes;
	}
}
