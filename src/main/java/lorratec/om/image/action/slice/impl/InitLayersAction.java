/*
 * Menu action that loads the layers of one layer category into the viewer's study layers, labelled
 * "Initialise" followed by the category name. It starts disabled and is offered only when the
 * current instance is not TMD.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.util.Language;
import lorratec.util.StringUtilities;

public class InitLayersAction extends ActionOnLayerLoaded
{

	private StudyLayerList.LayerCategory layerCategory;

	public InitLayersAction(ImageSliceViewer iw, StudyLayerList.LayerCategory layerCategory)
	{
		// Formatting happens before translation, so the text looked up for translation already
		// contains the category name.
		super(iw, layerCategory.getActionName(), Language.translate(StringUtilities.formatMessage("Initialise {0}", new String[] { layerCategory.getName() })));
		this.layerCategory = layerCategory;
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		getImageSliceViewer().getStudyLayers().loadLayerCat(layerCategory);
	}

	@Override
	public boolean isValid()
	{
		return !thisLorratecApplication.isCurrentInstanceTMD();
	}
}
