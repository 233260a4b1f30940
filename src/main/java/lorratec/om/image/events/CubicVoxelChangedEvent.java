/*
 * Event typed on ImageSliceViewer; the viewer passed in is its sole payload, read back as the
 * source.
 */
package lorratec.om.image.events;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.event.Event;

/**
 * Event fo update cubic voxel
 */
public class CubicVoxelChangedEvent extends Event<ImageSliceViewer>
{
	public CubicVoxelChangedEvent(ImageSliceViewer source)
	{
		super(source);
	}

}
