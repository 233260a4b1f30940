/*
 * Base for on/off slice viewer actions, holding the viewer that subclasses read in getValue and
 * change in setValue. After cleanMemory the reference is null, so subclasses that read it then get
 * null.
 */
package lorratec.om.image.action.slice.impl;

import lorratec.awt.actions.ToggleAction;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.IImageSliceViewerAction;

public abstract class ImageSliceViewerToggleAction extends ToggleAction implements IImageSliceViewerAction
{

	private ImageSliceViewer imageSliceViewer;

	public ImageSliceViewerToggleAction(ImageSliceViewer imageWindow, String id, String name)
	{
		super(id, name, "action.gif");
		this.imageSliceViewer = imageWindow;
	}

	public ImageSliceViewerToggleAction(ImageSliceViewer imageWindow, String id, String name, String iconFile)
	{
		super(id, name, iconFile);
		this.imageSliceViewer = imageWindow;
	}

	@Override
	public ImageSliceViewer getImageSliceViewer()
	{
		return imageSliceViewer;
	}

	@Override
	public void cleanMemory()
	{
		super.cleanMemory();
		imageSliceViewer = null;
	}
}
