/*
 * Declares a button action with a fixed id and a translated label that switches the comparison
 * mode to manual. Its default key is less-than with no modifiers, it is kept off toolbars, and its
 * action handler does no work.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class FreezeViewerSyncAction extends ImageSliceViewerAction
{

	public static final String ID = "freezeviewersync";

	public FreezeViewerSyncAction(ImageSliceViewer iw)
	{
		super(iw, ID, Language.translate("Switch the comparison mode to MANUAL"), "freeCompare.gif");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LESS, 0));
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		// nothing to do
	}

	@Override
	public boolean isToolbarable()
	{
		return false;
	}

}
