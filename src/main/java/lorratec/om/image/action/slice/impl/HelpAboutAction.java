/*
 * Menu action that opens the application's About dialog over the slice viewer, titled with the
 * entity name in place of the {0} placeholder. It is kept off toolbars.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.BasicEntity;
import lorratec.entity.tmr.BorneGUI;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;
import lorratec.util.StringUtilities;

public class HelpAboutAction extends ImageSliceViewerAction
{

	public HelpAboutAction(ImageSliceViewer iw)
	{
		// The pattern is translated before formatting, so the translated text must keep its {0}
		// placeholder for the name to appear.
		super(iw, "HelpAbout", StringUtilities.formatMessage(Language.translate("About {0}"), new Object[] { BasicEntity.getInstance().getName() }));
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		BorneGUI.doHelpAbout(getImageSliceViewer());
	}

	@Override
	public boolean isToolbarable()
	{
		return false;
	}

}
