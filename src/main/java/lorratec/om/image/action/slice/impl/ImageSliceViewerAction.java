/*
 * Base for one-shot slice viewer actions. It keeps the viewer the action works on, hands it to
 * subclasses, and lets them report use to recorder extensions. After cleanMemory the viewer
 * reference is null, so getImageSliceViewer returns null from then on.
 */
package lorratec.om.image.action.slice.impl;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.IImageSliceViewerAction;
import lorratec.recorder.event.RecordedItemEvent;

public abstract class ImageSliceViewerAction extends Action implements IImageSliceViewerAction
{

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private ImageSliceViewer imageSliceViewer;

	public ImageSliceViewerAction(ImageSliceViewer imageWindow, String id, String name)
	{
		super(id, name, "action.gif");
		this.imageSliceViewer = imageWindow;
	}

	public ImageSliceViewerAction(ImageSliceViewer imageWindow, String id, String name, String iconFile)
	{
		super(id, name, iconFile);
		this.imageSliceViewer = imageWindow;
	}

	@Override
	public ImageSliceViewer getImageSliceViewer()
	{
		return imageSliceViewer;
	}

	protected void recordAction(String description)
	{
		// Each extension registered under this id receives one event. A failure in one is logged,
		// and the loop carries on to the next.
		List<Extension> extensions = ExtensionManager.getExtension("tm-metrics.recorder");
		for (Extension ext : extensions)
		{
			try
			{
				// With a null description the id is sent instead. For example, id "InvertColors"
				// gives the label "Action InvertColors" and the description "InvertColors".
				ext.execute(new RecordedItemEvent("Action "+this.getId(), description == null ? this.getId() : description));
			}
			catch (Exception e)
			{
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public void cleanMemory()
	{
		super.cleanMemory();
		imageSliceViewer = null;
	}

}
