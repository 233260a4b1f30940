package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class InvertColorsAction extends ImageSliceViewerAction
{

	public InvertColorsAction(ImageSliceViewer iw)
	{
		super(iw, "InvertColors", Language.translate("Invert Gray Scales"), "invert_color.gif");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, 0));
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		// Takes effect on this viewer only.
		getImageSliceViewer().invertThis();
	}

}
